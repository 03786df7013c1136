/*
 * Settings for td; switch defaults to false when omitted, other fields nullable.
 */
package com.wellara.ikrisk.model

import java.io.Serializable

data class RemoteTongDunConfig(
        val switch: Boolean? = false,
        val partner_code: String?,
        val duration: Long?
) : Serializable
