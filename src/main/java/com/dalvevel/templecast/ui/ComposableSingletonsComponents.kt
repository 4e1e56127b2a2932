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
 * Shared composable button contents used by `Components.kt`.
 */
object `ComposableSingletons$ComponentsKt` {
  /**
   * lambda-1: play icon for an outlined button.
   */
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.PlayArrow,
      contentDescription = null
    )
  }

  /**
   * lambda-2: stop icon for an outlined button.
   */
  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Stop,
      contentDescription = null
    )
  }

  /**
   * lambda-3: label of the button that shows the idle image.
   */
  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.show_idle_image))
  }
}
