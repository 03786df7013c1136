/*
 * Holds the per-SDK settings under sdk_list, which may be null.
 */
package com.wellara.ikrisk.model

import java.io.Serializable

data class RemoteConfigContent(
        val sdk_list : RemoteSdkConfig?
): Serializable
