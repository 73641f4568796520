/*
 * Holds a batch of commands with its manifest and bookkeeping fields, and converts it to and from
 * JSON. json writes each command under cmdId, verb, element and args, and tu reads back those same
 * keys, so the two must change together. nguonPh and hetHan are written only when set and come
 * back as null when absent.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONObject

data class AgsvLenhBatch(
    val batchId: String,
    val lenh: List<AgsvLenhHangLenh>,
    val manifest: List<AgsvNguonKe> = emptyList(),
    val tt: String = "cho",
    val nguonPh: String? = null,
    val hetHan: Double? = null,
    val tao: Double = 0.0,
    val lanGui: Int = 0,
) {
    fun json(): JSONObject {
        return JSONObject()
            .put("batchId", batchId)
            .put("tt", tt)
            .put("tao", tao)
            .put("lanGui", lanGui)
            .put("lenh", J.arr(lenh.map { cmd ->
                JSONObject()
                    .put("cmdId", cmd.cmdId)
                    .put("verb", cmd.verb)
                    .put("element", cmd.element)
                    .put("args", J.arr(cmd.args))
            }))
            .put("manifest", J.arr(manifest.map { it.json() }))
            .also { if (nguonPh != null) it.put("nguonPh", nguonPh) }
            .also { if (hetHan != null) it.put("hetHan", hetHan) }
    }

    companion object {
        /**
         * Unlike AgsvLenh.tu, this does not return null. getString throws JSONException when
         * batchId, or a command's cmdId, verb or element, is missing. tt, tao and lanGui fall back
         * to "cho", 0.0 and 0.
         */
        fun tu(o: JSONObject): AgsvLenhBatch {
            val batchId = o.getString("batchId")
            val lenh = J.ds(o.opt("lenh")).map { obj ->
                AgsvLenhHangLenh(
                    obj.getString("cmdId"),
                    obj.getString("verb"),
                    obj.getString("element"),
                    J.chuoiMang(obj.opt("args")) ?: emptyList(),
                )
            }
            val manifest = J.ds(o.opt("manifest")).map { AgsvNguonKe.tu(it) }

            return AgsvLenhBatch(
                batchId = batchId,
                lenh = lenh,
                manifest = manifest,
                tt = o.optString("tt", "cho"),
                nguonPh = o.opt("nguonPh") as? String,
                hetHan = (o.opt("hetHan") as? Number)?.toDouble(),
                tao = (o.opt("tao") as? Number)?.toDouble() ?: 0.0,
                lanGui = o.optInt("lanGui", 0),
            )
        }
    }
}
