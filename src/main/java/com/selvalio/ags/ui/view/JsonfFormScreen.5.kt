package com.selvalio.ags.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors

private val Sec = Color(0xFF8E8E93)
private val Fill = Color(0xFF1C1C1E)

// FieldCard draws one form field: its label, the Agent suggestion row and its answer
// controls (switch, gallery, choices, code or text input).
@Composable
private fun FieldCard(
    f: FormField, index: Int, system: Boolean, session: AGSSession, target: ConvTarget,
    formPath: String,
    text: MutableMap<String, String>, picked: Map<String, Set<String>>,
    otherText: MutableMap<String, String>, flags: MutableMap<String, Boolean>,
    undo: Map<String, UndoState>, playingCard: String,
    onPlaying: (String) -> Unit, onToggle: (String) -> Unit,
    onTouched: () -> Unit, onDraft: (Boolean) -> Unit,
    onApply: () -> Unit, onRevert: () -> Unit, onExpand: (String) -> Unit,
) {
	val haptic = LocalHapticFeedback.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("CÂU $index", color = Sec, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(labelOf(f), color = Color.White, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)

        // Agent suggestion row: OK applies the suggestion, "Hoàn tác" reverts an applied one.
        if (!system && (f.suggestions.isNotEmpty() || (f.isGallery() && f.gallery.any { it.suggest }))) {
            // For gallery fields the suggestion list is built from the labels of items marked
            // suggest, and f.suggestions is ignored.
            val list = if (f.isGallery()) f.gallery.filter { it.suggest }.map { it.label }
                       else f.suggestions
            // The button is keyed by field name. Any undo entry for this field turns it into "Hoàn
            // tác", which calls onRevert instead of onApply.
            val canUndo = f.name in undo
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(if (canUndo) "Hoàn tác" else "OK",
                    modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .border(1.dp, AgsColors.blue, androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .clickable { if (canUndo) onRevert() else onApply() }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = AgsColors.blue, fontSize = 13.sp)
                // Only choice fields quote the suggestion text; other types show just "Agent gợi
                // ý".
                Text("Agent gợi ý" + if (f.isChoice())
                        " \"%s\"".format(JsonfLogic.suggestShown(list)) else "",
                    color = Sec, fontSize = 13.sp, maxLines = 2)
            }
        }

        when {
            f.isFlag() -> Row(verticalAlignment = Alignment.CenterVertically) {
                // A flag with no stored value shows as off. Every toggle marks the form as a
                // draft.
                Switch(checked = flags[f.name] ?: false,
                    onCheckedChange = { flags[f.name] = it
                        onDraft(true)
                        haptic.performHapticFeedback(HapticFeedbackType.ToggleOn) })
            }

            // A field with nothing picked yet is passed an empty set rather than null.
            f.isGallery() -> GalleryView(f, picked[f.name] ?: emptySet(), session, target, formPath, playingCard, onPlaying, onToggle)

            f.isChoice() -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // "__khac__" is a sentinel option key stored in the same picked set as real
                // labels; it is offered only outside system forms and shown as "Khác…". A real
                // option labelled "__khac__" would collide with it.
                val ks = f.options.map { it.label } + (if (system) emptyList() else listOf("__khac__"))
                ks.forEach { k ->
                    val sel = picked[f.name]?.contains(k) == true
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                            .background(if (sel) AgsColors.blue.copy(alpha = 0.16f) else Fill)
                            .clickable { onToggle(k) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only type "checkbox" draws square icons. Every other choice type draws
                        // radio icons, even though the picked set can hold several keys.
                        Icon(when {
                            f.type == "checkbox" && sel -> Icons.Filled.CheckBox
                            f.type == "checkbox"        -> Icons.Filled.CheckBoxOutlineBlank
                            sel                          -> Icons.Filled.RadioButtonChecked
                            else                         -> Icons.Filled.RadioButtonUnchecked
                        }, null, Modifier.size(22.dp), tint = if (sel) AgsColors.blue else Sec)
                        Text(if (k == "__khac__") "Khác…" else k, color = Sec, fontSize = 15.sp)
                    }
                    // The free-text row exists only while the sentinel is selected. Its text lives
                    // in otherText, so it is kept when the option is deselected and shows again on
                    // reselect.
                    if (k == "__khac__" && sel) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            FormTextField(
                                otherText[f.name] ?: "",
                                { otherText[f.name] = it; onTouched(); onDraft(true) },
                                "Ghi câu trả lời khác…", true, true, modifier = Modifier.weight(1f)
                            )
                            ExpandButton { onExpand(f.name) }
                        }
                    }
                }
            }

            // The system "ma" field gets its own input. Every edit passes through JsonfLogic.code5
            // before it is stored, and unlike the other inputs it reports neither touched nor
            // draft.
            system && f.name == "ma" -> {
                val v = text["ma"] ?: ""
                BasicTextField(value = v, onValueChange = { text["ma"] = JsonfLogic.code5(it) },
                    modifier = Modifier
                        // bringWhenFocused: lùi ô nhập lên khi focus.
                        .bringWhenFocused()
                        .fillMaxWidth()
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .background(Fill).padding(12.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 24.sp, fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { inner ->
                        if (text["ma"].isNullOrEmpty()) {
                            // The placeholder is drawn before inner(), so the typed text sits on
                            // top of it; it shows only while text["ma"] is null or empty.
                            Text("5 số", color = Sec, fontSize = 24.sp)
                        }
                        inner()
                    })
            }

            else -> InputField(f, text[f.name] ?: "", { v ->
                text[f.name] = v
                onTouched()
                // An emptied text block is not reported as a draft.
                onDraft(!f.isTextBlock() || v.isNotEmpty())
            }, { onExpand(f.name) }, { onDraft(true) })
        }
    }
}
