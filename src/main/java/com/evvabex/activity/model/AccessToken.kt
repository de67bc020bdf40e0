/*
 * Holds access and refresh tokens, an Int expiry and a user id, all required.
 */
package com.evvabex.activity.model

data class AccessToken(
    val access_token: String,
    val expires_at: Int,
    val refresh_token: String,
    val user_id: String,
)
