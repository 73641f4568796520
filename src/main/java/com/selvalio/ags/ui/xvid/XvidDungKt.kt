package com.selvalio.ags.ui.xvid

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/** Số hữu hạn tại khóa [k]; null nếu không phải số, NaN hoặc vô cực. */
internal fun JSONObject.num(k: String): Double? = (opt(k) as? Number)?.toDouble()?.takeIf { abs(it) <= Double.MAX_VALUE }

/** Chuỗi tại khóa [k]; rỗng nếu không phải chuỗi. */
internal fun JSONObject.strOr(k: String): String = opt(k) as? String ?: ""

/** Các phần tử JSONObject của mảng, bỏ qua phần tử khác; mảng null cho danh sách rỗng. */
internal fun JSONArray?.objs(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** Các clip trong mảng "clip" của doc. */
fun JSONObject.clips(): List<JSONObject> = optJSONArray("clip").objs()

// The same, called as plain functions.
@JvmName("numOf") internal fun num(o: JSONObject, k: String) = o.num(k)
@JvmName("strOrOf") internal fun strOr(o: JSONObject, k: String) = o.strOr(k)
@JvmName("objsOf") internal fun objs(a: JSONArray?) = a.objs()
@JvmName("clipsOf") fun clips(da: JSONObject) = da.clips()
