/*
 * Holds a sample theme catalog JSON string and two network helpers that talk to the same host as
 * the conversation. fetchImage checks the theme name, URL-encodes it, fetches raw bytes through
 * HostClient and downsamples them into an ImageBitmap. call builds an authorized OkHttp request
 * from a host-relative path and returns the status code with the body text. Both helpers turn
 * failures into a sentinel value (null, or -1 with an empty string) instead of throwing.
 */
package com.selvalio.ags.ui.view

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import java.net.URLEncoder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Gọi mạng theme (prefix `api/form/theme/`, chung host kết nối của cuộc trò chuyện). */
object FormThemeNet {
    /** Danh mục theme mẫu theo đúng schema, gồm 1 item lỗi để kiểm thử. */
    const val MOCK_THEME_LIST_JSON = """{
      "ok": true,
      "mac_dinh": "giay-kem",
      "muc": [
        {
          "ten": "giay-kem",
          "mo_ta": "Nền giấy kem ấm áp, chữ mực nâu đậm dễ đọc",
          "cho": false,
          "mau": true,
          "mac_dinh": true,
          "theme": {
            "ten": "giay-kem", "che_do": "sang",
            "nen": {"k": "solid", "mau": ["#f6f1e7"]},
            "the": {"k": "solid", "mau": ["#fffdf8"]},
            "nhan": {"k": "solid", "mau": ["#b85d19"]},
            "chu": "#2b2118", "chu_phu": "#746556", "chu_tren_nhan": "#ffffff", "loi": "#c93b2b", "vien_mau": "#e2d6c3",
            "bo_form": 16, "bo_the": 12, "bo_o": 10, "bo_nut": 24, "vien_day": 1,
            "the_trong": 0.96, "co_cau_hoi": 19, "kieu_chu": "serif", "do_noi": 0.08, "khoang": 1.0
          }
        },
        {
          "ten": "dem-cuc-quang",
          "mo_ta": "Chuyển sắc đêm cực quang 3 điểm màu + thẻ kính mờ",
          "cho": true,
          "mau": false,
          "mac_dinh": false,
          "theme": {
            "ten": "dem-cuc-quang", "che_do": "toi",
            "nen": {"k": "linear", "goc": 135, "mau": ["#0b1026", "#132a4a", "#0d3b3e"]},
            "the": {"k": "solid", "mau": ["#162238"]},
            "nhan": {"k": "linear", "goc": 90, "mau": ["#22d3ee", "#34d399"]},
            "chu": "#f1f5f9", "chu_phu": "#94a3b8", "chu_tren_nhan": "#06202a", "loi": "#fb7185", "vien_mau": "#2e466b",
            "bo_form": 18, "bo_the": 14, "bo_o": 10, "bo_nut": 24, "vien_day": 1,
            "the_trong": 0.8, "co_cau_hoi": 18, "kieu_chu": "sans", "do_noi": 0.2, "khoang": 1.05
          }
        },
        {
          "ten": "bang-den-mono",
          "mo_ta": "Phấn trắng trên bảng đen, chữ đơn cách gọn gàng",
          "cho": false,
          "mau": false,
          "mac_dinh": false,
          "theme": {
            "ten": "bang-den-mono", "che_do": "toi",
            "nen": {"k": "solid", "mau": ["#141414"]},
            "the": {"k": "solid", "mau": ["#1f1f1f"]},
            "nhan": {"k": "solid", "mau": ["#facc15"]},
            "chu": "#f5f5f5", "chu_phu": "#a3a3a3", "chu_tren_nhan": "#141414", "loi": "#f87171", "vien_mau": "#383838",
            "bo_form": 12, "bo_the": 8, "bo_o": 8, "bo_nut": 12, "vien_day": 1,
            "the_trong": 1.0, "co_cau_hoi": 17, "kieu_chu": "mono", "do_noi": 0.0, "khoang": 1.0
          }
        },
        {
          "ten": "mau-loi-thu",
          "mo_ta": "Mẫu hỏng token để kiểm thử dòng mờ",
          "cho": false,
          "mau": false,
          "mac_dinh": false,
          "loi": "token không hợp lệ"
        }
      ]
    }"""

    /** `GET api/form/theme/anh?name=` — ảnh mẫu của theme. Tên phải hợp lệ theo [FormThemeToken];
     *  lỗi/thiếu → null. */
    fun fetchImage(ctx: Context, target: ConvTarget, session: AGSSession, ten: String): ImageBitmap? {
        // The name is checked before any URL is built, so a rejected name costs no network
        // request.
        if (!FormThemeToken.tenHopLe(ten)) return null
        // Encoding keeps reserved characters in the name, such as & or =, from breaking the query
        // string.
        val q = URLEncoder.encode(ten, "UTF-8")
        // runCatching turns any exception from HostClient into null, and the elvis then returns
        // null, so a failed fetch and a missing image look the same to the caller.
        val bytes = runCatching { HostClient(ctx, session, target).bytes("api/form/theme/anh?name=${q}") }.getOrNull()
            ?: return null
        // The raw bytes and the number 2400 go to formDownsampleBitmap, and its result is returned
        // unchanged.
        return formDownsampleBitmap(bytes, 2400)
    }

    /** Gọi REST trên host; không có URL hoặc lỗi mạng → (-1, ""). */
    fun call(ctx: Context, target: ConvTarget, session: AGSSession, method: String, path: String,
             bodyJson: String? = null): Pair<Int, String> {
        // When the host has no REST URL for this path, the method returns (-1, "") before any
        // request is built.
        val url = HostClient(ctx, session, target).restUrlPublic(path) ?: return -1 to ""
        val b = session.http.authorizedBuilder(url)
        // Only the exact string "GET" sends no body. Any other method gets a JSON body, and a null
        // bodyJson becomes "{}". For example, call(..., "POST", "x") sends {} as the body.
        if (method == "GET") b.get()
        else b.method(method, (bodyJson ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Content-Type", "application/json")
        // execute() blocks the calling thread until the response arrives. Any exception thrown
        // inside this block becomes (-1, ""), so -1 means no response was received.
        return runCatching {
            // use closes the response after the body is read. Error statuses such as 404 are still
            // returned with their real code and body text.
            session.http.client.newCall(b.build()).execute().use { it.code to (it.body?.string() ?: "") }
        }.getOrDefault(-1 to "")
    }
}
