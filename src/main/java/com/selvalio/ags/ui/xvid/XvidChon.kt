/*
 * Builds the bottom sheets that pick an item for the project: a grid of effects, transitions,
 * animations or styles with moving previews, and a font picker. When the grid sheet opens, it
 * captures the current scene and the one before it into a remembered NguonXemTruoc. It also stores
 * a key in that holder that combines the scene index with a signature of the project, taken with
 * each clip's "loc" and "fx" cleared. Each grid cell combines that key with its own id to fetch
 * preview frames, then loops through them. The font sheet polls two revision counters to rebuild
 * its filtered list, and records temporary cloud-font data on the editor before calling the
 * picker. Font rows start a delayed download for fonts that are not bundled, cancel it when they
 * leave composition, and show loaded, failed or loading states.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * LSec and LTer are the same grey at about 60% and 30% alpha; LTim is the purple that marks the
 * chosen cell and the selected font group.
 */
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
    // Search text handed to the animation grid; the style grid only reads it to decide whether to
    // show the "none" cell.
    var tim by remember { mutableStateOf("") }
    // Starting group is computed once: for the anim grid it is the group of the item whose id
    // equals hien, otherwise "anim_in". For example, hien "x" whose item has loai "anim_out"
    // starts on "anim_out". A missing item or a null group also falls back to "anim_in".
    var nhom by remember {
        mutableStateOf(
            ds.firstOrNull { it.id == hien }?.loai?.takeIf { loai == LoaiLuoi.anim } ?: "anim_in"
        )
    }
    // One holder shared by every cell of this sheet; it carries the current source (a), the
    // previous scene's source (truoc) and the key ky that ties cached previews to them.
    val nguon = remember { NguonXemTruoc() }

    // Chụp cảnh hiện tại và cảnh trước (nếu có); thiếu ảnh thì dùng ảnh màu mẫu.
    LaunchedEffect(canh) {
        // The project is copied, and each clip is copied with "loc" and "fx" blanked, so m.duAn
        // itself is not modified. Two projects that differ only in those fields yield the same
        // signature.
        val da = m.duAn
        val dk = JSONObject(da.toString())
        val bo = clips(da).map { JSONObject(it.toString()).put("loc", "").put("fx", "") }
        dk.put("clip", JSONArray(bo))
        // Key example: scene 3 with a signature whose hash is 42 gives "3|42". It is set before
        // the images so cells keyed on ky restart together with the new sources.
        nguon.ky = "$canh|${AgsvDung.chuKy(dk).hashCode()}"
        // The base capture of the project is tried first; only when it returns null is the scene
        // captured again at size 200. Either call may still give null.
        val x = m.engine.chupCanhGoc(da, canh) ?: m.engine.chupCanh(canh, KICH_NGUON_XEM_TRUOC)
        // Scene 0 has no earlier scene, so there the previous source always comes from the
        // fallback sample below.
        val y = if (canh > 0) {
            m.engine.chupCanhGoc(da, canh - 1)
                ?: m.engine.chupCanh(canh - 1, KICH_NGUON_XEM_TRUOC)
        } else {
            null
        }
        // When no capture exists, a two-colour sample of 200 x 112 stands in. The previous-scene
        // sample is then made at the same width and height as a, which was just given a non-null
        // value, so both sources match in size.
        nguon.a = x ?: AgsvXemTruoc.mau(0xFFBF5AF2.toInt(), 0xFFFF9F0A.toInt(), KICH_NGUON_XEM_TRUOC, 112)
        nguon.truoc = y
            ?: AgsvXemTruoc.mau(0xFF64D2FF.toInt(), 0xFF0A84FF.toInt(), nguon.a!!.width, nguon.a!!.height)
        // thaChup runs once both capture attempts have finished, whether they succeeded or not.
        m.engine.thaChup()
    }

    val sheet = rememberModalBottomSheetState()

    ModalBottomSheet(
        onDong, sheetState = sheet, containerColor = LNenO,
        modifier = Modifier.testTag("chon-luoi-sheet")
    ) {
        // Effects and transitions share LuoiEffect with different caps, tags, colours and extras.
        // The thu lambda builds a small badge: "▶" plus the item's `in` value when set (in = 2
        // gives "▶2"). Otherwise effects show "✿" for oid or "♪" for aud, and transitions show
        // nothing.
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
            // The animation grid gets both the group and the search text together with their
            // setters, so that state lives in this sheet across recompositions.
            LoaiLuoi.anim -> LuoiDongAnim(m.engine, ds, nhom, { nhom = it }, tim, { tim = it }) { chon(it) }
            // Styles use a 3-column grid filled by luoiChon; a null chu is replaced with an empty
            // object so cells always have one to key on.
            LoaiLuoi.kieu -> LazyVerticalGrid(columns = GridCells.Fixed(3), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                luoiChon(khongCo, loai, ds, mutableStateOf(tim), m, hien, nguon, chu ?: JSONObject(), chon, onDong)
            }
        }
    }
}

