/*
 * Kinds of media in the library: video or still image.
 */
package com.dalvevel.templecast.library

enum class MediaType { VIDEO, IMAGE }
