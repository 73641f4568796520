/*
 * Turns a JSON object into a Canh with clamped numbers; co then tells whether any setting takes
 * effect.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

object AgsvHinh {
    data class Canh(
        val loc: String = "",
        val locDo: Double = 1.0,
        val bgMo: Double = 0.0,
        val fx: String = "",
        val fxK: Double = 1.0,
    ) {
        /**
         * locDo and fxK alone never make this true.
         */
        val co: Boolean
            get() = bgMo > 0.0 || AgsvLoc.bang.containsKey(loc) ||
                AgsvFx.coFx(fx)
    }

    /**
     * Strings, NaN and infinities give null, so the caller's default applies.
     */
    private fun docN(c: JSONObject, k: String): Double? =
        (c.opt(k) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /**
     * E.g. loc_do 1.7 becomes 1.0 and bg_mo -2 becomes 0.0; fx_k stays unclamped.
     */
    fun doc(c: JSONObject): Canh = Canh(
        loc = c.optString("loc"),
        locDo = min(1.0, max(0.0, docN(c, "loc_do") ?: 1.0)),
        bgMo = min(30.0, max(0.0, docN(c, "bg_mo") ?: 0.0)),
        fx = c.optString("fx"),
        fxK = docN(c, "fx_k") ?: 1.0,
    )
}