/**
 * Same ARGB values as LTer and LXanh; used by the shared search box.
 */
private val dimWhite = Color(0x4DEBEBF5)
private val blue = Color(0xFF0A84FF)

/** Chọn nhóm [k] trong sheet chọn lưới. */
private fun chonNhom(nhom: MutableState<String>, k: String) {
    nhom.value = k
}

/**
 * Nội dung lưới của sheet chọn: ô "không có" (khi có [khongCo], chưa tìm và không phải anim),
 * rồi một ô cho mỗi mục trong [dsH].
 */
private fun LazyGridScope.luoiChon(
    khongCo: String?, loai: LoaiLuoi, dsH: List<AgsvDanhMuc.Muc>, tim: MutableState<String>,
    m: AgsvSuaCloud, hien: String, nguon: NguonXemTruoc, chu: JSONObject,
    chon: (String) -> Unit, onDong: () -> Unit,
) {
    // The "none" cell appears only when a label for it exists, the search is empty and the grid is
    // not anim. Its id is the empty string, so picking it sends chon("") and then closes the
    // sheet.
    if (khongCo != null && tim.value.isEmpty() && loai != LoaiLuoi.anim) {
        item {
            // remember keyed on the callbacks keeps the same click lambda across recompositions
            // until chon or onDong change.
            OLuoi(m, loai, "", khongCo, hien, nguon, chu, remember(chon, onDong) { { chon(""); onDong() } })
        }
    }
    // Item ids are the lazy-grid keys, so they must be unique within dsH; each click selects the
    // id and then closes the sheet.
    items(dsH, key = { it.id }) { muc ->
        OLuoi(m, loai, muc.id, muc.ten, hien, nguon, chu, remember(chon, onDong, muc.id) { { chon(muc.id); onDong() } })
    }
}

/** Ô tìm dùng chung (corner 8): hiện gợi ý [goi] khi ô trống, [tag] gán làm testTag cho ô nhập. */
@Composable fun OTim(goi: String, gt: String, tag: String, dat: (String) -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        .clip(RoundedCornerShape(8.dp)).background(Color(0xFF2C2C2E)).padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart) {
        // The hint sits under the text field in the same Box and is drawn only while the value is
        // empty, so it disappears on the first typed character.
        if (gt.isEmpty()) Text(goi, color = dimWhite, fontSize = 17.sp)
        BasicTextField(value = gt, onValueChange = dat,
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            singleLine = true, cursorBrush = SolidColor(blue),
            modifier = Modifier.fillMaxWidth().testTag(tag))
    }
}

