/*
 * Groups the td and yd SDK settings; either may be null.
 */
package com.wellara.ikrisk.model

import java.io.Serializable

data class RemoteSdkConfig(
        val td: RemoteTongDunConfig?,
        val yd: RemoteYiDunConfig?
): Serializable
