package com.selvalio.ags.net

import java.net.HttpURLConnection
import java.net.URI

import org.json.JSONObject

/**
 * Phát hiện host đã đăng nhập đòi người đăng nhập lại.
 */
object HostDangNhap {
    private val dauRotDangNhap = setOf(401, 403, 500)

    // Hỏi người đăng nhập lại khi mã lỗi thuộc dauRotDangNhap hoặc đã rớt từ 3 lần trở lên.
    fun nenHoi(ma: Int?, lanRot: Int): Boolean =
        if (ma != null && ma in dauRotDangNhap) true else lanRot >= 3

    // chuaDangNhap: body 200 {authenticated:false} hoặc 500 "lỗi phiên đăng nhập…".
    // Body JSON không parse được → false.
    fun chuaDangNhap(ma: Int, body: String): Boolean {
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return false
        // Only a JSON boolean false counts: a missing key gives null, and the string "false" is
        // not equal to false.
        if (ma == HttpURLConnection.HTTP_OK) return o.opt("authenticated") == false
        if (ma == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            return o.optString("error").contains("phiên đăng nhập")
        }
        return false
    }

    /**
     * Lấy authorize_url từ body đăng nhập, CHỈ cho URL http/https có host hợp lệ.
     * null nếu rỗng, không parse được, scheme không phải http/https hoặc thiếu host.
     */
    fun authorizeURL(body: String): String? {
        // A body that fails to parse falls back to the empty string, which yields null.
        val au = runCatching { JSONObject(body).optString("authorize_url") }.getOrDefault("")
        if (au.isEmpty()) return null
        val u = runCatching { URI(au) }.getOrNull() ?: return null
        val lc = (u.scheme ?: return null).lowercase()
        if (lc != "https" && lc != "http") return null
        if (u.host.isNullOrBlank()) return null
        return au
    }

    // loiNhan: câu yêu cầu đăng nhập — có tên máy thì "Máy <tên> chưa đăng nhập AGS".
    fun loiNhan(may: String): String {
        val ten = may.trim()
        return if (ten.isEmpty()) "Máy này chưa đăng nhập AGS" else "Máy $ten chưa đăng nhập AGS"
    }
}
