package com.dalvevel.templecast.net

import kotlinx.serialization.Serializable

/**
 * Wire protocol messages. Each subtype is serialized polymorphically,
 * identified by its serial name.
 */
@Serializable
sealed interface CastMessage
