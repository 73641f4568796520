package com.selvalio.ags.ui.view

/**
 * gửi form: luôn ghi nhap (draft) trước. Lưu rồi mới nhắn; nhắn lỗi → lưu lại
 * data của body (bỏ qua lỗi của lần lưu này) rồi ném lỗi nhắn. MỌI nhánh lỗi
 * đều ghi lại nhap để mở lại còn thấy dữ liệu. chỉ khi cả hai bước xong mới
 * dọn nhap.
 */
object FormGuiThuTu {
    /** @param post gọi `POST path` với body Map. */
    suspend fun chay(
        path: String,
        body: Map<String, Any?>,
        nhap: Map<String, Any?>,
        conv: String,
        chu: String,
        post: suspend (String, Map<String, Any?>) -> Unit,
    ) {
        // the draft is written before anything else, so a failed save still leaves the data
        // reopenable.
        ghiNhap(post, path, nhap)
        try {
            post("api/form/save", body)
        } catch (first: Throwable) {
            ghiNhap(post, path, nhap)
            throw first
        }
        try {
            post("api/conversations/$conv/inject", mapOf("text" to chu))
        } catch (second: Throwable) {
            try {
                // retry the save with only path and data; missing data is sent as an empty map.
                // Any error here is dropped so the inject error is the one thrown.
                post(
                    "api/form/save",
                    mapOf<String, Any?>("path" to path, "data" to (body["data"]
                        ?: emptyMap<String, Any?>())),
                )
            } catch (_: Throwable) {
            }
            ghiNhap(post, path, nhap)
            throw second
        }
        // the draft is cleared only once both save and inject have succeeded.
        ghiNhap(post, path, emptyMap<String, Any?>())
    }

    /** ghi nháp lên server; lỗi thì bỏ qua. */
    private suspend fun ghiNhap(post: suspend (String, Map<String, Any?>) -> Unit, path: String, d: Map<String, Any?>) {
        // draft errors are swallowed, so they never abort sending.
        try {
            post("api/form/draft", mapOf("path" to path, "data" to d))
        } catch (_: Throwable) {
        }
    }
}
