package com.dalvevel.templecast.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvevel.templecast.state.CastViewModel
import com.dalvevel.templecast.state.ViewingMedia

// Placeholders; the real screens replace them.
@Composable fun HomeScreen(model: CastViewModel) = Text("Home")
@Composable fun GalleryScreen(model: CastViewModel) = Text("Gallery")
@Composable fun MessagesScreen(model: CastViewModel) = Text("Messages")
@Composable fun SettingsScreen(model: CastViewModel) = Text("Settings")
@Composable fun MediaViewer(model: CastViewModel, media: ViewingMedia, onClose: () -> Unit) = Text(media.name)
