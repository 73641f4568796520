/*
 * Keeps voice clip metadata as a JSON array under one shared-preferences key, while the audio
 * files live in a VoiceClips folder under the cache directory. A single process-wide instance
 * loads the list once, and each change goes through save, which rewrites the whole array.
 * Inserting a clip also trims the set so at most 40 clips keep a file entry and at most 80 entries
 * remain. Clips that never got a ready file can be purged separately, and file bytes are written
 * through a temporary file.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lưu clip trên đĩa + metadata mỏng trong prefs.
 */
class VoiceClipStore private constructor(private val ctx: Context) {
    private val prefs: SharedPreferences
        get() = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)

    /**
     * Kept newest-first, because insert always adds at index 0.
     */
    private var clips: MutableList<VoiceClip> = mutableListOf()

    init {
        load()
    }

    /**
     * Returns a copy, so callers never see later changes to the live list.
     */
    fun all(): List<VoiceClip> = clips.toList()
    fun clip(id: String): VoiceClip? = clips.firstOrNull { it.id == id }
    /**
     * Sorted by timestamp ascending, oldest first, unlike the newest-first stored order.
     */
    fun clips(conv: Int): List<VoiceClip> = clips.filter { it.conv == conv }.sortedBy { it.at }

    fun load() {
        val raw = prefs.getString(META_KEY, null) ?: return
        // If the stored JSON is malformed, the exception is swallowed and the current list stays
        // as it was.
        runCatching {
            val arr = JSONArray(raw)
            val out = mutableListOf<VoiceClip>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    VoiceClip(
                        id = o.getString("id"),
                        conv = o.optInt("conv"),
                        promptID = if (o.has("promptID") && !o.isNull("promptID")) o.optInt("promptID") else null,
                        kind = o.optString("kind"),
                        text = o.optString("text"),
                        fileName = if (o.has("fileName") && !o.isNull("fileName")) o.optString("fileName").ifEmpty { null } else null,
                        fileReady = o.optBoolean("fileReady"),
                        duration = o.optDouble("duration"),
                        at = o.optLong("at"),
                        itemID = if (o.has("itemID") && !o.isNull("itemID")) o.optInt("itemID") else null,
                    )
                )
            }
            // Assigned only after every entry parses, so the list is never replaced halfway.
            clips = out
        }
    }

    private fun save() {
        val arr = JSONArray()
        for (c in clips) {
            val o = JSONObject()
                .put("id", c.id)
                .put("conv", c.conv)
                .put("kind", c.kind)
                .put("text", c.text)
                .put("fileReady", c.fileReady)
                .put("duration", c.duration)
                .put("at", c.at)
            // Null optionals are stored as JSON null, which load reads back as null.
            o.put("promptID", c.promptID ?: JSONObject.NULL)
            o.put("fileName", c.fileName ?: JSONObject.NULL)
            o.put("itemID", c.itemID ?: JSONObject.NULL)
            arr.put(o)
        }
        prefs.edit().putString(META_KEY, arr.toString()).apply()
    }

    fun insert(clip: VoiceClip): VoiceClip {
        // Removing any entry with the same id first means inserting again moves that clip to the
        // front instead of duplicating it.
        clips.removeAll { it.id == clip.id }
        clips.add(0, clip)
        save()
        // Trimming runs after save and saves once more.
        pruneVoiceClips()
        return clip
    }

    fun update(clip: VoiceClip) {
        val i = clips.indexOfFirst { it.id == clip.id }
        // An unknown id falls back to insert, which also trims the list.
        if (i < 0) {
            insert(clip)
            return
        }
        clips[i] = clip
        save()
    }

    fun taoCho(conv: Int, promptID: Int?, kind: String, text: String, itemID: Int?): VoiceClip {
        val c = VoiceClip(
            id = UUID.randomUUID().toString(),
            conv = conv,
            promptID = promptID,
            kind = kind,
            text = text,
            fileName = null,
            fileReady = false,
            duration = 0.0,
            at = System.currentTimeMillis(),
            itemID = itemID,
        )
        return insert(c)
    }

    /** Dọn các clip chưa có file sẵn sàng (treo), trừ clip có id [giuID]. */
    fun donClipTreo(giuID: String? = null) {
        // The clip with id giuID is spared even when its file is not ready.
        val treo = clips.filter { !it.fileReady && it.id != giuID }
        if (treo.isEmpty()) return
        for (c in treo) c.fileURL(ctx)?.delete()
        val ids = treo.map { it.id }.toSet()
        clips.removeAll { it.id in ids }
        save()
    }

    fun pruneVoiceClips() {
        // Example: with 45 clips that have a fileName, the 40 newest are kept and the other 5 lose
        // their file and their entry.
        val withFile = clips.filter { it.fileName != null }.sortedByDescending { it.at }
        if (withFile.size > MAX_FILES) {
            val keep = withFile.take(MAX_FILES).map { it.id }.toSet()
            for (c in withFile) {
                if (c.id !in keep) {
                    c.fileURL(ctx)?.delete()
                    clips.removeAll { it.id == c.id }
                }
            }
        }
        // This second cap counts every entry, with or without a file.
        if (clips.size > 80) {
            val keepMeta = clips.sortedByDescending { it.at }.take(80).map { it.id }.toSet()
            clips.removeAll { it.id !in keepMeta }
        }
        save()
    }

    companion object {
        private const val PREFS = "ags.native"
        const val META_KEY = "ags.native.voiceClips.v1"
        const val MAX_FILES = 40

        @Volatile private var shared: VoiceClipStore? = null

        /**
         * Double-checked locking builds at most one instance, and it keeps the application context
         * rather than the caller's context.
         */
        fun get(ctx: Context): VoiceClipStore = shared ?: synchronized(this) {
            shared ?: VoiceClipStore(ctx.applicationContext).also { shared = it }
        }

        fun clipsDir(ctx: Context): File {
            val root = File(ctx.cacheDir, "VoiceClips")
            root.mkdirs()
            return root
        }

        fun ghiAtomic(ctx: Context, data: ByteArray, ten: String): File? {
            val url = File(clipsDir(ctx), ten)
            val tmp = File(url.absolutePath + ".tmp")
            return try {
                tmp.writeBytes(data)
                if (url.exists()) url.delete()
                // If the rename fails, the bytes are written straight to the target and the
                // temporary file is removed.
                if (!tmp.renameTo(url)) {
                    url.writeBytes(data)
                    tmp.delete()
                }
                url
            } catch (e: Throwable) {
                tmp.delete()
                null
            }
        }

        fun demFileTrenDisk(ctx: Context): Int {
            val arr = clipsDir(ctx).listFiles() ?: return 0
            // Leftover temporary files are not counted, and an unreadable directory counts as 0.
            return arr.count { it.isFile && !it.name.endsWith(".tmp") }
        }
    }
}
