package com.selvalio.ags.ui.view

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Cache ảnh LIVE, 2 tầng:
 *  - RAM (`ram`): tức thì trong cùng tiến trình.
 *  - Đĩa (`LiveLogic.cacheFileName(key)` trong cacheDir). Gọi kèm `ram` để giữ đồng bộ.
 */
private object LiveCache {
    val ram = HashMap<String, List<Shot>>()
    fun save(ctx: Context, key: String, shots: List<Shot>) {
        ram[key] = shots
        // A failed disk write is ignored, so the shots then live only in RAM.
        runCatching {
            val arr = JSONArray()
            shots.forEach {
                // A missing width or height is written as 0, and parseShots reads 0 back as null.
                arr.put(JSONObject().put("man", it.man).put("anh_base64", it.anhBase64)
                    .put("width", it.width ?: 0).put("height", it.height ?: 0))
            }
            File(ctx.cacheDir, LiveLogic.cacheFileName(key)).writeText(arr.toString())
        }
    }
    fun load(ctx: Context, key: String): List<Shot>? {
        // An empty list in RAM does not count as a hit, so the lookup falls through to the disk
        // file.
        ram[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        return runCatching {
            LiveLogic.parseShots(JSONArray(File(ctx.cacheDir, LiveLogic.cacheFileName(key)).readText()))
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.also { ram[key] = it }
    }
}
