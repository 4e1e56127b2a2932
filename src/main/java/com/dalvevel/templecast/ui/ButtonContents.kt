package com.dalvevel.templecast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvevel.templecast.R

/**
 * Shared composable button contents used by `Screens.kt`.
 */
object ButtonContents {
  /**
   * Play icon for an outlined button.
   */
  internal val playIcon: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.PlayArrow,
      contentDescription = null
    )
  }

  /**
   * Stop icon for an outlined button.
   */
  internal val stopIcon: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Stop,
      contentDescription = null
    )
  }

  /**
   * Label of the button that shows the idle image.
   */
  internal val showIdleImageLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.show_idle_image))
  }
}
