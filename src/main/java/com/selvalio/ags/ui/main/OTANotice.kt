package com.selvalio.ags.ui.main

import android.content.Context
import com.selvalio.ags.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Background OTA check. Polls the published build descriptor and keeps the freshest
 * known versionCode (plus its sha256, apk basename and version label) in the
 * "ags.ota" preferences so the UI can show an update indicator.
 */
object OTANotice {
  /**
   * Only scrubStale lowers this value; load and setLatest only ever raise it.
   */
  private val _latest = MutableStateFlow(0)
  /** versionCode of the freshest known build per the poll (0 = unknown). */
  val latest: StateFlow<Int> = _latest.asStateFlow()

  // Same redirect policy as OTAInstall's downloader.
  private val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .followRedirects(false).followSslRedirects(false).addInterceptor(OTAInstall.agsOnlyRedirect)
    .build()

  fun load(ctx: Context) {
    ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).getString("base", null)?.let { OTABuildParse.BASE = it }
    val v = ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).getInt("latest", 0)
    // Never lowers an in-memory value that is already higher than the stored one.
    if (v > _latest.value) _latest.value = v
  }

  fun setLatest(
    ctx: Context, build: Int, sha256: String? = null, apk: String? = null,
    versionName: String? = null,
  ) {
    // A non-positive build is ignored entirely, so its sha, apk and label are not stored either.
    if (build <= 0) return
    if (build > _latest.value) _latest.value = build
    // The stored latest never drops below the in-memory value. For example, with 200 in memory and
    // build 195, 200 is stored and 195's sha, apk and label are not written.
    val ed = ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).edit()
      .putInt("latest", maxOf(build, _latest.value))
    // Remember the advertised sha + apk + label. Null in (nothing new to store) → the
    // existing stored value stands; only a sound sha / basename is ever persisted.
    if (build >= _latest.value) {
      if (OTABuildParse.shaOk(sha256)) ed.putString("sha256", sha256)
      OTABuildParse.apkBasename(apk)?.let { ed.putString("apk", it) }
      if (!versionName.isNullOrBlank()) ed.putString("versionName", versionName.trim())
    }
    ed.apply()
  }

  /** The stored sha256. Null whenever there is no stored or sound value. */
  fun storedSha(ctx: Context): String? =
    ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).getString("sha256", null)
      ?.takeIf { OTABuildParse.shaOk(it) }

  /** Basename of the stored APK. Falls back to the canonical release asset when
   *  nothing sound is stored yet. */
  fun storedApk(ctx: Context): String =
    OTABuildParse.apkBasename(
      ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE).getString("apk", null)
    ) ?: "ags-android.apk"

  /** Display version label matching the stored [latest] versionCode. Null when none
   *  is stored or it is blank. */
  fun storedVersionName(ctx: Context): String? =
    ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE)
      .getString("versionName", null)?.trim()?.takeIf { it.isNotEmpty() }

  /** Lower a persisted [latest] that is above the remote build when no sound sha is
   *  stored, replacing the stored values with the remote ones. */
  fun scrubStale(ctx: Context, remote: OTABuildParse.BuildInfo?) {
    if (remote == null) return
    val sp = ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE)
    // Takes the larger of memory and disk, so a stale high value in either one triggers the scrub.
    val local = maxOf(_latest.value, sp.getInt("latest", 0))
    // Lowers only when no sound sha is stored. For example, local 200, remote 195 and no sha gives
    // 195 in memory and on disk.
    if (local > remote.versionCode && !OTABuildParse.shaOk(storedSha(ctx))) {
      _latest.value = remote.versionCode
      val ed = sp.edit().putInt("latest", remote.versionCode)
      if (!remote.versionName.isNullOrBlank()) ed.putString("versionName", remote.versionName)
      if (OTABuildParse.shaOk(remote.sha256)) ed.putString("sha256", remote.sha256)
      OTABuildParse.apkBasename(remote.apk)?.let { ed.putString("apk", it) }
      ed.apply()
    }
  }

  /** Blocking poll (call off the main thread) — a newer build updates [latest].
   *  Only runs in debug builds; failures leave [latest] untouched. */
  fun pollOnce(ctx: Context, currentCode: Int = 191): OTABuildParse.BuildInfo? {
    // Release builds never poll and always return null.
    if (!BuildConfig.DEBUG) return null
    val info = fetchBuild() ?: return null
    // Scrubs first, so a stale higher latest cannot block the remote build from being stored
    // below.
    scrubStale(ctx, info)
    if (OTABuildParse.newerThan(info.versionCode, currentCode)) {
      setLatest(ctx, info.versionCode, info.sha256, info.apk, info.versionName)
    } else if (info.versionCode >= _latest.value && OTABuildParse.shaOk(info.sha256)) {
      // Same-latest refresh: re-store the sha / apk / label for a build that is not
      // newer than the current one but at least the known latest.
      setLatest(ctx, maxOf(info.versionCode, _latest.value), info.sha256, info.apk, info.versionName)
    }
    return info
  }

  // JSON descriptor first, the plain-text one as fallback.
  fun fetchBuild(): OTABuildParse.BuildInfo? =
    fetchUrl(OTABuildParse.BASE + OTABuildParse.BUILD_JSON)?.let { OTABuildParse.parseJson(it) }
      ?: fetchUrl(OTABuildParse.BASE + OTABuildParse.BUILD_PLAIN)?.let { OTABuildParse.parsePlain(it) }

  /**
   * Any exception, such as a network or URL error, and any non-2xx response yield null, which lets
   * fetchBuild fall back to the plain descriptor.
   */
  private fun fetchUrl(url: String): String? = try {
    val req = Request.Builder().url(url).get().build()
    // use closes the response even when the body is not read.
    http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
  } catch (_: Exception) { null }
}