@Composable
private fun OLuoi(
    m: AgsvSuaCloud,
    loai: LoaiLuoi,
    id: String,
    ten: String,
    hien: String,
    nguon: NguonXemTruoc,
    chu: JSONObject,
    onChon: () -> Unit,
) {
    // The "none" cell has id "", so it shows as chosen when hien is also "".
    val chonRoi = id == hien
    // Frames are reset to empty when the cell's id changes, so a reused cell shows the spinner
    // instead of another item's frames.
    var khung by remember(id) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Frame index is not reset with the frames; the coerceIn below keeps it inside a shorter list.
    var i by remember { mutableIntStateOf(0) }
    val a = nguon.a
    val tr = nguon.truoc
    // Restarts when the grid kind, id, source key, text key change, or when a first becomes
    // non-null; a != null is used instead of the bitmap itself.
    LaunchedEffect(loai, id, nguon.ky, a != null, AgsvChonLuoiLogic.khoaChu(chu)) {
        // No frames are built until both sources exist, so the cell keeps showing the spinner.
        if (a == null || tr == null) return@LaunchedEffect
        // Key example: "fx|abc|3|42|" followed by the text key, so the same effect on another
        // scene or with other text gets its own entry.
        val k = loai.name + "|" + id + "|" + nguon.ky + "|" + AgsvChonLuoiLogic.khoaChu(chu)
        // AgsvXemTruoc.lay is given the key and a builder that renders frames from the current and
        // previous sources; the resulting bitmaps are turned into ImageBitmap for Compose.
        khung = AgsvXemTruoc.lay(k) {
            AgsvChonLuoiLogic.khungXemTruoc(loai, a, id, tr, m, chu)
        }.map { it.asImageBitmap() }
    }
    // Cycle through the preview frames while there is more than one.
    LaunchedEffect(khung.size) {
        while (khung.size > 1) {
            // At 120 ms per frame, 5 frames take 600 ms per loop and the index goes 0,1,2,3,4,0.
            // The loop restarts whenever the frame count changes and does not run for 0 or 1
            // frame.
            delay(120L)
            i = (i + 1) % khung.size
        }
    }
    // Styles and animations always use 16:9. Others follow the source's width/height with a floor
    // of 0.4, and use 16:9 while a is null. Example: 200 x 112 gives about 1.79, and 100 x 400
    // (0.25) is raised to 0.4. The height floor of 1 prevents division by zero.
    val tiLe = if (loai == LoaiLuoi.kieu || loai == LoaiLuoi.anim) {
        16f / 9f
    } else {
        maxOf(0.4f, (a?.width ?: 16).toFloat() / maxOf(1, a?.height ?: 9))
    }
    Column(
        modifier = Modifier
            .clickable(onClick = onChon)
            .testTag("chon-luoi-" + id.ifEmpty { "none" }),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(tiLe)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x1FEBEBF5))
                .border(
                    if (chonRoi) 3.dp else 1.dp,
                    if (chonRoi) LTim else Color(0x40EBEBF5),
                    RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (khung.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = LSec,
                    strokeWidth = 2.dp,
                )
            } else {
                // The index is clamped because it may still hold a value from a longer earlier
                // frame list.
                Image(
                    khung[i.coerceIn(0, khung.size - 1)],
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Chosen cells get a thicker purple border and a white disc with a purple check in the
            // top-right corner.
            if (chonRoi) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = LTim)
                }
            }
        }
        Text(
            ten,
            color = Color.White,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

// Màu nền bottom sheet, HOÀN TOÀN ĐỤC (không trong suốt)
private val SHEET_CONTAINER_COLOR = Color(0xFF1C1C1E)

// --- Bottom sheet chọn font: thẻ preview Ag + lọc Tiếng Việt/Nhóm + tìm ---
@Composable
fun SheetChonFont(m: AgsvSuaCloud, ds: List<AgsvDanhMuc.Muc>, hien: String, chu: JSONObject?,
                  onDong: () -> Unit, chon: (String) -> Unit) {
    val ctx = LocalContext.current
    var tim by remember { mutableStateOf("") }
    var soVi by remember { mutableStateOf(true) }       // mặc định: tab Tiếng Việt
    var nhom by remember { mutableStateOf<Int?>(null) } // mặc định: Tất cả nhóm
    var rev by remember { mutableIntStateOf(0) }        // tăng khi danh sách font đổi → tính lại danh sách

    // Tải danh sách font Google một lần khi mở sheet, xong thì tăng rev → recompose.
    LaunchedEffect(Unit) { AgsvGoogleFonts.lamMoi(ctx); rev++ }
    // Mỗi 300ms xem rev của AgsvFontTai và AgsvGoogleFonts; khi tổng đổi thì tăng rev → danh sách font tính lại.
    LaunchedEffect(Unit) {
        // cuoi starts at -1, so the first poll bumps rev unless the sum happens to be -1. The loop
        // ends only when the effect leaves composition, which cancels the delay.
        var cuoi = -1
        while (true) {
            delay(300)
            val t = AgsvFontTai.rev + AgsvGoogleFonts.rev
            if (t != cuoi) { cuoi = t; rev++ }
        }
    }

    // The sample sentence is the shortened text of field "t"; when it is missing or shortens to
    // empty, a fixed Vietnamese sentence is used. org.json's optString gives "" for a missing key,
    // so a missing "mau" also becomes white.
    val mauMau = AgsvChonLuoiLogic.rutGon(chu?.optString("t") ?: "")
    val cau = mauMau.ifEmpty { "Xin chào AGS Việt Nam 123" }
    val mauHex = chu?.optString("mau")?.ifEmpty { "#ffffff" } ?: "#ffffff"
    val mc = AgsvMau.color(mauHex)
    // Màu chữ tối (độ sáng cảm nhận < 0.3)
    val toi = (android.graphics.Color.red(mc) * 0.299 + android.graphics.Color.green(mc) * 0.587 +
            android.graphics.Color.blue(mc) * 0.114) / 255 < 0.3

    // The full list joins the bundled font names, the Google list and the catalogue ds. It is
    // rebuilt only when rev or ds changes, while filtering by tab, group, search and current font
    // runs on every composition.
    val tat = remember(rev, ds) { AgsvChonFontLogic.tatCa(AgsvChuAnim.du.fonts.keys.toList(), AgsvGoogleFonts.ds, ds) }
    val dsH = AgsvChonFontLogic.loc(tat, soVi, nhom, tim, hien)

    val state = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDong, modifier = Modifier.testTag("chon-font-sheet"), sheetState = state,
        containerColor = SHEET_CONTAINER_COLOR, dragHandle = null) {
        // Fixed 540 dp height; the font grid takes whatever height the header, chips and search
        // bar leave.
        Column(Modifier.fillMaxWidth().height(540.dp).padding(horizontal = 16.dp)) {
            // Header: tiêu đề + nút X (góc phải trên)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Chọn phông", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).padding(start = 4.dp))
                IconButton(onClick = onDong, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, "Đóng", tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }
            Spacer(Modifier.height(10.dp))

            // Hàng chip VIỆT | NHÓM — ngăn cách bằng vách (1.dp nền trầm).
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1E2433))
                .height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
                // The left half turns the Vietnamese tab on, and tapping the right half turns it
                // off; the right half also hosts the group dropdown. The chosen group is kept when
                // switching tabs.
                Text("VIỆT", color = if (soVi) XvidJetsColors.consume else Color(0xFF94A3B8),
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f).clickable { soVi = true }.padding(vertical = 12.dp), textAlign = TextAlign.Center)
                Box(Modifier.width(1.dp).fillMaxHeight().background(Color(0xFF3A4252)))
                Box(Modifier.weight(1f).clickable { soVi = false }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    NhomChonDrop(nhom, soVi = soVi, mau = XvidJetsColors.consume, mo = Color(0xFF94A3B8)) { nhom = it }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Thanh tìm — capsule tối viền mảnh
            BasicTextField(tim, { tim = it }, singleLine = true, cursorBrush = SolidColor(Color.White),
                textStyle = TextStyle(color = Color.White, fontSize = 11.sp),
                modifier = Modifier.fillMaxWidth().height(42.dp)
                    .border(1.dp, Color(0xFF333A4A), RoundedCornerShape(50))
                    .background(Color(0xFF141A28), RoundedCornerShape(50)).padding(horizontal = 14.dp),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Search, null, tint = Color(0xFF64748B), modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(6.dp))
                        if (tim.isEmpty()) Text("Tìm font", color = Color(0xFF5A6172), fontSize = 11.sp)
                        inner()
                    }
                })
            Spacer(Modifier.height(10.dp))

            // Lưới thẻ font (3 cột), cuộn được
            LazyVerticalGrid(columns = GridCells.Fixed(3), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                // Font ids are the grid keys, so the merged list must not contain the same id
                // twice.
                itemsIndexed(dsH, key = { _, d -> d.id }) { _, d ->
                    val dyn = AgsvGoogleFonts.fontDongKhoa(LocalContext.current, d.fa, d.id)   // font Google tải động (có thể null)
                    val dangDung = hien == d.id
                    // A cloud font first stores the text colour, its cloud code and the current
                    // font on m and calls dongUngDungFont, then chon(d.id). Other fonts go
                    // straight to chon. This click does not call onDong itself.
                    Column(Modifier.height(98.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF161A24).copy(alpha = 0.55f))
                            .border(if (dangDung) 2.dp else 1.dp,
                                if (dangDung) XvidJetsColors.consume else Color(0xFF303848), RoundedCornerShape(10.dp))
                                // Font Cloud: lưu tạm maCloud vào m trước khi chọn.
                            .clickable { if (d.maCloud.isNotEmpty()) { m.mauTamChu = mc; m.fontCloudTam = d.maCloud; m.suaPathTam = hien; m.dongUngDungFont() }; chon(d.id) }
                            .padding(top = 12.dp)) {
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Each card previews its own path at 56 dp in the text colour, with
                            // the dark-colour flag passed along.
                            XvidAgPreview(m, d.hienPath(), dyn?.typeface, toi, 56.dp, mc)
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3140)))
                        Text(d.hien, color = Color(0xFFE2E8F0), fontSize = 10.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 6.dp))
                    }
                }
            }
        }
    }
}

