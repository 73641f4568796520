/*
 * Serializable token payload: the access token is read from the "access_token" key, and the user
 * is optional.
 */
package com.selvalio.ags.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    val user: AGSUser? = null,
)
