/*
 * Renders the sign-in screen from the session's busy flag and error text, which are collected as
 * Compose state so every change recomposes the layout. While busy, the button is disabled, shows a
 * small spinner and swaps its label. Tapping it hands the current context to session.signIn as an
 * Activity, or null when the context is not one. The logo pulses on an endless transition, and a
 * non-empty error message appears in orange below the button.
 */
package com.selvalio.ags.ui.login

import android.app.Activity
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.theme.AgsColors

/** Màn đăng nhập, dùng logo agent-bemam-mini.png. */
@Composable
fun LoginScreen(session: AGSSession) {
    val busy by session.busy.collectAsState()
    val err by session.errorText.collectAsState()
    // Read during composition but used only inside the click handler, where the safe cast turns
    // any non-Activity context into null instead of throwing.
    val ctx = LocalContext.current

    // Logo phóng to thu nhỏ nhẹ, lặp lại liên tục.
    val pulse = rememberInfiniteTransition(label = "sprout")
    // Each tween runs 1800 ms and Reverse plays it back, so one grow-and-shrink cycle takes 3600
    // ms.
    val scale by pulse.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(1800, easing = EaseInOut), RepeatMode.Reverse),
        label = "scale",
    )

    Column(
        // Tràn màn hình, nội dung canh giữa; padding dưới đẩy nội dung lên một chút.
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp).padding(bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Scale is applied after size, so layout keeps a 110dp slot while the drawing ranges from
        // 105.6dp at 0.96 to 114.4dp at 1.04 without shifting the views below; the null
        // description leaves the decorative logo out of accessibility.
        AsyncImage(
            model = "file:///android_asset/icons/agent-bemam-mini.png",
            contentDescription = null,
            modifier = Modifier.size(110.dp).scale(scale),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(22.dp))
        Text("AGS - Trăng Đen AgentSEE", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text(
            "Biến AI thành nhân sự THẬT", modifier = Modifier.padding(top = 6.dp),
            color = AgsColors.secondaryLabel, fontSize = 15.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))

        // Disabling while busy keeps a second tap from calling signIn again before the first
        // attempt finishes.
        Button(
            onClick = { session.signIn(ctx as? Activity) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AgsColors.green, contentColor = Color.White),
        ) {
            if (busy) {
                // The end padding sits inside the 20dp size, so the gap to the label comes out of
                // the spinner's own box.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp).padding(end = 10.dp),
                    color = Color.White, strokeWidth = 2.dp,
                )
            }
            Text(if (busy) "Đang đăng nhập…" else "Đăng nhập", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

        // Both null and an empty string hide the message entirely.
        err?.takeIf { it.isNotEmpty() }?.let {
            Text(it, modifier = Modifier.padding(top = 22.dp), color = AgsColors.orange, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
