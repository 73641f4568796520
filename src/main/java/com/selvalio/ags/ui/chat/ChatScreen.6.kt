package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.personal.ConsentGate
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.Charsets

// Overlay content that wires the gominal terminal callbacks, keyboard focus, consent checks,
// haptics and link opening. setFollow and needConsent are declared elsewhere in ChatScreen.
@Composable
private fun BoxScope.chatScreenOverlay(
    gominalCung: Boolean,
    mockMode: Boolean,
    stream: ConvStream,
    haptic: HapticFeedback,
    ctx: Context,
    consentGate: ConsentGate,
    focusMgr: FocusManager,
    scope: CoroutineScope,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    debugD11bShot: String?,
    debugD12Shot: String?,
    useGominal: Boolean,
    followBottom: MutableState<Boolean>,
    gominalView: MutableState<GominalLongCanvasView?>,
    gotmuxView: MutableState<GotmuxGridView?>,
    termHost: MutableState<AgsTerminalHost?>,
    composerFocused: MutableState<Boolean>,
    showViewer: MutableState<Boolean>
) {
    // Reading the value here makes this composable recompose when following changes.
    val followValue = followBottom.value

    val onGominalViewChanged: (GominalLongCanvasView) -> Unit = { v ->
        gominalView.value = v
    }

    val onKhung: (String, Int) -> Unit = { the, truoc ->
        if (!mockMode) {
            stream.sendGominalKhung(the, truoc)
        }
    }

    val onBanhXe: (String, Int) -> Unit = { huong, n ->
        if (!mockMode) {
            stream.sendGominalBanhXe(huong, n)
        }
    }

    val onPage: (String) -> Unit = { huong ->
        if (!mockMode) {
            // ESC[5~ and ESC[6~ are the standard Page Up and Page Down key sequences.
            val bytes = (if (huong == "PPage") "\u001b[5~" else "\u001b[6~").toByteArray(Charsets.UTF_8)
            stream.sendKeys(bytes)
        }
    }

    val onTextHandleMove: () -> Unit = {
        if (followBottom.value) {
            // Only the first handle move while following gives haptic feedback and turns following
            // off; later moves do nothing until onFollow runs.
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            setFollow(ctx, followBottom, false)
        }
    }

    val onFollow: () -> Unit = {
        setFollow(ctx, followBottom, true)
        gotmuxView.value?.setFollowBottom(true)
        termHost.value?.setFollowBottom(true)
    }

    val onBytes: (ByteArray) -> Unit = { bytes ->
        AgsLog.d("gominal typed " + bytes.size + "B")
        if (!mockMode) {
            val first0: () -> Unit = {
                stream.sendKeys(bytes)
            }
            // needConsent returns true when typing must wait for consent; only a false result
            // sends the bytes right away.
            val blocked = needConsent(
                consentGate,
                "Ch\u01b0a g\u00f5 th\u1eb3ng: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
                first0
            )
            if (!blocked) {
                stream.sendKeys(bytes)
            }
        }
    }

    val onKeyboard: () -> Unit = {
        val focusAction: () -> Unit = {
            composerFocused.value = false
            focusMgr.clearFocus()
            gominalView.value?.requestTerminalFocus()
        }
        if (!needConsent(
                consentGate,
                "Ch\u01b0a m\u1edf b\u00e0n ph\u00edm: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
                focusAction
            )
        ) {
            focusAction()
        }
    }

    val onLinkOpen: (String) -> Unit = { url ->
        runCatching {
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which startActivity needs when ctx is not an
            // Activity. runCatching drops failures such as a URL that no app handles.
            ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(268435456))
        }
    }

    val onGomOverlay: (String, String) -> Unit = { path, s ->
        val sequence = path.substringAfterLast('/')
        val ten = if (sequence.isEmpty()) path else sequence.toString()
        AppToast.show("\u0110ang m\u1edf " + ten + "\u2026")
        scope.launch {
            gomOverlay(ten, ctx, session, target, path, conversation, s, showViewer)
        }
    }

    // debugD11bShot wins; otherwise "bottom" is used only for the badge, menu and cfg shots, and
    // null for anything else.
    val s2: String? = debugD11bShot
        ?: if (debugD12Shot in setOf("badge", "menu", "cfg")) "bottom" else null

    // When gominal is off the view keeps its size but is placed off-screen.
    val layoutModifier = Modifier.fillMaxSize().layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        layout(p.width, p.height) {
            // When gominal is off the view keeps its measured size but sits two widths to the
            // right, e.g. width 1080 is placed at x = 2160, off-screen.
            place(p, if (useGominal) 0 else p.width * 2, 0)
        }
    }

    GominalDaiView(gominalCung, followValue, onGominalViewChanged, onKhung, onBanhXe, onPage, onTextHandleMove, onFollow, onBytes, onKeyboard, onLinkOpen, onGomOverlay, s2, layoutModifier)
}
