/*
 * Shows a full-screen expiry lock: a dimmed scrim that fades in and swallows taps, with a centred
 * card that explains the expiry and offers ways forward. The card can open a guidance page in a
 * browser, ask the caller to open the account screen through onOpenAccount, or sign out through
 * the session. When health features are on, a further button sets local state that composes
 * WellnessSheet on top, and that sheet's onDismiss clears the state again.
 */
package com.selvalio.ags.ui.expiry

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.wellness.healthOn
import com.selvalio.ags.ui.wellness.WellnessSheet

/**
 * Expiry-lock overlay. Covers the whole UI and swallows taps so it can't be
 * dismissed — the user must renew or sign out.
 */
@Composable
fun ExpiryOverlay(
    session: AGSSession,
    onOpenAccount: () -> Unit,   // → account screen for renewal
) {
    val ctx = LocalContext.current
    // Without keys, remember calls healthOn once, when the overlay enters composition. A later
    // change to that setting will not show or hide the wellness button until the overlay leaves
    // composition and is composed again.
    val wellnessOn = remember { ctx.healthOn() }
    // Only the wellness button sets this flag, and only the sheet's onDismiss clears it. Plain
    // remember keeps it across recomposition but not across a configuration change, so a rotation
    // closes the sheet.
    var showWellness by remember { mutableStateOf(false) }

    // Entrance fade-in
    val alpha = remember { Animatable(0f) }
    // Keyed on Unit, this runs once per entry into composition, so recomposition does not restart
    // it. It takes alpha from 0 to 1 over 280 ms, and the Box applies that alpha to the scrim and
    // the card together.
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(280)) }

    // Passing an explicit source with indication = null lets the scrim take clicks without drawing
    // a ripple or press highlight.
    val interaction = remember { MutableInteractionSource() }

    // The empty onClick consumes taps that land on the scrim, so they never reach the UI
    // underneath. The card's buttons and link handle their own clicks first. Because alpha comes
    // before background, the scrim's 0.72 black is faded too, so its visible opacity rises from 0
    // to 0.72.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(alpha.value)
            .background(Color.Black.copy(alpha = 0.72f))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp padding comes before the background, so it acts as an outer margin. widthIn
        // then caps the width, and fillMaxWidth takes whatever is left. On a 400dp screen the card
        // is 352dp wide; on a 1000dp screen it stops at 360dp. The 28dp padding after the
        // background is the inner spacing. The semantics description gives screen readers one
        // label for the whole card.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .background(Color(0xFF1F2129), RoundedCornerShape(18.dp))
                .padding(28.dp)
                .semantics { contentDescription = "Tài khoản AGS đã hết hạn sử dụng" },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Icon
            Icon(
                imageVector = Icons.Outlined.EventBusy,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = AgsColors.orange,
            )

            // Title
            Text(
                text = "Hết hạn sử dụng",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )

            // Days caption — only when the session provides one.
            session.daysCaption?.let { caption ->
                Text(
                    text = caption,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = AgsColors.orange,
                    style = TextStyle(
                        fontFeatureSettings = "tnum"   // tabular digits
                    ),
                )
            }

            // Expiry message
            Text(
                text = "Tài khoản AGS của bạn đã hết hạn sử dụng. " +
                       "Vui lòng gia hạn để tiếp tục.",
                fontSize = 15.sp,
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )

            // Free-extension hint — point them at the community activities
            // so they can earn more days.
            Text(
                text = "AGS chưa thu phí — anh chị tăng thêm ngày miễn phí qua " +
                       "các hoạt động cộng đồng (chia sẻ trong nhóm Zalo, sự kiện khoe thành tích…).",
                fontSize = 14.sp,
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )

            // Tap-to-open link to the public guidance page.
            Text(
                text = "👉 Xem cách tăng thêm ngày dùng AGS",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF64D2FF),
                textDecoration = TextDecoration.Underline,
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable {
                    // runCatching swallows anything startActivity throws, such as having no app
                    // that can handle the view intent. A failed tap then does nothing at all
                    // instead of crashing the overlay.
                    runCatching {
                        // NEW_TASK lets the launch succeed even when the composition's context is
                        // not an Activity.
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://vendor.example/tang-ngay"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
            )

            // The buttons are stacked full width, 10dp apart. The extra 8dp top padding adds to
            // the card's 18dp spacing, leaving a 26dp gap above the first button.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Wellness shortcut — only when health features are on
                if (wellnessOn) {
                    // This button only flips showWellness. The sheet itself is composed after the
                    // Box, at the end of this function.
                    Button(
                        onClick = { showWellness = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("nút sức khoẻ đua top ở màn hết hạn / hết ngày"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF30D158),
                            contentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(vertical = 12.dp),
                    ) {
                        Text(text = "🏃‍♂️ Sức khoẻ đua top", fontWeight = FontWeight.Bold)
                    }
                }

                // Primary CTA — open the account screen for renewal
                Button(
                    onClick = onOpenAccount,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 0.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AgsColors.blue,
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(vertical = 12.dp),
                ) {
                    // The overlay never dismisses itself here. It only calls onOpenAccount, and
                    // the caller decides what happens next.
                    Text(text = "Gia hạn ngay", fontWeight = FontWeight.Bold)
                }

                // Secondary — sign out
                Button(
                    onClick = { session.signOut() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.15f),
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(vertical = 12.dp),
                ) {
                    // signOut is called directly on the session. Nothing in this composable hides
                    // the overlay afterwards.
                    Text(text = "Đăng xuất")
                }
            }
        }
    }

    // The sheet is emitted after the Box, as a sibling in the caller's layout rather than inside
    // the card. It stays composed for as long as the flag is true.
    if (showWellness) {
        // Resetting the flag on dismiss removes the sheet, so the wellness button can open it
        // again.
        WellnessSheet(session = session, onDismiss = { showWellness = false })
    }
}
