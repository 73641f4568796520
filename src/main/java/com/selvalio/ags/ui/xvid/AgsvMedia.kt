package com.selvalio.ags.ui.xvid

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Một lớp ảnh/sticker/video nổi trên khung.
 * loai: "hinh" | "video" | "sticker" (sticker: [st] = nguon bỏ 3 ký tự đầu).
 */
data class AgsvMedia(
    var id: String = "",
    var loai: String = "hinh",
    var nguon: String = "",
    var tep: String = "",
    var x: Double = 0.5, var y: Double = 0.5, var neo: String = "c",
    var goc: Double = 0.0, var to: Double = 1.0, var opa: Double = 1.0,
    var tu: Double? = null, var den: Double? = null,
    var rong: Double = 0.25,
    // mo: độ mờ (0..30); bo: bo góc (0..0.5); vien: kiểu viền ("" = không viền).
    var mo: Double = 0.0,
    var cat: List<Double> = listOf(0.0, 0.0, 0.0, 0.0),  // 4 giá trị cắt, mỗi giá trị 0..0.9
    var bo: Double = 0.0,
    var vien: String = "",
    // Độ dày viền (0..0.05).
    var vienDay: Double = 0.0,
    // vao = giây bỏ qua ở đầu nguồn; toc = hệ số tốc độ phát; am = âm lượng âm thanh nguồn (0..1).
    var vao: Double = 0.0, var dai: Double? = null, var toc: Double = 1.0, var am: Double = 1.0,
    var lap: Boolean = false,
    var file: File? = null,
    var loi: String = "",
    // ord = vị trí trong `items`; a0/b0 = khoảng thời gian hiện [a0, b0); lx/ly = độ lệch; kf = các làn keyframe;
    // xc = item có trường t0 trong JSON.
    var ord: Int = 0,
    var a0: Double = 0.0, var b0: Double = 0.0, var lx: Double = 1.0, var ly: Double = 1.0, var kf: List<AgsvKf.Key> = emptyList(), var xc: Boolean = false,
    var batDau: Double = 0.0) {
  /**
   * A nguon shorter than 3 characters gives "".
   */
  val st: String get() = if (loai == "sticker") nguon.drop(3) else ""
  /** Áp các làn keyframe tại thời điểm [t]: x/y/bo/lx/ly/mo/to/goc/opa/rong/vienDay (số, kẹp như lúc đọc)
   *  + vien/neo (chuỗi). Các khoá khác bỏ qua. */
  fun apKf(t: Double) {
      for (k in kf) {
          // A null result leaves the field at whatever value was applied last, since fields are
          // changed in place.
          val v = AgsvKf.chonVe(k, t) ?: continue
          when (v) {
              is AgsvKf.Val.N -> {
                  val n = v.v
                  when (k.k) {
                      "x"      -> x = minOf(1.0, maxOf(0.0, n))
                      "y"      -> y = minOf(1.0, maxOf(0.0, n))
                      "bo"     -> bo = minOf(0.5, maxOf(0.0, n))
                      "lx"     -> lx = minOf(1.0, maxOf(-1.0, n))
                      "ly"     -> ly = minOf(1.0, maxOf(-1.0, n))
                      "goc"    -> goc = minOf(360.0, maxOf(-360.0, n))
                      "rong"   -> rong = minOf(1.0, maxOf(0.02, n))
                      "mo"     -> mo = minOf(30.0, maxOf(0.0, n))
                      "opa"    -> opa = minOf(1.0, maxOf(0.0, n))
                      "to"     -> to = minOf(5.0, maxOf(0.05, n))
                      "vien_day" -> vienDay = minOf(0.05, maxOf(0.0, n))
                  }
              }
              is AgsvKf.Val.S -> {
                  when (k.k) {
                      "neo"   -> neo = v.v
                      "vien"  -> vien = v.v
                  }
              }
              // Giá trị boolean: không áp cho ảnh dán.
              is AgsvKf.Val.B -> { }
          }
      }
  }
  companion object {
      /** Đọc các item ảnh/video/sticker trong "items" của [c]. [v2] = false ⇒ danh sách rỗng. */
      fun doc(c: JSONObject, v2: Boolean): List<AgsvMedia> {
          if (!v2) return emptyList()
          val arr = (c.opt("items") as? JSONArray) ?: return emptyList()
          val out = ArrayList<AgsvMedia>()
          for (i in 0 until arr.length()) {
              val o = arr.optJSONObject(i) ?: continue
              val loai = o.str("loai")
              if (loai !in setOf("hinh", "video", "sticker")) continue
              // Only a JSON boolean false disables the item; "false" or 0 leaves it on.
              if (o.opt("bat") == false) continue   // thiếu "bat" ⇒ mặc định bật
              val id = o.str("id"); val nguon = o.str("nguon"); val tep = o.str("tep")
              val neo = o.str("neo").ifEmpty { "c" }
              val x = minOf(1.0, maxOf(0.0, dvl(o, "x", 0.5)))
              val y = minOf(1.0, maxOf(0.0, dvl(o, "y", 0.5)))
              val goc = minOf(360.0, maxOf(-360.0, dvl(o, "goc", 0.0)))
              val to = minOf(5.0, maxOf(0.05, dvl(o, "to", 1.0)))
              val opa = minOf(1.0, maxOf(0.0, dvl(o, "opa", 1.0)))
              val tu = o.finiteDoubleOrNull("tu"); val den = o.finiteDoubleOrNull("den")
              // The default width depends on the type: 0.25 for sticker, 0.3 otherwise.
              val rong = minOf(1.0, maxOf(0.02, dvl(o, "rong", if (loai == "sticker") 0.25 else 0.3)))
              val mo = minOf(30.0, maxOf(0.0, dvl(o, "mo", 0.0)))
              val catA = o.opt("cat") as? JSONArray
              // Cropping applies only when exactly 4 entries are given; otherwise there is no
              // crop. A non-numeric entry becomes 0.
              val cat = if (catA != null && catA.length() == 4) (0 until 4).map { minOf(0.9, maxOf(0.0, catA.optDouble(it, 0.0))) } else listOf(0.0, 0.0, 0.0, 0.0)
              val bo = minOf(0.5, maxOf(0.0, dvl(o, "bo", 0.0)))
              val vien = o.str("vien")
              val vienDay = minOf(0.05, maxOf(0.0, dvl(o, "vien_day", 0.0)))
              // Only the lower bound is set here; gioNguon caps the skip against the source
              // length.
              val vao = maxOf(0.0, dvl(o, "vao", 0.0))
              val dai = o.finiteDoubleOrNull("dai")
              val toc = minOf(4.0, maxOf(0.25, dvl(o, "toc", 1.0)))
              val am = minOf(1.0, maxOf(0.0, dvl(o, "am", 1.0)))
              // A non-boolean lap means no looping.
              val lap = o.opt("lap") as? Boolean ?: false
              // The index counts skipped entries too, so ord values can have gaps.
              val ord = i
              val kf = AgsvKf.parse(o)
              // Only the presence of t0 is recorded here; its value is not read.
              val xc = o.has("t0")
              out.add(AgsvMedia(id = id, loai = loai, nguon = nguon, tep = tep, x = x, y = y, neo = neo, goc = goc, to = to, opa = opa, tu = tu, den = den, rong = rong, mo = mo, cat = cat, bo = bo, vien = vien, vienDay = vienDay, vao = vao, dai = dai, toc = toc, am = am, lap = lap, ord = ord, kf = kf, xc = xc))
          }
          return out
      }

      /** Thời điểm trong nguồn ứng với thời điểm [t] của khung; null nếu ngoài [a0, b0) hoặc đã hết nguồn mà không lặp. */
      fun gioNguon(m: AgsvMedia, t: Double, nguonDai: Double): Double? {
          if (t < m.a0 || t >= m.b0) return null
          // Clamps the skip so it never reaches the source end. A skip past the end still leaves a
          // 0.05 s tail, which keeps dau above zero.
          val vao = minOf(m.vao, maxOf(0.0, nguonDai - 0.05))
          var s = (t - m.a0) * m.toc
          val dau = nguonDai - vao
          // Example: a0=2, toc=2, vao=1, nguonDai=5, t=3 gives s=2 and dau=4, so the result is 3.
          if (s < dau) return vao + s
          if (!m.lap) return null
          // Once the first pass ends, looping wraps over the whole source from 0, not from vao.
          // With the same numbers at t=5, s=6 becomes 2, and the result is 2 % 5 = 2.
          s -= dau
          // The 0.01 guard keeps the modulo away from a zero or near-zero length.
          return if (nguonDai > 0.01) s % nguonDai else null
      }

      /** Đọc số hữu hạn của [k]: không phải Number hoặc NaN/±Inf ⇒ null. */
      private fun JSONObject.finiteDoubleOrNull(k: String): Double? {
          val n = opt(k) as? Number ?: return null
          val v = n.toDouble()
          return if (v.isFinite()) v else null
      }

      /** Chuỗi của [k]; không phải String ⇒ "". */
      private fun JSONObject.str(k: String): String = opt(k) as? String ?: ""

      /** Số hữu hạn có mặc định (thiếu/sai kiểu/NaN/Inf ⇒ [d]). */
      private fun dvl(o: JSONObject, k: String, d: Double): Double = o.finiteDoubleOrNull(k) ?: d
  }
}
