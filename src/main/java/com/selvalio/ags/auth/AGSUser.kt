/*
 * Holds a user record decoded by kotlinx.serialization, where every field except id may be absent,
 * and derives a display label from it.
 */
package com.selvalio.ags.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AGSUser(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val roles: List<String>? = null,
    val avatar: String? = null,

    @SerialName("can_use_app")
    val canUseApp: Boolean? = null,

    @SerialName("days_ok")
    val daysOk: Boolean? = null,

    val `package`: AGSPackage? = null,
) {
    /**
     * Tries name, then email, then a label built from id; empty strings count as missing, so name
     * "" with email "a@b" yields "a@b".
     */
    val displayName: String
        get() = when {
            !name.isNullOrEmpty()   -> name
            !email.isNullOrEmpty()  -> email
            else                    -> "Học viên #$id"
        }
}