/**
 * Body of the font-picking bottom sheet: search box, the Vietnamese-only switch,
 * the font-group chips and the font list.
 */
@Composable
private fun SheetChonFontNoiDung(
    onDong: () -> Unit,
    dsH: List<AgsvChonFontLogic.Muc>, m: AgsvSuaCloud, cau: String,
    mc: Int, toi: Boolean, hien: String,
    chon: (String) -> Unit,
    timState: MutableState<String>, soViState: MutableState<Boolean>,
    nhomState: MutableState<Int?>, revState: MutableIntState,
) {
    // These delegate to state objects owned by the caller, so writes here change the caller's
    // search, tab and group state.
    var tim by timState
    var soVi by soViState
    var nhom by nhomState
    // rev is only read; passing it to each chip lets chips redraw when the font lists change.
    val rev by revState
    NavToi()
    DauSheet("Chọn font", xong = "Xong", onXong = onDong)
    Column(Modifier.fillMaxWidth().background(Color(0xFF1C1C1E)).navigationBarsPadding()) {
        OTim("Tìm font", tim, "chon-font-tim", { tim = it })
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Có tiếng Việt", color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.size(8.dp))
            Switch(soVi, { soVi = it }, Modifier.testTag("chon-font-vi"),
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF30D158),
                                               uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0x52787880),
                                               uncheckedBorderColor = Color.Transparent))
            Spacer(Modifier.weight(1f))
            Text("${dsH.size} font", color = LSec, fontSize = 12.sp)
        }
        // Hàng nhóm font (Tất cả + các nhóm).
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Group chips are "Tất cả" with a null index, followed by each group name with its
            // position. For example, names ["Serif","Sans"] give (Tất cả,null), (Serif,0),
            // (Sans,1). A null index makes the test tag "chon-font-nhom-tatca".
            val nhoms = listOf<Pair<String, Int?>>("Tất cả" to null) +
                AgsvGoogleFonts.tenNhom.mapIndexed { i, t -> t to i }
            for ((tenN, idxN) in nhoms) {
                val isN = nhom == idxN
                Text(tenN, Modifier.clip(RoundedCornerShape(50))
                    .background(if (isN) LTim.copy(alpha = .85f) else Color(0x26EBEBF5))
                    .clickable { nhom = idxN }
                    .padding(horizontal = 10.dp, vertical = 5.dp)
                    .testTag("chon-font-nhom-${idxN ?: "tatca"}"), color = Color.White, fontSize = 13.sp)
            }
        }
        // The list has a fixed 560 dp height and scrolls inside the sheet; rows are keyed by font
        // id.
        LazyColumn(Modifier.fillMaxWidth().height(560.dp)) {
            items(dsH, key = { it.id }) { fnt ->
                Row(Modifier.padding(horizontal = 2.dp).padding(bottom = 7.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(AgsvColors.N3, RoundedCornerShape(10.dp))
                        .clickable { chon(fnt.id) }.padding(10.dp).testTag("chon-font-row-${fnt.id}"),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(fnt.ten, color = Color.White, fontSize = 13.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // Each row renders a sample chip in font fnt.id with the sample sentence. The
                    // second text line is empty and reuses the main colour, and the description
                    // and arrow settings come from m with default colour hex values.
                    LocChipFont(
                        tenF = fnt.id, bold = false, italic = false, cau = cau, mc = mc, cau2 = "", mc2 = mc,
                        hien2 = OverlayNhanVoi.CanhBen, o2 = OverlayNhanVoi.OffsetBu(1), dong2 = mc,
                        ext = fnt.ext, cy = 26.dp, co = 192.dp, chuHoa = false, toi = toi, rev = rev,
                        aRaw = m.cwMoTa, hexMoTa = CH_MO_TA_DEFAULT,
                        muiTen = m.cwMuiTen, hexMuiTen = CH_MUI_TEN_DEFAULT)
                }
            }
        }
    }
}

