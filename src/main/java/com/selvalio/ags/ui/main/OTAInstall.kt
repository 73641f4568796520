/*
 * Downloads an APK from the OTA host, checks its SHA-256 against an expected value and hands it to
 * the system installer. Every network call goes through one OkHttp client whose interceptor pins
 * each request and each redirect hop to the scheme and host of OTABuildParse.BASE. download writes
 * into the "ota" cache directory; verifyAndInstall then checks the hash and the install permission
 * before openInstaller streams the file into a PackageInstaller session. That session reports back
 * through a broadcast to OTAInstallReceiver, with an ACTION_VIEW intent as fallback. The APK path
 * is saved in preferences before installing, so pendingApk and openInstallerView can reopen it
 * later.
 */
package com.selvalio.ags.ui.main

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.selvalio.ags.util.SharedCache

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Tải, kiểm tra SHA-256 và cài APK OTA.
 */
object OTAInstall {
    /**
     * Key in the "ags.ota" preferences holding the absolute path of the APK last handed to the
     * installer.
     */
    private const val PREF_PENDING_APK = "pendingApk"
    /**
     * Action on the status broadcast that the committed install session sends; openInstaller also
     * sets the package so only this app receives it.
     */
    const val ACTION_INSTALL_STATUS = "com.selvalio.ags.OTA_INSTALL_STATUS"

    // Chỉ cho phép tới host OTA (OTABuildParse.BASE), tự theo redirect tối đa 5 lần trong cùng host.
    val agsOnlyRedirect = Interceptor { chain ->
        var req = chain.request()
        // toHttpUrl throws if BASE is not a valid http or https URL.
        val ota = OTABuildParse.BASE.toHttpUrl()
        // Every request must go to this exact host with its scheme. Otherwise it fails before any
        // network call.
        if (req.url.host != ota.host || req.url.scheme != ota.scheme) {
            throw IOException("Chỉ tải từ ${OTABuildParse.BASE}")
        }
        var resp = chain.proceed(req)
        var hops = 0
        // Post-increment lets hops 0 to 4 pass, so at most five redirects are followed; a sixth
        // redirect response is returned as is and fails isSuccessful in the callers.
        while (resp.isRedirect && hops++ < 5) {
            // With no Location header, or one that cannot be resolved, the redirect response
            // itself is returned.
            val loc = resp.header("Location") ?: break
            val next = req.url.resolve(loc) ?: break
            if (next.host != ota.host || next.scheme != ota.scheme) {
                resp.close()
                throw IOException("Redirect ra ngoài ${ota.host}")
            }
            // Each intermediate response is closed before the next proceed so its connection is
            // released.
            resp.close()
            req = req.newBuilder().url(next).build()
            resp = chain.proceed(req)
        }
        resp
    }

