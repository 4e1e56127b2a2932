package com.dalvevel.templecast.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared composable content used by `Screens.kt`.
 */
internal object ComposableSingletonsScreens11 {
  /**
   * lambda-19: white "back 10 seconds" icon.
   */
  @JvmField
  public val `lambda-19`: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Replay10,
      contentDescription = "Back 10s",
      tint = Color.White,
    )
  }
}
