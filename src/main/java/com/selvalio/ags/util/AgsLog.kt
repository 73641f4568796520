package com.selvalio.ags.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Nhật ký của app: ghi ra logcat và giữ [MAX] dòng gần nhất trong bộ nhớ, để Ý kiến (bao_loi)
 * và gói debug gửi kèm qua [snapshot].
 */
object AgsLog {
    private const val TAG = "AGS"
    private const val MAX = 400
    private val lines = ArrayDeque<String>(MAX)
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun d(msg: String) { Log.d(TAG, msg); keep("D", msg) }

    fun w(msg: String) { Log.w(TAG, msg); keep("W", msg) }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
        keep("E", if (t == null) msg else "$msg: ${t.javaClass.simpleName}: ${t.message}")
    }

    /** Một dòng cho mỗi lượt HTTP: phương thức, đường dẫn (không query), mã trả về, thời gian. */
    fun http(method: String, path: String, code: Int, ms: Long) = d("HTTP $method $path $code ${ms}ms")

    /** Các dòng đang giữ, cũ trước mới sau. */
    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    private fun keep(level: String, msg: String) {
        val line = "${synchronized(time) { time.format(Date()) }} $level $msg"
        synchronized(lines) {
            if (lines.size == MAX) lines.removeFirst()
            lines.addLast(line)
        }
    }
}