    /**
     * Built-in redirect following is off so that every hop passes through agsOnlyRedirect. The
     * read timeout applies to each read, not to the whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(agsOnlyRedirect)
        .build()

    /**
     * Reads in 64 KiB chunks so a large APK is never held in memory whole.
     */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters; for example, 0x0a
        // becomes "0a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Tải APK vào thư mục ota. Báo số byte đã tải và tổng (null nếu không rõ content-length). */
    fun download(
        ctx: Context,
        basename: String,
        onProgress: ((read: Long, total: Long?) -> Unit)? = null,
    ): Pair<File?, String?> {
        // A null from apkBasename stops here, before any network or file work.
        val name = OTABuildParse.apkBasename(basename) ?: return null to "APK không hợp lệ"
        val url = OTABuildParse.apkUrl(name)
        val dir = SharedCache.dir(ctx, "ota")
        val dest = File(dir, name)
        return try {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null to "Tải lỗi HTTP ${resp.code}"
                val body = resp.body ?: return null to "Tải rỗng"
                // contentLength is -1 when the size is unknown; 0 is also mapped to null.
                val total = body.contentLength().takeIf { it > 0 }
                var done = 0L
                dest.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            // execute blocks, so this callback runs on the caller's thread; on
                            // Android's main thread the network call throws and ends up in the
                            // catch.
                            onProgress?.invoke(done, total)
                        }
                    }
                }
            }
            // Exactly one side of the pair is non-null.
            dest to null
        } catch (e: Exception) {
            // Removes a partial file after any exception, including one thrown by onProgress.
            dest.delete()
            null to (e.message ?: "Không tải được")
        }
    }

    /**
     * Verify SHA-256 → mở PackageInstaller (PendingIntent) hoặc cần bật “cài app không rõ nguồn” cho AGS.
     * Trả [Outcome].
     */
    fun verifyAndInstall(ctx: Context, file: File, expectedSha: String?): Outcome {
        // An unusable expected hash deletes the file so an unchecked APK is not left behind.
        if (!OTABuildParse.shaOk(expectedSha)) {
            file.delete()
            return Outcome.Fail("Thiếu sha256 — chưa cài")
        }
        // A read error yields null and is treated like a mismatch.
        val got = runCatching { sha256Hex(file) }.getOrNull()
        // Case is ignored because sha256Hex emits lowercase while the expected value may be
        // uppercase.
        if (got == null || !got.equals(expectedSha, ignoreCase = true)) {
            file.delete()
            return Outcome.Fail("Sai sha256 — đã xoá tệp")
        }
        // The file is kept here so the caller can open settings and retry.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            return Outcome.NeedUnknownSources
        }
        return openInstaller(ctx, file)
    }

    fun openUnknownSourcesSettings(ctx: Context) {
        // NEW_TASK is needed because ctx may not be an Activity.
        val i = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
    }

    fun rememberPendingApk(ctx: Context, file: File) {
        ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE)
            .edit().putString(PREF_PENDING_APK, file.absolutePath).apply()
    }

    /**
     * Returns null when nothing is stored or the stored file no longer exists.
     */
    fun pendingApk(ctx: Context): File? {
        val p = ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE)
            .getString(PREF_PENDING_APK, null) ?: return null
        val f = File(p)
        return if (f.isFile) f else null
    }

    /** Mở màn hình cài APK bằng intent VIEW; không truyền file thì dùng APK đang chờ. */
    fun openInstallerView(ctx: Context, file: File? = null): Boolean {
        // An explicit file wins over the stored one; with neither, it returns false.
        val apk = file ?: pendingApk(ctx) ?: return false
        return try {
            // The authority must match a FileProvider entry in the manifest; the URI is built from
            // what SharedCache.shareable returns for apk.
            val uri = FileProvider.getUriForFile(
                ctx,
                ctx.packageName + ".files",
                SharedCache.shareable(ctx, apk),
            )
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Read permission lets the installer app open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }.also(ctx::startActivity)
            // True only means the activity was started, not that installation finished.
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openInstaller(ctx: Context, file: File): Outcome {
        // Saved before the session so the fallback and later retries can find the file even if the
        // session fails.
        rememberPendingApk(ctx, file)
        // Stays null until a session exists, so the catch abandons only a real session.
        var created: Int? = null
        return try {
            val pm = ctx.packageManager
            val pi = pm.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            )
            val sessionId = pi.createSession(params)
            created = sessionId
            pi.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                        // Flushes written bytes to storage before the session is committed.
                        session.fsync(out)
                    }
                }
                val cb = Intent(ctx, OTAInstallReceiver::class.java).apply {
                    action = ACTION_INSTALL_STATUS
                    setPackage(ctx.packageName)
                }
                // On Android 12 and later the flag is mutable so PackageInstaller can add status
                // extras to the broadcast intent.
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = flags or PendingIntent.FLAG_MUTABLE
                }
                // Using the session id as the request code keeps the PendingIntents of different
                // sessions distinct.
                val pending = PendingIntent.getBroadcast(ctx, sessionId, cb, flags)
                session.commit(pending.intentSender)
            }
            // The real result arrives later in the receiver.
            Outcome.OpenedInstaller
        } catch (e: Exception) {
            // Any error from abandoning the session is ignored so that the fallback still runs.
            created?.let { id -> runCatching { ctx.packageManager.packageInstaller.abandonSession(id) } }
            // Fallback: mở trình cài bằng intent VIEW.
            if (openInstallerView(ctx, file)) Outcome.OpenedInstaller
            else Outcome.Fail(e.message ?: "Không mở được trình cài")
        }
    }

    /** Chuỗi thông báo cho trạng thái cài thất bại. */
    fun failBannerMessage(status: Int, statusMessage: String?): String {
        // The status code is checked first; the message text is matched only after that.
        if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            return "Khác chữ ký — gỡ app cũ rồi cài lại"
        }
        val m = (statusMessage ?: "").lowercase(Locale.ROOT)
        if ("signature" in m ||
            "incompatible" in m ||
            "UPDATE_INCOMPATIBLE" in m ||
            ("conflict" in m && "update" in m) ||
            "certificates" in m
        ) {
            return "Khác chữ ký — gỡ app cũ rồi cài lại"
        }
        // Otherwise the raw message is cut to 80 characters; a null or blank one gives, for
        // example, "Cài thất bại (1)".
        return statusMessage?.takeIf { it.isNotBlank() }?.take(80) ?: "Cài thất bại ($status)"
    }

    /** Đọc build.json từ host OTA. Null nếu lỗi mạng hoặc HTTP. */
    fun fetchInstallInfo(): OTABuildParse.BuildInfo? {
        val url = OTABuildParse.BASE + OTABuildParse.BUILD_JSON
        return try {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A missing body is passed as an empty string, and parseJson decides the result.
                OTABuildParse.parseJson(resp.body?.string() ?: "")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tells the caller which screen to show: installer launched, unknown-sources settings needed,
     * or an error message.
     */
    sealed class Outcome {
        data object OpenedInstaller : Outcome()
        data object NeedUnknownSources : Outcome()
        data class Fail(val message: String) : Outcome()
    }
}
