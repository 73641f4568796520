/*
 * Stores per-device prompt settings in a private SharedPreferences file and provides a Compose row
 * for changing the prompt font size. fontSp and set read and write the size, and both clamp it to
 * 14..34. loadScope and saveScope store the history scope by its enum name. PromptFontSettingsRow
 * reads the size once, then every slider move rounds, saves and previews the new value.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Per-device prompt prefs (display size + history scope; namespace ags.native.*). */
object PromptPrefs {
    private const val PREFS = "ags.native"
    private const val KEY_SCOPE = "ags.native.historyScope"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Prompt font size (sp, clamped 14..34); falls back to the old key
     *  while the new one is not set yet. */
    fun fontSp(ctx: Context): Float {
        // The new key wins as soon as it exists. set writes only the new key, so the old key is
        // read until the first save. Out-of-range values are clamped, so 40 reads as 34.
        val p = prefs(ctx)
        val key = if (p.contains("ags.native.promptFontSize")) "ags.native.promptFontSize"
                  else "ags.prompt.fontSize" // old key
        return p.getFloat(key, PROMPT_FONT_SP).coerceIn(14f, 34f)
    }

    fun set(ctx: Context, v: Float) {
        prefs(ctx).edit().putFloat("ags.native.promptFontSize", v.coerceIn(14f, 34f)).apply()
    }

    /** Restore the device's own scope (ags.native.historyScope); Project falls
    back to Chat when there is no project. */
    fun loadScope(ctx: Context, hasProject: Boolean): HistScope {
        // A missing key, or a name that matches no HistScope entry, falls back to Chat.
        val name = prefs(ctx).getString(KEY_SCOPE, null)
        val saved = HistScope.entries.firstOrNull { it.name == name } ?: HistScope.Chat
        return if (saved == HistScope.Project && !hasProject) HistScope.Chat else saved
    }

    fun saveScope(ctx: Context, scope: HistScope) {
        prefs(ctx).edit().putString(KEY_SCOPE, scope.name).apply()
    }
}

@Composable
internal fun PromptFontSettingsRow() {
    val ctx = LocalContext.current
    // Read once when first composed; later changes come only through set.
    var sp by remember { mutableStateOf(PromptPrefs.fontSp(ctx)) }
    // The callback is remembered per ctx so the Slider keeps the same lambda across
    // recompositions. For example, 18.3 becomes round(36.6)/2 = 18.5.
    val set = remember(ctx) {
        { v: Float ->
            // Làm tròn tới bước 0.5 rồi giữ trong khoảng 14..34.
            sp = (Math.round(v * 2f) / 2f).coerceIn(14f, 34f)
            // Every slider move writes to preferences, not only the final position.
            PromptPrefs.set(ctx, sp)
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cỡ chữ ô prompt", modifier = Modifier.weight(1f))
            Text("%.1f pt".format(sp), color = Color.White.copy(alpha = .6f), fontFamily = FontFamily.Monospace)
        }
        // The value range matches the clamp, so rounding to 0.5 is the only change set makes to
        // slider input.
        Slider(
            value = sp, onValueChange = set,
            valueRange = 14f..34f
        )
        // Xem trước — chữ y như ô prompt sẽ hiện.
        Text(
            "Nhập prompt…", modifier = Modifier.fillMaxWidth()
                .background(Color.Black, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White, fontSize = sp.sp
        )
    }
}
