package stubs

// Stand-in for the debug station on the developer's computer that DEBUG builds report to
// (debug/DebugHub.tramUrl, ui/personal/DeviceInfoScreen): the version check of the build it offers,
// screenshot and debug-package uploads, and device-info reports. It keeps what is sent. It also publishes the
// builds that the OTA banner installs (download/, ui/main/OTAInstall), each with its sha256.

import android.content.Context
import com.selvalio.ags.debug.DebugHub
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

class DebugStation : StandIn() {
    /** The build that the station offers (version.json); none until one is published. */
    var offered: JSONObject? = null
    val screenshots = mutableListOf<ByteArray>()
    val debugPackages = mutableListOf<JSONObject>()
    val deviceInfos = mutableListOf<JSONObject>()

    fun publish(versionCode: Int, versionName: String) {
        offered = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("apk", "$url/ags.apk").put("built", System.currentTimeMillis())
    }

    /** The build for the OTA banner (download/ags-android.build.json) and its APK. */
    var otaBuild: JSONObject? = null
    var otaApk: ByteArray? = null

    fun publishOta(versionCode: Int, versionName: String, apk: ByteArray) {
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        otaApk = apk
        otaBuild = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("sha256", sha).put("apk", "ags-android.apk")
    }

    init {
        route("GET", "download/ags-android.build.json") { otaBuild?.let { json(it) } ?: errorJson(404, "Chưa có bản nào") }
        route("GET", "download/ags-android.apk") { otaApk?.let { MockResponse().setBody(Buffer().write(it)) } ?: errorJson(404, "Chưa có bản nào") }
        route("GET", "version.json") { offered?.let { json(it) } ?: errorJson(404, "Chưa có bản nào") }
        route("POST", "screenshot") { c ->
            screenshots += c.bytes
            json(JSONObject().put("file", "screenshot-${screenshots.size}.jpg"))
        }
        route("POST", "debug") { c ->
            debugPackages += c.json()
            json(JSONObject().put("file", "debug-${debugPackages.size}.json"))
        }
        route("POST", "device-info") { c ->
            deviceInfos += c.json()
            json(JSONObject().put("ok", true))
        }
    }

    /**
     * Points DebugHub (and the device-info report) at this station through its setting, read at DebugHub.init, and the
     * OTA banner through its own ("base", read when the banner loads).
     */
    fun pointApp(ctx: Context) {
        ctx.getSharedPreferences("ags.debug.hub", Context.MODE_PRIVATE).edit()
            .putString(DebugHub.TRAM_URL_KEY, url).commit()
        ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).edit().putString("base", "$url/download/").commit()
        DebugHub.init(ctx)
    }
}
