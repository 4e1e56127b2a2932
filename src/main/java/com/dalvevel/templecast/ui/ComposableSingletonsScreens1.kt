package com.dalvevel.templecast.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable content used by `Screens.kt`.
 */
internal object ComposableSingletonsScreens1 {
  /**
   * lambda-1: app update banner text.
   */
  @JvmField
  public val `lambda-1`: @Composable () -> Unit = {
    Text(
        "⬆  App update available — tap to download & install",
        modifier = Modifier.padding(14.dp),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
    )
  }
}