@Composable
private fun DongFont(
    m: AgsvSuaCloud, d: AgsvChonFontLogic.Muc, cau: String, mau: Color, nen: Color,
    dangDung: Boolean, rev: Int, onChon: () -> Unit,
) {
    // Fonts already in the bundled set, and the empty id, count as available without any download.
    val goiSan = AgsvChuAnim.du.fonts.containsKey(d.id) || d.id.isEmpty()
    val tt = AgsvFontTai.trang(d.id)
    // When a row leaves composition or its id changes, AgsvFontTai.huy is called with the id that
    // row was created for.
    DisposableEffect(d.id) { onDispose { AgsvFontTai.huy(d.id) } }
    // font chưa có sẵn: đợi 250ms rồi mới bắt đầu tải
    LaunchedEffect(d.id) { if (!goiSan) { delay(250); AgsvFontTai.batDau(d.id, uuTien = false) } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onChon)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("chon-font-${d.id}"),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(d.ten, color = LSec, fontSize = 12.sp)
            when {
                goiSan || tt == AgsvFontTai.TT.XONG -> {
                    // The typeface is looked up again when the status changes, so a font that just
                    // finished downloading replaces the earlier result.
                    val tf = remember(d.id, tt) { m.engine.typeface(d.id) }
                    Text(cau, color = mau, fontSize = 22.sp, fontFamily = FontFamily(tf), maxLines = 2,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(nen)
                            .padding(horizontal = 8.dp, vertical = 4.dp))
                    // một chip không vẽ nổi tiếng Việt = font thiếu chữ này, không lỗi tải
                    val dayDu = remember(d.id, tt) { AgsvFontTai.coDauViet(tf) }
                    if (!dayDu) Text("thiếu dấu tiếng Việt", color = LSec, fontSize = 11.sp)
                }
                // On failure, the sample is drawn bold in the faint grey. "Thử lại" restarts the
                // download with buocThu = true and uuTien = false.
                tt == AgsvFontTai.TT.LOI -> {
                    Text(cau, color = LTer, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top) {
                        Text("không tải được", color = LSec, fontSize = 11.sp)
                        Text("Thử lại", color = LXanh, fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                AgsvFontTai.batDau(d.id, buocThu = true, uuTien = false)
                            }.testTag("chon-font-thu-lai-${d.id}"))
                    }
                }
                else -> Box(Modifier.height(28.dp), contentAlignment = Alignment.CenterStart) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = LSec, strokeWidth = 2.dp)
                }
            }
        }
        // The font in use is marked with a purple check at the end of its row.
        if (dangDung) Icon(Icons.Filled.Check, null, tint = LTim)
    }
}
