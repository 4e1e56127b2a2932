/*
 * Declares the field-less resume message as a single object with serial name "resume" among the
 * CastMessage types.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("resume")
data object Resume : CastMessage
