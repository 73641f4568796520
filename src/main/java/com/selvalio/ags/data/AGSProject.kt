/*
 * Holds a serializable project record; cwd and convCount default to null when absent.
 */
package com.selvalio.ags.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AGSProject(
    val id: Int,
    val name: String,
    val cwd: String? = null,
    @SerialName("conv_count") val convCount: Int? = null,
)
