/*
 * Bundles a verify flag, an oauth_token string and an AccessToken.
 */
package com.evvabex.activity.model

data class AuthLoginModel(
    val need_verify: Boolean,
    val oauth_token: String,
    val token: AccessToken
)
