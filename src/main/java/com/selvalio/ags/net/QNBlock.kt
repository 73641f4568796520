package com.selvalio.ags.net

import com.selvalio.ags.util.str
import org.json.JSONObject

/**
 * Quick-note content block.
 *
 * Known block types are `text` and `media` (with a `kind` of audio / image / video).
 * Any other `type`, or a malformed media block, is kept as a RAW JSON object and
 * written back unchanged.
 */
data class QNBlock(
    val kind: Kind,
    val text: String = "",
    /** Media blocks (audio/image/video): the server-side file id. */
    val fileId: String = "",
    /** Media blocks: transcription text. */
    val transcript: String = "",
    /** The whole original JSON object for blocks that are not a known kind; null otherwise. */
    val raw: JSONObject? = null,
) {
    /** A known block of a media kind. */
    val isMedia: Boolean get() = raw == null && kind != Kind.TEXT
    val isRaw: Boolean get() = raw != null

    /**
     * JSON for the block:
     * - RAW block → a copy of the original object.
     * - media → {type:'media', kind, file_id, transcript}.
     * - text → {type:'text', text}.
     */
    fun toJson(): JSONObject = when {
        // Re-parsing the stored object hands out a fresh copy, so callers cannot change the kept
        // RAW object.
        raw != null -> JSONObject(raw.toString())
        isMedia -> JSONObject().put("type", "media").put("kind", kind.key)
            .put("file_id", fileId).put("transcript", transcript)
        else -> JSONObject().put("type", "text").put("text", text)
    }

    enum class Kind(val key: String) {
        TEXT("text"), AUDIO("audio"), IMAGE("image"), VIDEO("video");

        companion object {
            /**
             * Gives null for an unknown key. "text" maps to TEXT, which parse still rejects for a
             * media block.
             */
            fun of(k: String) = values().firstOrNull { it.key == k }
        }
    }

    companion object {
        fun parse(d: JSONObject): QNBlock {
            val type = d.str("type")
            if (type == "media") {
                val k = Kind.of(d.str("kind"))
                val fid = d.str("file_id")
                // A media block needs a known media kind and a file_id; anything
                // else is carried RAW so it round-trips untouched.
                return if (k == null || k == Kind.TEXT || fid.isEmpty()) {
                    // The copy keeps later changes to d out of the block. Kind is only a
                    // placeholder here, and isMedia stays false because raw is set.
                    QNBlock(Kind.TEXT, raw = JSONObject(d.toString()))
                } else {
                    QNBlock(k, fileId = fid, transcript = d.str("transcript"))
                }
            }
            // Unknown type → keep the whole object verbatim.
            if (type != "text" && type.isNotEmpty()) {
                return QNBlock(Kind.TEXT, raw = JSONObject(d.toString()))
            }
            // A RAW block's text stays "", so readers of text skip it.
            return QNBlock(Kind.TEXT, text = d.str("text"))
        }
    }
}
