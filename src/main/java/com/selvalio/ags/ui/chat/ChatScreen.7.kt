package com.selvalio.ags.ui.chat

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.gotmux.GotmuxFlags
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.ui.personal.ConsentGate
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.CoroutineScope

// Wires the gotmux grid view's callbacks and, in debug demo mode, loads a canned scene into it.
private fun BoxScope.bindGotmuxView(
    debugGotmuxDemo: Boolean,
    ctx: Context,
    gotmuxViewState: MutableState<GotmuxGridView?>,
    scope: CoroutineScope,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    showViewer: MutableState<Boolean>,
    mockMode: Boolean,
    stream: ConvStream,
    consentGate: ConsentGate,
    focusMgr: FocusManager,
    composerFocused: MutableState<Boolean>,
    histRequesting: MutableState<Boolean>,
    histFromPending: MutableState<Int>,
    lastSnapHist: MutableState<Int>,
    debugD12Shot: String?,
    gotData: MutableState<Boolean>,
    v: GotmuxGridView,
) {
    gotmuxViewState.value = v
    v.onOpenUrl = { url -> openUrl(this, ctx, url) }
    v.onOpenPath = { path, line ->
        openPath(scope, ctx, session, target, conversation, showViewer, path, line)
    }
    // Only the byte count is logged, never the typed content.
    v.onTypedBytes = { bytes ->
        AgsLog.d("gotmux typed " + bytes.size + "B")
        if (!mockMode) {
            // Keys go out directly only when needConsent returns false. When it returns true,
            // sending is left to the block handed to it.
            val blocked = needConsent(
                consentGate,
                "Ch\u01b0a g\u00f5 th\u1eb3ng: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
            ) {
                stream.sendKeys(bytes)
            }
            if (!blocked) {
                stream.sendKeys(bytes)
            }
        }
    }
    v.onRequestFocus = onRequestFocus@{
        // Same consent pattern as typing. A true result ends the callback here, and focusing is
        // left to the block passed in.
        if (needConsent(
                consentGate,
                "Ch\u01b0a m\u1edf b\u00e0n ph\u00edm: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
            ) {
                focusComposerAndTerminal(focusMgr, v, composerFocused)
            }
        ) {
            return@onRequestFocus
        }
        // Composer focus is dropped before the terminal asks for focus, so both never hold it at
        // once.
        composerFocused.value = false
        focusMgr.clearFocus()
        v.requestTerminalFocus()
    }
    v.onRequestHistory = { from, n, abs ->
        if (!mockMode) {
            stream.requestHistory(from, n, abs)
        }
    }
    v.onHistoryNearTop = {
        historyNearTop(v, mockMode, stream, histRequesting, histFromPending, lastSnapHist)
    }
    // The tag marks a view already loaded, so the demo loads once per view instance.
    if (debugGotmuxDemo && v.tag != "gotmux-demo") {
        v.tag = "gotmux-demo"
        // Mode 0 is a private prefs file. Without a stored value the font falls back to 13sp.
        val prefsFont = ctx.getSharedPreferences("ags.native", 0).getFloat("ags.native.phoneFontSize", 13.0f)
        v.holdFont = true
        v.fontSp = prefsFont
        val sceneExtra = (ctx as? Activity)?.intent
            ?.getStringExtra("ags.debug.gotmuxDemoScene")
            ?.lowercase()
        // The intent extra wins. When it is absent or empty, debugD12Shot "nhaychip" selects
        // "d11a_lech", and anything else leaves "" for the default scene.
        val demoScene = sceneExtra.orEmpty().ifEmpty {
            if (debugD12Shot == "nhaychip") "d11a_lech" else ""
        }
        // Each row is padded to this width. The default scene is 46 columns.
        val cols = when (demoScene) {
            "d7" -> 38
            "rong" -> 140
            "d11a_30" -> 30
            else -> 46
        }
        // This overrides the prefs font set above for this scene only.
        if (demoScene == "d11a_30") {
            v.holdFont = true
            v.fontSp = 20.5f
        }
        // Blank scenes get no padding rows and no history seed.
        val blankScene = demoScene == "blank" || demoScene == "d7" ||
            demoScene == "d11a_lech" || demoScene == "d11a_30"
        // In "rong", each "|cot%03d" label is padded to 10 characters: 14 labels × 10 = 140,
        // matching its 140 columns. In "blank", 14 empty rows plus 2 text rows give 16 rows.
        val cells: List<List<GotmuxLogic.Cell>> = when (demoScene) {
            "d11a_lech" -> listOf(
                listOf(GotmuxLogic.Cell("\u256d\u2500 Gominal l\u1ec7ch ch\u1eef (g\u00f3i d\u1ef1ng tay) \u2500\u256e", width = 37, fg = "i14")),
                listOf(GotmuxLogic.Cell("T\u00ednh n\u0103ng m\u1edbi: ghim chat, \u0111\u1ebfm", width = 29)),
                listOf(GotmuxLogic.Cell("  l\u01b0\u1ee3t), nh\u1eafc th\u00f4ng minh. \u1ede \u2699 d\u1ef1 \u00e1n c\u00f3 th\u00eam", width = 43)),
                listOf(GotmuxLogic.Cell("A\u2699BC  \u2699\u2699A  \u276f l\u1ec7nh  \u23fa ok", width = 23, fg = "i11")),
                listOf(GotmuxLogic.Cell("\u273b ch\u1eef Vi\u1ec7t d\u1ef1ng s\u1eb5n \u0111\u1ee7 d\u1ea5u", width = 26, fg = "i10")),
                listOf(GotmuxLogic.Cell("d\u00f2ng ASCII \u0111\u1ed1i ch\u1ee9ng: hello world 0123", width = 38)),
                listOf(GotmuxLogic.Cell("0123456789012345678901234567890123456789012345", width = 46, fg = "i8")),
            )
            "c4" -> listOf(
                cellsOf("C4 snapshot sheet 0.4.154", fg = "i14", attrs = 1),
                cellsOf("dong do + bg", fg = "i9", bg = "i1"),
                cellsOf("chu xanh dam wordSelect", fg = "i10", attrs = 1),
                cellsOf("vang italic underline", fg = "i11", attrs = 260),
                cellsOf("magenta faint \u00b7 multi line", fg = "i13", attrs = 2),
                cellsOf("copy plain \u00b7 long-press day", fg = "i12"),
            )
            "d7" -> listOf(
                cellsOf("\u25cf \u0110\u00e3 t\u1ea3i l\u00ean, link chia s\u1ebb:", fg = "i15"),
                cellsOf("  https://drive.google.com/file/d/1AbC"),
                cellsOf("  dEfGhIjKlMnOpQrStUvWxYz0123456/view?"),
                cellsOf("  usp=sharing"),
                cellsOf(""),
                cellsOf("Xem t\u1ec7p b\u00e1o c\u00e1o t\u1ea1i:", fg = "i14"),
                cellsOf("  /Users/demo/docs/bao-cao.md:42", fg = "i11"),
                cellsOf("Xong r\u1ed3i nh\u00e9.", fg = "i10"),
            )
            "c5a" -> listOf(
                cellsOf("C5a URL trong chu"),
                cellsOf("xem https://ags.example/c5a ok."),
                cellsOf("(detector gach chan URL)"),
            )
            "c5b" -> listOf(
                cellsOf("C5b OSC8 + detector"),
                cellsOf("OSC8 https://ags.example/c5b end", "https://ags.example/osc8-bleed"),
                cellsOf("(detector thang OSC8 bleed)"),
            )
            "rong" -> listOf(
                cellsOf(
                    (1..14).joinToString("") { k ->
                        "%-10s".format("|cot%03d".format((k - 1) * 10 + 1))
                    },
                    fg = "i14",
                ),
                cellsOf(
                    "Dang tai \u23f5 \u2193 \u273b \u2713 ti\u1ebfng Vi\u1ec7t c\u00f3 d\u1ea5u \u6f22\u5b57 x  \u2014 cu\u1ed1i d\u00f2ng \u1edf c\u1ed9t 140 \u21d2 " +
                        "=".repeat(64) + "|140",
                    fg = "i11",
                ),
                listOf(GotmuxLogic.Cell("\u0110ang t\u1ea3i \u23f5 \u2193 \u273b \u2713 \u00e9", width = 24, fg = "i10")),
                cellsOf("tr\u00e1i \u2192 ph\u1ea3i: vu\u1ed1t gi\u1eefa ch\u1ec9 cu\u1ed9n, \u1edf m\u00e9p ph\u1ea3i m\u1edbi m\u1edf b\u1ea3ng"),
            )
            "d11a_30" -> listOf(
                cellsOf("123456789012345678901234567890", fg = "i14", attrs = 1),
                cellsOf("|----10---|----20---|----30--|", fg = "i8"),
                cellsOf("S\u00e0n 30 c\u1ed9t \u00b7 A+ ph\u00f3ng ch\u1eef to", fg = "i10", attrs = 1),
                cellsOf("minColumns = 30 (build 1187)"),
                cellsOf("\u2699 \u273b \u23fa \u276f th\u1eb3ng c\u1ed9t g\u1ecdn g\u00e0ng", fg = "i11"),
                cellsOf("\u0110\u1ecdc tho\u1ea3i m\u00e1i tr\u00ean m\u00e0n d\u1ecdc!"),
            )
            "blank" -> List(14) { emptyList<GotmuxLogic.Cell>() } + listOf(
                cellsOf("VO-04 blank floor \u2014 chu o day"),
                cellsOf("keo len khong vao vung trong"),
            )
            else -> listOf(
                cellsOf("gotmux 0.4.154 only (1c4)"),
                cellsOf("xem https://ags.example/c5a ok."),
                cellsOf("OSC8 https://ags.example/c5b end", "https://ags.example/osc8-bleed"),
                cellsOf("<img onerror=x> plain text B2"),
                cellsOf("javascript:evil blocked", "javascript:alert(1)"),
                cellsOf("resize_ok \u00b7 paste\u2264256KiB \u00b7 hist n\u2264200"),
            )
        }
        // Non-blank scenes get 8 empty rows below the content.
        val padded = cells.map { GotmuxLogic.padLiveRow(it, cols) } +
            if (blankScene) {
                emptyList()
            } else {
                List(8) { GotmuxLogic.padLiveRow(emptyList(), cols) }
            }
        // Flags are loaded here because GotmuxFlags.current is read below.
        GotmuxFlags.load(v.context)
        // 120 seed rows, "hist-seed-001" through "hist-seed-120", each padded to cols.
        val histSeed = if (blankScene) {
            emptyList()
        } else {
            (1..120).map { i ->
                GotmuxLogic.padLiveRow(
                    listOf(GotmuxLogic.Cell("hist-seed-%03d".format(i), width = 14, link = "")),
                    cols,
                )
            }
        }
        // The row count comes from the padded list. For example, the default scene has 6 content
        // rows + 8 padding rows = 14 rows, with 120 rows of history.
        v.applySnapshot(
            GotmuxLogic.Snapshot(
                1L, cols, padded.size, 0, 0, false, histSeed.size,
                altScreen = false,
                mouse = false,
                rows = padded,
            ),
            true,
        )
        // Seed history is added only after the snapshot is applied.
        if (histSeed.isNotEmpty()) {
            v.prependHistory(histSeed)
        }
        // The host is told about seeded history only when the hist flag is on.
        if (GotmuxFlags.current.hist) {
            v.feedHostHist(histSeed.size, 0)
            v.beginSilentLoad()
        }
        gotData.value = true
        // This matches the seeded history count, which historyNearTop receives through
        // lastSnapHist.
        lastSnapHist.value = histSeed.size
        // The debug hub reports the demo grid size: cols by padded row count.
        DebugHub.termCols = cols
        DebugHub.termRows = padded.size
        (ctx as? Activity)?.intent?.getStringExtra("ags.debug.gotmuxOffX")?.let { offX ->
            v.post { applyGotmuxOffsetX(v, offX) }
        }
    }
}
