package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nội dung sheet "Đổi tên" trượt lên. Gắn FocusRequester + LaunchedEffect để
 * request focus vào BasicTextField ngay khi composable attach.
 * Nút Huỷ đóng sheet, nút Lưu (hoặc Done trên bàn phím) lưu tên.
 */
@Composable
private fun ColumnScope.sheetDoiTenContent(pt: PhanTuUI, canh: Int, fr: FocusRequester, cu: String, m: AgsvSuaCloud, ten: androidx.compose.runtime.MutableState<String>) {
        NavToi()
        // The height is fixed at 190dp and is applied before navigationBarsPadding, so the
        // navigation bar inset reduces the space left for content.
        Column(
            Modifier.fillMaxWidth().height(190.dp).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A non-null pt.sel means an element is being renamed; otherwise the scene is. canh is
            // zero-based, so canh 0 shows "cảnh 1".
            Text(
                if (pt.sel != null) "Đổi tên phần tử" else "Đổi tên cảnh ${canh + 1}",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            // Field tự vẽ: hộp nền + viền, hiện gợi ý khi tên còn trống.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF2C2C2E))
                    .border(0.5.dp, Color(0x5454545C), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Drawn before the BasicTextField inside the same Box, so the field sits on top.
                // The hint disappears as soon as the first character is typed.
                if (ten.value.isEmpty()) Text("tên (chữ/số/_)", color = PTer, fontSize = 17.sp)
                BasicTextField(
                    value = ten.value,
                    onValueChange = { ten.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(fr).testTag("xvid-ten-field"),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(
                        // Không viết hoa tự động, tắt autoCorrect.
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        sheetDoiTenLuu(cu, m, pt, canh, ten)
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(PXanh)
                )
            }
            // Hai nút cạnh nhau: "Huỷ" trái, "Lưu" phải.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Only clears pt.doiTen and saves nothing. The caller owns ten, so the typed text
                // stays in that state.
                Text(
                    "Huỷ",
                    color = PXanh, fontSize = 15.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(Color(0x3D787880))
                        .clickable { pt.doiTen = false }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("xvid-ten-huy")
                )
                // The Row uses Arrangement.Start, so this weighted spacer is what pushes "Lưu" to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // Calls the same sheetDoiTenLuu as the keyboard's Done action, so both paths save
                // the same way.
                Text(
                    "Lưu",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(PXanh)
                        .clickable { sheetDoiTenLuu(cu, m, pt, canh, ten) }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("xvid-ten-luu")
                )
            }
        }
        // Tự request focus khi composable attach; key Unit nên chỉ chạy 1 lần.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Runs only after the composition is applied, so the focusRequester modifier on the
            // field is already attached; calling requestFocus during composition would fail
            // because the requester is not yet bound.
            fr.requestFocus()
        }
    }

private val PTer = Color(0x4DEBEBF5)
val PXanh = Color(0xFF0A84FF)
