/*
 * Holds ready-made composable lambdas as static fields: an update-banner line, the body of a "How
 * to use" card, and a white replay-ten-seconds icon. Each is a value rather than a function, so
 * callers pass it straight into a slot such as a card's or button's content parameter. howToUse is
 * a ColumnScope extension, so it can only be dropped into a column-scoped slot, yet it lays out
 * its own padded Column with 10 dp between children. All text is fixed in code.
 */
package com.dalvevel.templecast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable content used by `Screens.kt`.
 */
internal object ScreenContents {
  /**
   * App update banner text.
   */
  @JvmField
  public val updateBanner: @Composable () -> Unit = {
    Text(
        "⬆  App update available — tap to download & install",
        modifier = Modifier.padding(14.dp),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * "How to use" instructions inside an elevated card.
   */
  @JvmField
  public val howToUse: @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The heading is a child of the same Column as the steps, so the 10 dp spacing also sits
      // between it and the first step.
      Text(
          "How to use",
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.Bold,
          color = MaterialTheme.colorScheme.primary,
      )
      // The step numbers are typed into each string, so inserting or reordering a step means
      // renumbering the texts by hand. The list order sets the display order.
      listOf(
              "1.  Tap Start Share — the temple wall mirrors this phone.",
              "2.  Open a photo or video in Gallery — only that media shows on the wall.",
              "3.  Go back or minimize — the wall returns to the idle image.",
              "4.  Keep the app open. It stays connected, and after a power cut it auto-resumes and the PC re-joins.",
              "5.  Tap Stop to pause — the PC can re-Start it anytime while the app stays open (even minimized).",
              "6.  All quality and output settings are controlled from the PC."
          )
          .forEach {
            // Each step becomes its own Text in a muted colour, set off from the primary-coloured
            // heading above.
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
    }
  }

  /**
   * White "back 10 seconds" icon.
   */
  @JvmField
  public val back10Icon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Replay10,
      contentDescription = "Back 10s",
      tint = Color.White,
    )
  }
}
