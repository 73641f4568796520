package com.selvalio.ags.ui.inbox

import java.io.File

/** Registry of supported conversion targets, keyed by source file extension. */
object ConvertCatalog {
    data class Target(val ext: String) { val label get() = ext.uppercase() }

    fun targets(forExt: String): List<Target> {
        // Case and a leading dot are ignored, so ".MP3" and "mp3" both give m4a and wav.
        val e = forExt.lowercase().removePrefix(".")
        return when {
            e in audioIn  -> listOf(Target("m4a"), Target("wav"))
            e in videoIn  -> listOf(Target("m4a"), Target("mp4"))
            e in imageIn  -> listOf(Target("jpg"), Target("png"))
            e in textIn   -> listOf(Target("txt"), Target("pdf"))
            else          -> emptyList()
        }
    }

    private val audioIn = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")
    private val videoIn = setOf("mp4", "mov", "mkv", "webm")
    private val imageIn = setOf("jpg", "jpeg", "png", "webp", "heic")
    private val textIn  = setOf("txt", "md")

    /** Stub: a header line followed by at most the first 64,000 bytes of the source; an unreadable source gives the header alone. */
    fun stubConvert(src: File, outExt: String): ByteArray {
        val header = "AGS-CONVERT-STUB->$outExt\n".toByteArray()
        // A 100,000-byte source yields the header plus its first 64,000 bytes; shorter sources are
        // copied whole.
        return header + runCatching { src.readBytes().take(64_000).toByteArray() }.getOrElse { ByteArray(0) }
    }
}
