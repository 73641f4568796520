package com.selvalio.ags.ui.xvid

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import org.json.JSONArray
import org.json.JSONObject

private val LSec = Color(0x99EBEBF5)
private val LTer = Color(0x4DEBEBF5)
private val LXanh = Color(0xFF0A84FF)
private val LTim = Color(0xFFBF5AF2)
private val LNenO = Color(0xFF1C1C1E)

/* ---------------- bottom sheet + xem trước ----------------- */

private const val KICH_NGUON_XEM_TRUOC = 200

/**
 * Sheet chọn một mục trong lưới theo [loai]; khi mở sẽ chụp ảnh cảnh [canh] và cảnh trước đó
 * làm nguồn xem trước.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetChonLuoi(
    m: AgsvSuaCloud,
    canh: Int,
    loai: LoaiLuoi,
    ds: List<AgsvDanhMuc.Muc>,
    hien: String,
    khongCo: String?,
    chu: JSONObject?,
    onDong: () -> Unit,
    chon: (String) -> Unit
) {
    var tim by remember { mutableStateOf("") }
    var nhom by remember {
        // Only the anim grid starts on the current item's category. In other grids, or when hien
        // is not in ds, it starts at "anim_in". It is computed once, not when ds changes.
        mutableStateOf(
            ds.firstOrNull { it.id == hien }?.loai?.takeIf { loai == LoaiLuoi.anim } ?: "anim_in"
        )
    }
    val nguon = remember { NguonXemTruoc() }

    // Chụp cảnh hiện tại và cảnh trước (nếu có); thiếu ảnh thì dùng ảnh màu mẫu.
    LaunchedEffect(canh) {
        val da = m.duAn
        // The toString round-trip copies the project and clips, so blanking loc and fx never
        // touches m.duAn. Changes to loc or fx alone then leave the key unchanged.
        val dk = JSONObject(da.toString())
        val bo = clips(da).map { JSONObject(it.toString()).put("loc", "").put("fx", "") }
        dk.put("clip", JSONArray(bo))
        nguon.ky = "$canh|${AgsvDung.chuKy(dk).hashCode()}"
        val x = m.engine.chupCanhGoc(da, canh) ?: m.engine.chupCanh(canh, KICH_NGUON_XEM_TRUOC)
        // Scene 0 has no previous scene, so truoc always gets the placeholder there.
        val y = if (canh > 0) {
            m.engine.chupCanhGoc(da, canh - 1)
                ?: m.engine.chupCanh(canh - 1, KICH_NGUON_XEM_TRUOC)
        } else {
            null
        }
        nguon.a = x ?: AgsvXemTruoc.mau(0xFFBF5AF2.toInt(), 0xFFFF9F0A.toInt(), KICH_NGUON_XEM_TRUOC, 112)
        nguon.truoc = y
            ?: AgsvXemTruoc.mau(0xFF64D2FF.toInt(), 0xFF0A84FF.toInt(), nguon.a!!.width, nguon.a!!.height)
        // This runs only after both captures are done.
        m.engine.thaChup()
    }

    val sheet = rememberModalBottomSheetState()

    ModalBottomSheet(
        onDong, sheetState = sheet, containerColor = LNenO,
        modifier = Modifier.testTag("chon-luoi-sheet")
    ) {
        when (loai) {
            LoaiLuoi.fx -> LuoiEffect(
                m, m.engine, nguon, ds, hien, khongCo, chu, m.causeCap.fx, "fx", "#a56eff",
                "Hiệu ứng gốc", extras = m.fxExt, chon = { chon(it) }, thu = {
                    it.`in`?.let { i -> "▶$i" }
                        ?: (when {
                            it.oid -> "✿"; it.aud -> "♪"; else -> null
                        })
                })
            LoaiLuoi.trans -> LuoiEffect(
                m, m.engine, nguon, ds, hien, khongCo, chu, m.causeCap.trans, "trs", "#5b9bff",
                "Transition", extras = m.transExt, sauNhan = "transition",
                chon = { chon(it) }, thu = { it.`in`?.let { i -> "▶$i" } })
            LoaiLuoi.anim -> LuoiDongAnim(m.engine, ds, nhom, { nhom = it }, tim, { tim = it }) { chon(it) }
        }
    }
}
