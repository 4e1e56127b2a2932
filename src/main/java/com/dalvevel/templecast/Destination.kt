/*
 * Lists the app's four navigation destinations, each pairing a title string resource with a filled
 * Material icon.
 */
package com.dalvevel.templecast

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Destination(@StringRes val titleRes: Int, val icon: ImageVector) {
    /**
     * Declaration order sets the order of navigation items, since the root UI loops over entries;
     * HOME is also the initial selection.
     */
    HOME(R.string.nav_home, Icons.Filled.Home),
    GALLERY(R.string.nav_gallery, Icons.Filled.PhotoLibrary),
    MESSAGES(R.string.nav_messages, Icons.Filled.Email),
    SETTINGS(R.string.nav_settings, Icons.Filled.Settings),
}
