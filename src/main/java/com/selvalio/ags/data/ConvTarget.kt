package com.selvalio.ags.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Phiên ở URL nào. Sealed = 4 dạng đường.
 */
@Serializable
sealed class ConvTarget {
    /** Tên hiển thị. */
    abstract val label: String

    /** Khóa ổn định cho phiên, không trôi theo tên. */
    abstract val cacheKey: String

    /** Neo theo máy. Mặc định dùng cacheKey; Cloud dùng deviceId,
     *  Direct dùng deviceId khi có. */
    open val machineKey: String get() = cacheKey

    /**
     * The SerialName strings are the type tags written into serialized data, so renaming one stops
     * stored targets of that kind from decoding.
     */
    @Serializable @SerialName("cloud")
    data class Cloud(val deviceId: String, val deviceName: String = "") : ConvTarget() {
        /**
         * An empty name shows the first 8 characters of deviceId, or the whole id if it is
         * shorter.
         */
        override val label get() = deviceName.ifEmpty { deviceId.take(8) }
        override val cacheKey get() = deviceId
        override val machineKey get() = deviceId
    }

    @Serializable @SerialName("token")
    data class Token(
        val baseUrl: String,
        val serverId: String,
        val name: String = "",
    ) : ConvTarget() {
        override val label get() = name.ifEmpty { baseUrl }
        // Khóa theo [serverId], không theo baseUrl: các host cùng serverId
        // dùng chung một khóa "td-<serverId>".
        override val cacheKey get() = "td-$serverId"
    }

    @Serializable @SerialName("gate")
    data class Gate(val baseUrl: String, val name: String = "") : ConvTarget() {
        override val label get() = name.ifEmpty { baseUrl }
        /**
         * The key follows baseUrl exactly, so two spellings of one host get separate keys.
         */
        override val cacheKey get() = "gate-$baseUrl"
    }

    @Serializable @SerialName("direct")
    data class Direct(val baseUrl: String, val name: String = "", val deviceId: String? = null) : ConvTarget() {
        // Neo theo deviceId khi có; thiếu deviceId → fallback neo theo baseUrl.
        override val machineKey get() = deviceId ?: "direct-$baseUrl"
        override val label get() = name.ifEmpty { baseUrl }
        /**
         * This key is the same string machineKey falls back to when deviceId is null.
         */
        override val cacheKey get() = "direct-$baseUrl"
    }
}
