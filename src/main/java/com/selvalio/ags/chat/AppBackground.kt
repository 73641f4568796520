/*
 * Watches process foreground and background through ProcessLifecycleOwner and drives BgPolicy with
 * the current phase and the time since the app went to background. When the policy answers
 * Suspend, every registered client is suspended in descending priority, and audio may be stopped.
 * A return to the foreground resumes them in ascending priority. Active recording sources are kept
 * as a set, so audio is re-checked only after the last one ends. start must be called once before
 * any lifecycle change has an effect, and later calls are ignored.
 */
package com.selvalio.ags.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selvalio.ags.net.LenhMay
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.net.QNPlayer
import com.selvalio.ags.ui.speak.ReplySpeaker
import com.selvalio.ags.util.AgsLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Bộ phối hợp vòng đời nền: ngắt/nối các client khi app ra/vào nền.
 */
object AppBackground {

    /** Client đăng ký để được ngắt/nối theo vòng đời nền. */
    data class Client(
        val name: String,
        val priority: Int,
        val suspend: () -> Unit,
        val resume: () -> Unit,
        /** Chỉ để ghi log. */
        val isOpen: () -> Boolean = { false },
    )

    /**
     * Keyed by client name, so registering another client under the same name replaces the earlier
     * one.
     */
    private val clients = ConcurrentHashMap<String, Client>()

    /** Nguồn đang ghi âm, mỗi nguồn 1 định danh. */
    private val recordingSources = ConcurrentHashMap.newKeySet<String>()

    /**
     * Backed by a volatile field, so threads other than main see the latest suspend state.
     */
    val isSuspended: Boolean get() = suspended
    fun recording(): Boolean = recordingSources.isNotEmpty()

    fun register(c: Client) { clients[c.name] = c }
    fun unregister(name: String) { clients.remove(name) }

    fun recordingBegan(source: String) { recordingSources.add(source) }
    /**
     * Removing an absent source still runs the check whenever the set is empty, so duplicate end
     * calls repeat it.
     */
    fun recordingEnded(source: String) {
        recordingSources.remove(source)
        if (recordingSources.isEmpty()) onRecordingFullyEnded()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    /** Phase hiện tại của app. */
    private var phase = BgPolicy.Phase.Active
    /**
     * Null while active. It is stamped only on the first background change, so repeated calls
     * measure from the original moment.
     */
    private var bgSinceMs: Long? = null

    @Volatile private var suspended = false

    private var app: Application? = null
    private var started = false

    fun start(application: Application) {
        if (started) return
        started = true
        app = application
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                LenhMay.setForeground(true)
                phase = BgPolicy.Phase.Active
                changed()
            }
            override fun onStop(owner: LifecycleOwner) {
                LenhMay.setForeground(false)
                phase = BgPolicy.Phase.Background
                changed()
            }
        })
    }

    // ---- Vòng đời ---------------------------------------------------------

    private fun scenes(): List<BgPolicy.Phase> = listOf(phase)

    /** Gọi sau mỗi lần phase đổi. */
    internal fun changed() {
        // Cancels any queued re-check first, so at most one delayed evaluation is pending.
        pending?.let { handler.removeCallbacks(it) }
        pending = null

        val scenes = scenes()
        if (BgPolicy.allBackground(scenes)) {
            if (bgSinceMs == null) {
                bgSinceMs = System.currentTimeMillis()
                log("ra nền")
            }
            evaluate()
        } else {
            bgSinceMs = null
            if (BgPolicy.needsResume(scenes, suspended)) resume()
        }
    }

    private fun evaluate() {
        // Elapsed milliseconds since going to background, or null when there is no background
        // timestamp.
        val sinceBg = bgSinceMs?.let { System.currentTimeMillis() - it }
        val scenes = scenes()
        when (val a = BgPolicy.decide(scenes, sinceBg, recording())) {
            is BgPolicy.Action.Keep -> {
                // With a wait such as 30000, the re-check runs at 30050 ms, just past the reported
                // time.
                val wait = BgPolicy.nextCheckMs(scenes, sinceBg)
                if (wait != null) {
                    pending = Runnable { evaluate() }
                        .also { handler.postDelayed(it, wait + 50) }
                }
            }
            is BgPolicy.Action.Suspend -> suspendNow(a.keepAudio)
        }
    }

    // ---- Ngắt / nối ------------------------------------------------------

    private fun suspendNow(keepAudio: Boolean) {
        // Idempotent: a second suspend does not call the clients again.
        if (suspended) return
        suspended = true
        // Ngắt theo priority giảm dần; lỗi của từng client bị bỏ qua.
        for (c in clients.values.sortedByDescending { it.priority }) {
            runCatching { c.suspend() }
        }
        // With keepAudio true, playback keeps running until onRecordingFullyEnded or a later
        // stopAudio call stops it.
        if (!keepAudio) stopAudio()
        DebugHub.setBgLast("ngắt nền keepAudio=$keepAudio")
        log("ngắt nền keepAudio=$keepAudio")
    }

    private fun resume() {
        if (!suspended) return
        suspended = false
        // Nối lại theo priority tăng dần.
        for (c in clients.values.sortedBy { it.priority }) runCatching { c.resume() }
        DebugHub.setBgLast("vào lại, nối lại")
        log("vào lại, nối lại")
    }

    /** Gọi khi mọi nguồn ghi âm đã xong. */
    private fun onRecordingFullyEnded() {
        val scenes = scenes()
        // Stops audio only when the policy says so for the current scenes and suspend state.
        if (BgPolicy.mustStopAudioNow(scenes, false, suspended)) {
            stopAudio()
            log("ghi xong ở nền ⇒ tắt audio")
        }
    }

    fun stopAudio() {
        // Each stop is guarded separately, so a failing player does not prevent the speaker from
        // stopping. The speaker is reached only after start has stored the application.
        runCatching { QNPlayer.stop() }
        app?.let { runCatching { ReplySpeaker.get(it).stop() } }
    }

    private fun log(what: String) {
        // A client whose isOpen throws is counted as closed.
        val open = clients.values.count { runCatching { it.isOpen() }.getOrDefault(false) }
        val who = clients.keys.sorted()
        AgsLog.d("AGSBG $what clients=$who wsMo=$open ghiAm=${recording()}")
    }

    /** Đánh giá ngay. */
    fun debugEvaluateNow() { evaluate() }
}
