package com.selvalio.ags.ui.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private val Sec = Color(0xFF8E8E93)

private val Fill = Color(0xFF1C1C1E)

@Composable
private fun InputField(
    f: FormField,
    value: String,
    onChange: (String) -> Unit,
    onExpand: () -> Unit,
    onCommit: () -> Unit,
) {
    // The context is read during composition because the click lambda cannot read LocalContext.
    val ctx = LocalContext.current
    when (f.type) {
        "textarea" -> Row(verticalAlignment = Alignment.Top) {
            FormTextField(value, onChange, "", multiline = true, autoGrow = true, modifier = Modifier.weight(1f))
            ExpandButton(onExpand)
        }
        "password" -> FormTextField(value, onChange, "", password = true)
        // Ngày/giờ: chạm để mở DatePicker/TimePicker, lưu dạng yyyy-MM-dd | HH:mm.
        "date", "time" -> {
            val isDate = f.type == "date"
            val fmt = if (isDate) "yyyy-MM-dd" else "HH:mm"
            // Locale.US keeps ASCII digits, so parse and format match the stored format on any
            // device locale.
            val sdf = SimpleDateFormat(fmt, Locale.US)
            val shown = if (value.isEmpty()) (if (isDate) "Chọn ngày" else "Chọn giờ") else value
            Text(
                shown,
                color = if (value.isEmpty()) Sec else Color.White,
                fontSize = 16.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Fill)
                    .clickable {
                        val cal = Calendar.getInstance()
                        // A bad or empty value makes parse throw or return null; runCatching
                        // swallows this, so the picker opens at the current date or time.
                        runCatching { sdf.parse(value)?.let { cal.time = it } }
                        if (isDate) {
                            DatePickerDialog(ctx, { _, y, m, d ->
                                val c = Calendar.getInstance().apply { set(y, m, d) }
                                // The value is set before onCommit, so the commit sees the new
                                // value.
                                onChange(sdf.format(c.time)); onCommit()
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                        } else {
                            // 24-hour picker. %02d pads both parts, so 9 and 5 become "09:05".
                            TimePickerDialog(ctx, { _, h, mi ->
                                onChange(String.format(Locale.US, "%02d:%02d", h, mi)); onCommit()
                            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Loại trường → kiểu bàn phím tương ứng.
            val kb = when (f.type) { "number" -> KeyboardType.Decimal; "tel" -> KeyboardType.Phone; "email" -> KeyboardType.Email; "url" -> KeyboardType.Uri; else -> KeyboardType.Text }
            FormTextField(value, onChange, "", keyboard = kb, modifier = Modifier.weight(1f))
            ExpandButton(onExpand)
        }
    }
}

/** Báo mép dưới của phần tử (tọa độ cửa sổ) mỗi khi bố cục thay đổi. */
private fun Modifier.androidx_measureBottom(onBottom: (Float) -> Unit): Modifier =
    onGloballyPositioned { onBottom(it.boundsInWindow().bottom) }
