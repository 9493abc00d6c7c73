/*
 * Bundles a session token, display name and email as one immutable value.
 */
package com.alroto.app

data class AccountSession(
    val token: String,
    val displayName: String,
    val email: String,
)
