/*
 * Shows a bottom sheet over a dimmed scrim that lists form themes and lets the user pick one, make
 * one the default, or share one to the "chợ" listing. The themes come from the host, or from a
 * built-in JSON sample when mockMode is set. FormThemeSheet owns all screen state (muc, macDinh,
 * loading, note, shareTen, daDu5, xacNhan) and passes setter lambdas to setDefaultForm and
 * shareForm, which launch on the sheet's coroutine scope and report back only through those
 * lambdas. Network work goes through loadThemes, saveDefault and shareTheme, each run on
 * Dispatchers.IO and returning a status code paired with a body. A 409 from sharing opens a dialog
 * of existing entries; choosing one asks for confirmation, then resends the share with that
 * entry's id.
 */
package com.selvalio.ags.ui.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bảng chọn giao diện form. [onPick] nhận theme được chọn (null = Gốc);
 * [onDismiss] đóng bảng.
 */
@Composable
internal fun FormThemeSheet(
  target: ConvTarget,
  session: AGSSession,
  /** tên form đang chọn — null/rỗng = Gốc; đánh dấu ✓ trên mục tương ứng */
  current: String?,
  /** chế độ demo — không gọi mạng, dựng theme minh hoạ từ JSON mẫu */
  mockMode: Boolean = false,
  onPick: (FormTheme?) -> Unit,
  onDismiss: () -> Unit,
) {
  // ctx, target and session are captured by the row callbacks and dialogs below and passed
  // unchanged to every network helper.
  val ctx = LocalContext.current
  // The scope belongs to this composition, so reloads and the default and share requests launched
  // on it are cancelled when the sheet leaves composition.
  val scope = rememberCoroutineScope()
  // Haptic feedback fires just before onPick on both the Gốc row and theme rows, but not when
  // setting a default or sharing.
  val haptic = LocalHapticFeedback.current
  // Follows the system dark setting, not any app-level theme, so the sheet colours can differ from
  // the rest of the app.
  val dark = isSystemInDarkTheme()

  // màu theo chế độ sáng/tối của hệ thống
  val sheetBg = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
  // fg is also used at reduced alpha for the drag handle and the dividers, so it changes their
  // colour too.
  val fg = if (dark) Color.White else Color(0xFF1C1C1E)
  val subFg = Color(0xFF8E8E93)

  // danh sách giao diện + mặc định — mockMode dùng JSON mẫu
  var muc by remember { mutableStateOf<List<FormThemeMuc>>(emptyList()) }
  // An empty macDinh means the Gốc row is the default; the Gốc row tests isEmpty() and theme rows
  // compare names, so at most one row shows the badge unless a theme's name is empty.
  var macDinh by remember { mutableStateOf("") }
  // loading starts true so the spinner shows on the very first frame, before the LaunchedEffect
  // has run reload.
  var loading by remember { mutableStateOf(true) }
  var note by remember { mutableStateOf<String?>(null) }
  // Holds the name last passed to shareForm; both 409 dialogs read it to show the name and to
  // resend it with an overwrite id.
  var shareTen by remember { mutableStateOf<String?>(null) }     // tên đang chia sẻ
  // When non-null, this opens the overwrite-choice dialog. It is set from a 409 response and
  // cleared by Huỷ, by dismissing, or by confirming an overwrite.
  var daDu5 by remember { mutableStateOf<List<FormThemeHienCo>?>(null) }  // 409 đủ 5
  // When non-null, this opens the confirmation dialog for the listed entry the user tapped.
  var xacNhan by remember { mutableStateOf<FormThemeHienCo?>(null) }     // chọn slot để ghi đè

  // nạp danh sách + mặc định
  fun reload() {
    // Each run clears note and sets loading before branching, so an old error message does not
    // stay on screen beside a fresh spinner.
    scope.launch {
      loading = true
      note = null
      if (mockMode) {
        // The sample has three parseable themes and one entry with only a "loi" field and no
        // "theme", which exercises the dimmed, unclickable row path; the top-level mac_dinh marks
        // the first entry as default.
        val s = """{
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
        // The sample goes through the same parse calls as the live path, so demo mode renders
        // through identical code.
        muc = FormThemeToken.parseList(s)
        macDinh = FormThemeToken.parseMacDinh(s)
        loading = false
        // return@launch leaves only this coroutine, skipping the network request; loading has
        // already been cleared on the line above.
        return@launch
      }
      // The blocking request runs on the IO dispatcher, and its Pair is destructured into an HTTP
      // status and a response body.
      val (code, body) = withContext(Dispatchers.IO) { loadThemes(ctx, target, session) }
      // Only a 200 parses the body. Any other code, for example 404, keeps the previous muc and
      // macDinh and shows the note instead.
      if (code == 200) {
        muc = FormThemeToken.parseList(body)
        macDinh = FormThemeToken.parseMacDinh(body)
      } else {
        note = "Máy tính chưa hỗ trợ giao diện form (cần cập nhật AGS)."
      }
      // loading is cleared on both outcomes, so the spinner cannot stay visible after a failed
      // load.
      loading = false
    }
  }

  // Keyed on Unit, so reload runs once when the sheet enters composition and not on each
  // recomposition; nothing else calls reload.
  LaunchedEffect(Unit) { reload() }

  // Bảng chọn giao diện nằm ở đáy — scrim tối phía sau, bấm scrim để đóng.
  // Bên trong: mục "Gốc" rồi các giao diện trong muc.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.52f))
      .clickable(onClick = onDismiss),
    contentAlignment = Alignment.BottomCenter,
  ) {
    // The empty clickable with no indication swallows taps inside the sheet; without it they would
    // reach the scrim's onDismiss and close the sheet.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
        .background(sheetBg)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        // né thanh nút đáy máy
        .navigationBarsPadding()
        .testTag("bảng chọn giao diện form"),
    ) {
      // dấu gạch kéo + thanh tiêu đề
      Box(
        modifier = Modifier
          .align(Alignment.CenterHorizontally)
          .padding(top = 10.dp, bottom = 4.dp)
          .size(width = 36.dp, height = 4.dp)
          .clip(RoundedCornerShape(2.dp))
          .background(fg.copy(alpha = 0.25f)),
      )
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Spacer(Modifier.size(48.dp)) // cân bên trái để tiêu đề nằm giữa
        Text(
          "Giao diện",
          modifier = Modifier.weight(1f),
          color = fg,
          fontSize = 17.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
        )
        // Xong calls the same onDismiss as the scrim. Picking a theme only calls onPick, so
        // closing after a pick is left to the caller.
        Text(
          "Xong",
          modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 8.dp, vertical = 6.dp),
          color = AgsColors.blue,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
      // Hairline divider between the header and the scrolling list.
      Box(Modifier.fillMaxWidth().height(0.5.dp).background(fg.copy(alpha = 0.12f)))

      // nội dung cuộn, cao tối đa 460dp
      LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
      ) {
        // The Gốc row comes first with no theme, so its swatch uses fixed colours. It is selected
        // when current is null or empty and has no share entry because onShare is null.
        item(key = "__goc__") {
          // mục Gốc: chọn → bỏ theme; menu → đặt mặc định (tên rỗng)
          ThemeOptionRow(
            ten = "",
            moTa = "Giao diện mặc định của AGS",
            theme = null,
            loi = null,
            cho = false,
            mau = false,
            isDefault = macDinh.isEmpty(),
            selected = current.isNullOrEmpty(),
            fg = fg,
            subFg = subFg,
            onPick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onPick(null) },
            onSetDefault = { setDefaultForm(scope, mockMode, { macDinh = it }, { note = it }, ctx, target, session, "") },
            onShare = null,
          )
          // The divider sits inside the Gốc item, so it scrolls with that row rather than staying
          // fixed.
          Box(Modifier.fillMaxWidth().height(0.5.dp).background(fg.copy(alpha = 0.10f)))
        }

        // Rows are keyed by ten, and LazyColumn requires keys to be unique, so two parsed entries
        // with the same name cannot coexist. Error rows pass a null theme but cannot be clicked.
        items(muc, key = { it.ten }) { m ->
          ThemeOptionRow(
            ten = m.ten,
            moTa = m.moTa,
            theme = m.theme,
            loi = m.loi,
            cho = m.cho,
            mau = m.mau,
            isDefault = macDinh == m.ten,
            selected = current == m.ten,
            fg = fg,
            subFg = subFg,
            onPick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onPick(m.theme) },
            onSetDefault = { setDefaultForm(scope, mockMode, { macDinh = it }, { note = it }, ctx, target, session, m.ten) },
            onShare = { shareForm(scope, { shareTen = it }, ctx, target, session, { note = it }, { daDu5 = it }, m.ten, null) },
          )
        }

        // The spinner is added after the rows, so during a reload the earlier rows stay visible
        // with the spinner beneath them.
        if (loading) {
          item(key = "__loading__") {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
              CircularProgressIndicator()
            }
          }
        }
        // The delegated state is copied to a local so the null check smart-casts inside the item
        // lambda.
        val n = note
        if (n != null) {
          item(key = "__note__") {
            Text(n, modifier = Modifier.padding(14.dp), color = subFg, fontSize = 13.sp)
          }
        }
      }
      Spacer(Modifier.height(12.dp))
    } // end Column sheet
  } // end scrim Box

  // chợ đã đủ 5 (409) → chọn giao diện để ghi đè
  daDu5?.let { ds ->
    val tenChia = shareTen
    // The only confirm button is Huỷ. Tapping a listed entry sets xacNhan, and this dialog stays
    // open until it is cancelled or an overwrite is confirmed.
    AlertDialog(
      onDismissRequest = { daDu5 = null },
      confirmButton = { TextButton(onClick = { daDu5 = null }) { Text("Huỷ") } },
      title = { Text("Chợ đã đủ 5 giao diện") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // If shareTen is null, the quoted name shows as empty.
          Text(
            "Đã đủ 5 giao diện trên chợ. Chọn một cái để thay bằng «${tenChia ?: ""}»:",
            fontSize = 13.sp,
          )
          for (co in ds) {
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { xacNhan = co }
                .padding(horizontal = 8.dp, vertical = 10.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(co.ten, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
              // status is shown as received in the 409 response, with no mapping.
              Text(co.status, color = subFg, fontSize = 12.sp)
            }
          }
        }
      },
    )
  }
  // Confirming clears both dialogs and then resends with co.id; if that resend also gets a 409,
  // daDu5 is set again and the list reappears. Nothing is sent when shareTen is null.
  xacNhan?.let { co ->
    AlertDialog(
      onDismissRequest = { xacNhan = null },
      confirmButton = {
        TextButton(onClick = {
          val t = shareTen
          xacNhan = null
          daDu5 = null
          if (t != null) shareForm(scope, { shareTen = it }, ctx, target, session, { note = it }, { daDu5 = it }, t, co.id)
        }) { Text("Ghi đè") }
      },
      dismissButton = { TextButton(onClick = { xacNhan = null }) { Text("Huỷ") } },
      title = { Text("Thay thế giao diện?") },
      text = { Text("Ghi đè sẽ xoá «${co.ten}» khỏi chợ.") },
    )
  }
}

/**
 * Một dòng tuỳ chọn: ô mẫu 32 · tên + badge · ✓ khi đang chọn · menu ⋯
 * (đặt mặc định / chia sẻ). Dòng lỗi mờ 0.45 và không bấm được. [theme] = null
 * là mục Gốc; [onShare] = null thì ẩn mục chia sẻ.
 */
@Composable
private fun ThemeOptionRow(
  ten: String,
  moTa: String,
  theme: FormTheme?,
  loi: String?,
  cho: Boolean,
  mau: Boolean,
  isDefault: Boolean,
  selected: Boolean,
  fg: Color,
  subFg: Color,
  onPick: () -> Unit,
  onSetDefault: () -> Unit,
  onShare: (() -> Unit)?,
) {
  // A non-null loi dims the row, disables its click and hides the ⋯ menu.
  val hong = loi != null
  // Menu state lives per row; because rows are keyed, it follows the theme name when the list
  // changes.
  var menu by remember { mutableStateOf(false) }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 56.dp)
      .alpha(if (hong) 0.45f else 1f)
      // mục lỗi không bấm được
      .clickable(enabled = !hong, onClick = onPick)
      .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // ô mẫu tròn 32: nền + chấm màu nhãn
    Box(
      modifier = Modifier
        .size(32.dp)
        .clip(CircleShape)
        .border(1.dp, subFg.copy(alpha = 0.4f), CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      // For a theme, the first Canvas fills the circle with the nen brush and a 14dp dot is drawn
      // over it with the nhan brush. Each brush gets its own canvas size, so a gradient spans just
      // that area.
      if (theme != null) {
        Canvas(Modifier.fillMaxSize()) { drawRect(theme.nen.brush(size)) }
        Canvas(Modifier.size(14.dp).clip(CircleShape)) { drawRect(theme.nhan.brush(size)) }
      } else {
        Box(Modifier.fillMaxSize().background(Color(0xFF2C2C2E)))
        Box(Modifier.size(14.dp).clip(CircleShape).background(AgsColors.blue))
      }
    }
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
      // Badges follow the name in a fixed order: default, then chợ, then mẫu.
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
          if (ten.isEmpty()) "Gốc" else ten,
          color = fg,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        if (isDefault) ThemeBadgeTag("mặc định")
        if (cho) ThemeBadgeTag("chợ")
        if (mau) ThemeBadgeTag("mẫu")
      }
      // The error text takes the place of the description; an empty moTa shows no second line.
      if (loi != null) {
        Text("(lỗi: $loi)", color = AgsColors.orange, fontSize = 12.sp)
      } else if (moTa.isNotEmpty()) {
        Text(moTa, color = subFg, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
      }
    }
    // The check mark reflects the caller's selected flag only; this row does not track selection
    // itself.
    if (selected) {
      Icon(
        Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AgsColors.blue,
      )
    }
    // Error rows get no menu, so they cannot be set as default or shared from here.
    if (!hong) {
      // The wrapping Box is the anchor for the DropdownMenu next to the ⋯ button.
      Box(contentAlignment = Alignment.TopStart) {
        Box(
          modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable { menu = true },
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            Icons.Default.MoreHoriz,
            contentDescription = "Thêm cho " + (if (ten.isEmpty()) "Gốc" else ten),
            modifier = Modifier.size(20.dp),
            tint = subFg,
          )
        }
        // Each item closes the menu before running its callback, so the menu is gone while the
        // request runs.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
          DropdownMenuItem(
            text = { Text("Đặt mặc định") },
            onClick = { menu = false; onSetDefault() },
          )
          if (onShare != null) {
            DropdownMenuItem(
              text = { Text("Chia sẻ lên chợ") },
              onClick = { menu = false; onShare() },
            )
          }
        }
      }
    }
  }
}

/** Nhãn nhỏ (mặc định/chợ/mẫu) — chữ xanh trên nền xanh mờ */
@Composable
private fun ThemeBadgeTag(label: String) {
  // RoundedCornerShape(50) is a percentage, which gives pill-shaped ends at any label width.
  Text(
    text = label,
    modifier = Modifier
      .clip(RoundedCornerShape(50))
      .background(AgsColors.blue.copy(alpha = 0.16f))
      .padding(horizontal = 6.dp, vertical = 2.dp),
    color = AgsColors.blue,
    fontSize = 10.sp,
    fontWeight = FontWeight.SemiBold,
  )
}

// đặt giao diện mặc định; ghi kết quả qua setMacDinh / setNote
private fun setDefaultForm(
  scope: kotlinx.coroutines.CoroutineScope,
  mockMode: Boolean,
  setMacDinh: (String) -> Unit,
  setNote: (String) -> Unit,
  ctx: android.content.Context,
  target: ConvTarget,
  session: AGSSession,
  ten: String,
) {
  // In mock mode the default changes locally with the same note text as a successful request, and
  // nothing is sent.
  scope.launch {
    if (mockMode) {
      setMacDinh(ten)
      setNote(if (ten.isEmpty()) "Mặc định: Gốc." else "Đã đặt «$ten» làm mặc định.")
      return@launch
    }
    // The body is a single field, for example {"ten":"giay-kem"}; the Gốc row sends {"ten":""}.
    val body = org.json.JSONObject().put("ten", ten).toString()
    // .first keeps only the status code; the response body is ignored.
    val code = withContext(Dispatchers.IO) { saveDefault(ctx, target, session, body) }.first
    // setMacDinh runs only on 200, so after a failure such as 500 the badge stays where it was and
    // only the failure note appears.
    setNote(
      when (code) {
        200 -> {
          setMacDinh(ten)
          if (ten.isEmpty()) "Mặc định: Gốc." else "Đã đặt «$ten» làm mặc định."
        }
        else -> "Không đặt được mặc định."
      },
    )
  }
}

// chia sẻ lên chợ: 200 → note; 409 → danh sách đủ 5 để chọn ghi đè; khác → note
private fun shareForm(
  scope: kotlinx.coroutines.CoroutineScope,
  setShareTen: (String?) -> Unit,
  ctx: android.content.Context,
  target: ConvTarget,
  session: AGSSession,
  setNote: (String?) -> Unit,
  setDaDu5: (List<FormThemeHienCo>?) -> Unit,
  ten: String,
  ghiDeId: Int?,
) {
  // The name is recorded before launching, so the 409 dialogs can read it even though the request
  // finishes later.
  setShareTen(ten)
  scope.launch {
    // ghi_de_id is added only when an overwrite target is given. A first share sends {"ten":"x"};
    // the confirmed resend sends {"ten":"x","ghi_de_id":7} for an entry with id 7.
    val body = org.json.JSONObject().put("ten", ten).apply {
      if (ghiDeId != null) put("ghi_de_id", ghiDeId)
    }.toString()
    val (code, resp) = withContext(Dispatchers.IO) { shareTheme(ctx, target, session, body) }
    // 200 only posts a note. On 409, a null result from parseDaDu5 falls back to a note showing
    // the code, so an unparseable conflict body still gives feedback.
    when (code) {
      200 -> setNote("Đã gửi «$ten» lên chợ — chờ duyệt.")
      409 -> {
        val ds = FormThemeToken.parseDaDu5(resp)
        if (ds != null) setDaDu5(ds) else setNote("Không share được (mã 409).")
      }
      else -> setNote("Không share được (mã $code).")
    }
  }
}

// Mạng theme trên host (prefix `api/form/theme/`): danh mục, đặt mặc định, chia sẻ lên chợ.
private fun loadThemes(ctx: android.content.Context, target: ConvTarget, session: AGSSession): Pair<Int, String> =
  FormThemeNet.call(ctx, target, session, "GET", "api/form/theme/ds")

/**
 * POST to api/form/theme/mac-dinh with the JSON body built in setDefaultForm.
 */
private fun saveDefault(ctx: android.content.Context, target: ConvTarget, session: AGSSession, body: String): Pair<Int, String> =
  FormThemeNet.call(ctx, target, session, "POST", "api/form/theme/mac-dinh", body)

/**
 * POST to api/form/theme/cho with the JSON body built in shareForm, which may include ghi_de_id.
 */
private fun shareTheme(ctx: android.content.Context, target: ConvTarget, session: AGSSession, body: String): Pair<Int, String> =
  FormThemeNet.call(ctx, target, session, "POST", "api/form/theme/cho", body)
