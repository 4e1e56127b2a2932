/*
 * Wraps a list of media items for serialization; a missing list decodes as empty.
 */
package com.dalvevel.templecast.library

import kotlinx.serialization.Serializable

@Serializable
internal data class LibraryIndex(val items: List<MediaItem> = emptyList())
