package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a chat-completions style request through the host's LLM tool endpoint.
 * Wire shape:
 *   { model:"gemini-3.1-flash-lite", messages:[{ role:"user",
 *       content:[ {type:"text", text:…}, <input_audio|image_url> ] }] }
 * Returns one plain completion string; used for transcribe / describe / OCR and
 * the text commands (summary / tags).
 */
object QNAsk {
    private const val PATH = "api/tool/llm?giu_model=1"
    const val HOST_MODEL = "gemini-3.1-flash-lite"
    // Largest media file (22 MB) that is inlined into a request.
    const val MAX_BYTES = 23_068_672
    private const val TIMEOUT_SEC = 240

    /** Instruction per media kind; empty for text. */
    fun instruction(kind: QNBlock.Kind): String = when (kind) {
        QNBlock.Kind.AUDIO -> "Chép lại nguyên văn tiếng Việt lời nói trong đoạn ghi âm này. Chỉ trả về phần lời, không thêm lời dẫn."
        QNBlock.Kind.IMAGE -> "Mô tả ngắn gọn nội dung bức ảnh bằng tiếng Việt và chép lại nguyên văn mọi chữ xuất hiện trong ảnh. Không thêm lời dẫn."
        QNBlock.Kind.VIDEO -> "Bằng tiếng Việt: chép lại nguyên văn lời nói trong video, rồi mô tả ngắn gọn hình ảnh và chép lại chữ xuất hiện trên hình. Không thêm lời dẫn."
        else -> ""
    }

    /**
     * Every request is one user message with the fixed HOST_MODEL.
     */
    private fun wrap(content: JSONArray): String = JSONObject()
        .put("model", HOST_MODEL)
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        .toString()

    private fun textPart(t: String) = JSONObject().put("type", "text").put("text", t)

    /** Text-only completion (QNEdit summary/tags). */
    fun body(instruction: String, text: String): String =
        wrap(JSONArray().put(textPart("$instruction\n\n$text")))

    /**
     * Multimodal completion: [text instruction, media part]. Audio goes as `input_audio`,
     * image and video as an `image_url` data URL. Null for text.
     */
    fun mediaBody(kind: QNBlock.Kind, ext: String, b64: String): String? {
        val media = when (kind) {
            // The audio format is just the lowercased extension, e.g. "M4A" becomes "m4a".
            QNBlock.Kind.AUDIO -> JSONObject().put("type", "input_audio")
                .put("input_audio", JSONObject().put("data", b64).put("format", ext.lowercase()))
            // Only a png extension (any case) is sent as image/png. Every other extension goes as
            // image/jpeg.
            QNBlock.Kind.IMAGE -> JSONObject().put("type", "image_url")
                .put("image_url", JSONObject().put(
                    "url", "data:${if (ext.lowercase() == "png") "image/png" else "image/jpeg"};base64,$b64"))
            // Video rides in an image_url part and is always labelled video/mp4, whatever the file
            // extension.
            QNBlock.Kind.VIDEO -> JSONObject().put("type", "image_url")
                .put("image_url", JSONObject().put("url", "data:video/mp4;base64,$b64"))
            else -> return null
        }
        // The instruction part comes before the media part in the content array.
        return wrap(JSONArray().put(textPart(instruction(kind))).put(media))
    }

    /** Extract choices[0].message.content; "" on anything unparseable. */
    fun parse(raw: String): String = runCatching {
        // Empty choices or a missing message throws here, and runCatching turns that into "".
        val msg = JSONObject(raw).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
        // A missing or JSON-null content is treated as no text.
        if (msg.isNull("content")) "" else msg.getString("content").trim()
    }.getOrDefault("")

    /** Run a text-only request through the host; "" on any failure. */
    fun ask(ctx: Context, session: AGSSession, target: ConvTarget, instruction: String, text: String): String =
        runCatching {
            // Every failure, network included, becomes "", so callers cannot tell an error from an
            // empty answer.
            parse(HostClient(ctx, session, target).rawPostSlow(PATH, body(instruction, text), TIMEOUT_SEC))
        }.getOrDefault("")

    /** The model's text, or an error reason when there is none. */
    class Result(val text: String, val error: String?)

    /**
     * Transcribe / describe / OCR one media file. Files over [MAX_BYTES] are refused
     * before they are read.
     */
    fun extract(ctx: Context, session: AGSSession, target: ConvTarget, file: File, kind: QNBlock.Kind): Result {
        // The size is checked before reading, so an oversized file is never loaded. File.length()
        // gives 0 for a missing file, which then fails in the read below instead.
        if (file.length() > MAX_BYTES) return Result("", "tệp quá 22 MB")
        val b64 = runCatching {
            // The whole file is read into memory. At the 22 MB cap (22 × 1,048,576 bytes), Base64
            // grows it to about 30,758,232 characters.
            Base64.getEncoder().encodeToString(file.readBytes())
        }.getOrElse { return Result("", "không đọc được tệp") }
        val body = mediaBody(kind, file.extension, b64) ?: return Result("", "không phải media")
        return try {
            val out = parse(HostClient(ctx, session, target).rawPostSlow(PATH, body, TIMEOUT_SEC))
            // An empty completion, including an unparseable reply, is reported as no text. Request
            // exceptions keep their own message.
            if (out.isEmpty()) Result("", "không ra chữ") else Result(out, null)
        } catch (e: Exception) { Result("", e.message ?: "lỗi mạng") }
    }
}
