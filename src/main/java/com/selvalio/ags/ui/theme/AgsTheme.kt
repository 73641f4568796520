package com.selvalio.ags.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.R

/**
 * Background and surfaces are pure black, while cards and variants use AgsColors.cell to stand out
 * against them.
 */
private val DarkColors = darkColorScheme(
    // primary controls / accent
    primary          = AgsColors.blue,
    onPrimary        = Color.White,
    secondary        = AgsColors.cyan,
    tertiary         = AgsColors.green,
    // surfaces
    background       = Color(0xFF000000),
    onBackground     = Color.White,
    surface          = Color(0xFF000000),
    onSurface        = Color.White,
    surfaceVariant   = AgsColors.cell,
    onSurfaceVariant = AgsColors.secondaryLabel,
    error            = AgsColors.red,
    outline          = AgsColors.separator,
    outlineVariant   = AgsColors.separator,
    // containers
    surfaceContainer     = AgsColors.cell,
    surfaceContainerHigh = AgsColors.cell,
    surfaceContainerLow  = Color(0xFF000000),
)

private val LightColors = lightColorScheme(
    primary    = Color(0xFF2E7D32),
    secondary  = Color(0xFF1565C0),
)

private val AgsTypography = Typography(
    headlineMedium = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Normal, lineHeight = 25.sp),
    headlineSmall  = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp),
    titleLarge     = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp),
    titleMedium    = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    titleSmall     = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    bodyLarge      = TextStyle(fontSize = 17.sp, lineHeight = 22.sp),
    bodyMedium     = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
    bodySmall      = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge     = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
    labelMedium    = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
    labelSmall     = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp),
)

@Composable
fun AgsTheme(content: @Composable () -> Unit) {
    // Always dark.
    MaterialTheme(colorScheme = DarkColors, typography = AgsTypography, content = content)
}

// MARK: - Reusable chrome

@Composable
fun AgsDivider(startInset: Dp = 0.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = startInset)
            .height(0.5.dp)
            .background(AgsColors.separator),
    )
}

@Composable
fun AgsGroupCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AgsColors.cell),
        content = { content() },
    )
}

// MARK: - Dialog floating-chrome handling (edge-to-edge, immersive)
//
// Makes the hosting Dialog window full-screen and edge-to-edge: black window
// background, the given navigation bar color and a transparent status bar.
// `SideEffect` runs on every recompose, so the settings are re-applied after
// any later change to the window.
//
// Defaults to black. Pass any ARGB color for sheets with distinct visual
// treatments.
@Composable
fun DarkDialogBars(color: Int = android.graphics.Color.BLACK) {
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on view and color, so a new color rebuilds the lambda and the next SideEffect applies
    // it.
    val apply = androidx.compose.runtime.remember(view, color) {
        {
            // Outside a Compose Dialog the parent is not a DialogWindowProvider, so the cast
            // yields null and nothing below runs.
            val dialog = view.parent as? androidx.compose.ui.window.DialogWindowProvider
            val w = dialog?.window
            if (w != null) {
                setFullWindow(w)
                // Applied a second time after work already queued on the view has run, so a size
                // the dialog sets after this point is overridden.
                view.post { setFullWindow(w) }
                // One global-layout listener per view (tracked via a tag)
                // re-asserts the full-screen layout whenever the window
                // size drifts away from MATCH_PARENT.
                if (view.getTag(R.id.dlg_config_listener_tag) == null) {
                    // The tag is set before the listener is added. Because apply runs on every
                    // recomposition, and again whenever view or color changes, this keeps it to
                    // one listener per view.
                    view.setTag(R.id.dlg_config_listener_tag, true)
                    view.viewTreeObserver.addOnGlobalLayoutListener {
                        val attrs = w.attributes
                        // Only re-applies when the size has drifted. setLayout updates the window
                        // attributes and can trigger another layout pass, so calling it on every
                        // pass could keep re-triggering this listener.
                        if (attrs.width != android.view.WindowManager.LayoutParams.MATCH_PARENT ||
                            attrs.height != android.view.WindowManager.LayoutParams.MATCH_PARENT) {
                            setFullWindow(w)
                        }
                    }
                }
                w.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
                // Content is no longer inset by the bars, which is why dialogStatusPadding and
                // dialogNavPadding exist.
                androidx.core.view.WindowCompat.setDecorFitsSystemWindows(w, false)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // The attributes are read, changed and assigned back, because assigning is
                    // what pushes the cutout mode to the window. The API is P or later only.
                    val lp = w.attributes
                    lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    w.attributes = lp
                }
                w.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK))
                w.navigationBarColor = color
                w.statusBarColor = android.graphics.Color.TRANSPARENT
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Q or later only. Left enforced, the system may draw a contrast scrim over
                    // the chosen navigation bar color.
                    w.isNavigationBarContrastEnforced = false
                }
                // Light navigation bar icons, for a dark bar.
                androidx.core.view.WindowCompat.getInsetsController(w, view)
                    .isAppearanceLightNavigationBars = false
            }
        }
    }
    androidx.compose.runtime.SideEffect(apply)
}

/** Set the window layout to MATCH_PARENT/MATCH_PARENT with top gravity, so the
 *  dialog fills the screen from y = 0. Applied directly, after a post and from
 *  the global-layout listener. */
private fun setFullWindow(w: android.view.Window) {
    w.setLayout(
        android.view.WindowManager.LayoutParams.MATCH_PARENT,
        android.view.WindowManager.LayoutParams.MATCH_PARENT,
    )
    w.setGravity(android.view.Gravity.TOP)
}

private fun sysBarPx(c: android.content.Context, name: String): Int {
    // getIdentifier returns 0 when no such dimen exists, so the padding falls back to zero.
    val id = c.resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) c.resources.getDimensionPixelSize(id) else 0
}

/**
 * Push the top edge of the dialog content down by the status-bar height.
 * The dialog window draws edge-to-edge (under the bars). Reads from the
 * platform `status_bar_height` dimen resource.
 */
@Composable
fun Modifier.dialogStatusPadding(): Modifier {
    val c = androidx.compose.ui.platform.LocalContext.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val px = sysBarPx(c, "status_bar_height")
    // Pixels become dp at the current density, e.g. 63 px at density 2.625 is 24 dp.
    return this.padding(top = with(density) { px.toDp() })
}

/**
 * Push the bottom edge of the dialog content up by the navigation-bar height.
 * Counterpart to [dialogStatusPadding]; reads from the platform
 * `navigation_bar_height` dimen resource.
 */
@Composable
fun Modifier.dialogNavPadding(): Modifier {
    val c = androidx.compose.ui.platform.LocalContext.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val px = sysBarPx(c, "navigation_bar_height")
    return this.padding(bottom = with(density) { px.toDp() })
}
