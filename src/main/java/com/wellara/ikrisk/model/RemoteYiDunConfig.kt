/*
 * Settings for yd; switch defaults to false when omitted, other fields nullable.
 */
package com.wellara.ikrisk.model

import java.io.Serializable

data class RemoteYiDunConfig(
        val switch: Boolean? = false,
        val product_number: String?,
        val duration: Long?
) : Serializable
