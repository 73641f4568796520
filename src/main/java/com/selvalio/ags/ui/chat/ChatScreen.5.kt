package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.chat.ComposerDraft
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.personal.ConsentGate

// Full-screen prompt composer: a header row with a collapse button, the title and a
// send button, followed by the prompt editor field.
@Composable
private fun ChatPromptBar(
  draft: ComposerDraft, promptFont: Float, mockMode: Boolean, target: ConvTarget,
  consentGate: ConsentGate, st: State<ConvStream.State>, stream: ConvStream,
  askOn: androidx.compose.runtime.MutableState<Boolean>, askUI: androidx.compose.runtime.MutableState<Boolean>,
  haptic: HapticFeedback, focusMgr: FocusManager, ctx: Context, useGominal: Boolean,
  sosRecorder: SosRecorder, sosDev: String, sosConv: String,
  composing: MutableState<Boolean>, input: MutableState<String>, uploading: MutableState<Boolean>,
  chips: SnapshotStateList<String>, termHost: MutableState<Boolean>, toast: MutableState<String?>,
  composerFocused: MutableState<Boolean>, followBottom: MutableState<Boolean>,
  gotmuxView: MutableState<Boolean>, gominalView: MutableState<Boolean>,
) {
  // Remembered so the same requester survives recomposition and stays tied to the editor it is
  // passed to.
  val composeFocus = remember { FocusRequester() }
  // Focus the editor once the prompt bar is composed.
  LaunchedEffect(Unit) {
    // LaunchedEffect(Unit) runs once each time the bar enters composition, not on every
    // recomposition.
    composeFocus.requestFocus()
  }
  // Background comes before the inset paddings, so the dark fill also covers the status bar,
  // keyboard and navigation bar areas. imePadding keeps the editor above the keyboard.
  Column(
    modifier = Modifier.fillMaxSize().background(Color(0xFF0F1217)).statusBarsPadding().imePadding().navigationBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // 52dp height leaves room around the 44dp touch targets.
    Row(
      modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // Collapse: an icon-only control matching send's size.
      Box(
        modifier = Modifier.size(44.dp).clickable {
          // Collapse instead of closing the composer.
          composing.value = false
        },
        contentAlignment = Alignment.Center,
      ) {
        PromptSvg("prompt-collapse.svg", 20.dp, Color.White, "Thu về ô nhỏ")
      }
      // The weighted title takes whatever width the two 44dp buttons leave. Because both sides are
      // equal, centred text sits in the middle of the row.
      Text("Soạn prompt", modifier = Modifier.weight(1f), color = Color.White,
        fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
      // Send: one tap closes the composer and sends the typed text.
      val sendOk = input.value.isNotBlank() && !uploading.value && (mockMode || st.value == ConvStream.State.Live)
      // Clickable only when enabled, so a blocked send is a no-op.
      val gate = consentGate
      // sendOk needs non-blank input, no upload in progress, and either mock mode or a Live
      // stream. Any other stream state blocks sending outside mock mode.
      Box(
        modifier = Modifier.size(44.dp)
          .clickable(enabled = sendOk) {
            // Collapse before doSend runs, so the full-screen composer closes on every accepted
            // tap whatever doSend then does with the input.
            composing.value = false
            doSend(draft, target, mockMode, stream, haptic, focusMgr, ctx,
              useGominal, sosRecorder, sosDev, sosConv, chips, input, uploading,
              gate, termHost, toast, st, askOn, askUI, composerFocused, followBottom, gotmuxView, gominalView)
          },
        contentAlignment = Alignment.Center,
      ) {
        // Keep the disabled state visibly secondary so the icon never disappears
        // into the toolbar.
        PromptSvg("prompt-send.svg", 18.dp, if (sendOk) Color(0xFF34C759) else Color.White.copy(alpha = 0.35f), "Gửi")
      }
    }
    // The editor fills the remaining height.
    FullComposerEditorField(
      input.value, { input.value = it }, promptFont, composeFocus,
      modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
    )
  }
}
