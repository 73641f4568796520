/*
 * Keeps one app-wide flag saying whether the user agreed to share data with AI, and shows the
 * dialog that asks for it. AIConsent reads and writes a boolean in the "ags.native" preferences
 * file, the same file AppPrefs.p opens. AIConsentDialog writes true through AIConsent.set only
 * from its agree button, then hands control back through onAgree or onDecline. Callers are
 * expected to check consented() before showing the dialog; nothing here stops it from appearing
 * when consent is already stored.
 */
package com.selvalio.ags.ui.personal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.ui.theme.AgsColors

/** AI-provider data-sharing consent: a single global `SharedPreferences` flag. */
object AIConsent {
  const val PRIVACY_URL = "https://privacy.example/privacy-policy/"

  /**
   * Uses the same file name as AppPrefs.p, so the consent flag sits next to the other native
   * settings and is cleared along with them.
   */
  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)

  /**
   * Defaults to false, so a fresh install or cleared app data counts as not consented until
   * set(ctx, true) runs.
   */
  fun consented(ctx: Context): Boolean = prefs(ctx).getBoolean("ags.aiShare.consent", false)
  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so a
   * consented() call made right after this returns the new value.
   */
  fun set(ctx: Context, v: Boolean) =
    prefs(ctx).edit().putBoolean("ags.aiShare.consent", v).apply()
}

/** Asks before user data goes to AI; cannot be dismissed by back press or an outside tap. */
@Composable
fun AIConsentDialog(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    // The same context is used both to save consent and to launch the privacy-policy viewer.
    val ctx = LocalContext.current
    // onDismissRequest does nothing, so together with these properties only the two buttons close
    // the dialog. Agreeing saves consent before onAgree runs, so the callback already sees consented()
    // return true. Declining saves nothing, so the dialog appears again next time.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("AGS cần gửi nội dung bạn cung cấp đến mô hình AI do bạn cấu hình", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("App xin phép trước khi gửi dữ liệu của bạn cho AI",
                    color = secondary, fontSize = 13.sp)

                // Each row pairs a small icon with a bold heading and body text; the rows are
                // spaced 8dp inside a column spaced 12dp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null content description leaves the icon out of accessibility output, so
                    // screen readers read only the text beside it.
                    Icon(Icons.Default.Description, null, modifier = Modifier.size(18.dp))
                    Column {
                        Text("Dữ liệu gửi đi:", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("Câu bạn gõ hoặc nói, tệp và ảnh bạn đính kèm, lời chép từ bản ghi âm.", fontSize = 14.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.Dns, null, modifier = Modifier.size(18.dp))
                    Column {
                        Text("Gửi tới:", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("Máy tính AGS của chính bạn — agent AI do bạn cài xử lý ở đó. Tuỳ agent, chữ có thể qua dịch vụ AI bên thứ ba như Anthropic (Claude), OpenAI, Google (Gemini), Cursor…", fontSize = 14.sp)
                    }
                }

                // Tapping the row opens the policy page in whatever app handles ACTION_VIEW for
                // that URL, and the dialog stays open underneath.
                Row(
                    modifier = Modifier.clickable {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy/")))
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Default.PanTool, null, tint = AgsColors.blue, modifier = Modifier.size(16.dp))
                    Text("Chi tiết trong Chính sách bảo mật",
                        color = AgsColors.blue, fontSize = 14.sp)
                }

                // The closing question sits at 17sp, larger than the 13–14sp text above it, so it
                // stands out just above the two buttons.
                Text(
                    "Bạn có đồng ý cho AGS gửi các dữ liệu này không?",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                AIConsent.set(ctx, true)
                onAgree()
            }) { Text("Đồng ý", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDecline) { Text("Để sau") } },
    )
}
