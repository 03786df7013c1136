/*
 * Response model extending BaseModel; its nullable data holds the remote configuration content.
 */
package com.wellara.ikrisk.model

import com.wellara.core.network.model.BaseModel
import java.io.Serializable

data class RemoteConfig(
        val data: RemoteConfigContent?
) : BaseModel(), Serializable
