package com.dalvevel.templecast.state

import android.net.Uri

/** A photo/video being viewed on the phone. */
data class ViewingMedia(val uri: Uri, val isVideo: Boolean, val name: String)
