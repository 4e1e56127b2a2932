package com.dalvevel.templecast.library

import kotlinx.serialization.Serializable

/**
 * One imported photo or video. [fileName] is the file in the library's media folder and the id
 * the media server serves it under; [hash] is its content hash, which also names its thumbnail.
 */
@Serializable
data class MediaItem(
    val id: String,
    val fileName: String,
    val displayName: String,
    val category: String,
    val thumbnailPath: String = "",
    val type: MediaType,
    val hash: String,
)
