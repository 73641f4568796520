/*
 * Shows a bottom sheet that creates either a project or a conversation, picked by the
 * CreateRequest variant, and hands the created item to the caller. CreateSheetDialog keeps the
 * form state in remembered state: the name, the agent list, the selection, a busy flag and the
 * error text. AgentChip reads and writes the selection only through lambdas passed down to it. The
 * keyboard Done action and the create button both call submit. submit runs the create call on
 * Dispatchers.IO in the sheet's coroutine scope, then calls the created callback followed by
 * onDismiss, or shows the error in the sheet if the call fails.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.AgentOption
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bottom sheet that creates a project or a conversation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CreateSheetDialog(
    request: CreateRequest,
    onDismiss: () -> Unit,
    onProjectCreated: (AGSProject) -> Unit,
    onConvCreated: (AGSProject, AGSConversation) -> Unit,
) {
    // The request variant is read once per composition and decides the title, texts, sheet height,
    // whether agents are shown and which rule canSubmit uses.
    val isProject = request is CreateRequest.Project
    var name by remember { mutableStateOf("") }
    var agents by remember { mutableStateOf<List<AgentOption>>(emptyList()) }
    // Conversation sheets start in the loading state, so the spinner shows on the first frame
    // before the effect below runs. Project sheets never load agents.
    var loadingAgents by remember { mutableStateOf(!isProject) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val tap = rememberTapHaptic()
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Load agents for the conversation variant when the sheet opens.
    LaunchedEffect(request) {
        // The effect is keyed on request, so a new request reruns the load and resets the
        // selection. A project request leaves all agent state untouched.
        if (request is CreateRequest.Conv) {
            loadingAgents = true
            // The mock branch fills a fixed list without any I/O, so the sheet can be shown
            // without a client.
            if (request.mock) {
                agents = listOf(
                    AgentOption("claude", "Claude Code", true, true),
                    AgentOption("codex", "Codex", false, false),
                    AgentOption("bemam-mini", "Bé Mầm Mini", true, true),
                    AgentOption("grok", "Grok", false, true),
                )
            } else {
                // A failed fetch shows its error and leaves the agent list empty. The selection then
                // stays null and the create button stays disabled.
                runCatching { agents = withContext(Dispatchers.IO) { createSheetDialogFetchAgents(request) } }
                    .onFailure { msg = it.message ?: it.toString() }
            }
            // loadingAgents is cleared after both branches, including after a failed fetch, so the
            // grid (possibly empty) replaces the spinner.
            loadingAgents = false
            // The first agent with usable set is preselected, and agents that are not usable are
            // skipped. If no agent is usable, or the list is empty, selectedId stays null and
            // canSubmit stays false.
            selectedId = agents.firstOrNull { it.usable }?.id
        }
    }

    // Focus the name field when the sheet opens.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // For a project, whitespace does not count, so a name of three spaces trims to empty and gives
    // false. A conversation only needs a selected agent, because an empty name is allowed there.
    // Either way, a running submit blocks a new one.
    val canSubmit = !busy && (
        if (isProject) name.trim().isNotEmpty()
        else selectedId != null
    )

    // The conversation sheet skips the half-expanded state and opens fully. The project sheet may
    // rest half-open and has a fixed 300dp body.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = !isProject),
        containerColor = HomeColors.shellBg,
        dragHandle = null,
    ) {
        // Colour the sheet's own system bars to match the sheet.
        DarkDialogBars(HomeColors.shellBg.toArgb())
        // The pointerInput key is Unit, so the tap handler is never restarted on recomposition. It
        // keeps the focusManager and keyboard captured on first composition.
        Column(
            Modifier
                .pointerInput(Unit) { createSheetDialogTapDismiss(focusManager, keyboard) }
                .then(if (isProject) Modifier.height(300.dp) else Modifier)
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isProject) "Dự án mới" else "Cuộc chat mới",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
                // The close button uses the same onDismiss as swiping or tapping outside the
                // sheet.
                IconButton(onClick = onDismiss) {
                    Text("✕", color = Color.White.copy(alpha = 0.7f))
                }
            }

            // Name field with an inline placeholder.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color.White.copy(alpha = 0.07f))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits behind the text field in the same Box and is drawn only
                // while the name is empty. It disappears with the first typed character.
                if (name.isEmpty()) {
                    Text(
                        if (isProject) "Tên dự án" else "Tên cuộc chat",
                        color = Color.White.copy(alpha = 0.30f),
                        fontSize = 17.sp,
                    )
                }
                // The Done action calls submit with the same arguments as the button. Because
                // submit checks canSubmit itself, pressing Done on an invalid form does nothing.
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    cursorBrush = SolidColor(Color.White),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        submit(canSubmit, scope, request, nameState = { name }, selectedIdState = { selectedId },
                            busySet = { busy = it }, msgSet = { msg = it }, onProjectCreated, onDismiss, onConvCreated)
                    }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                )
            }

            // Both hint texts describe how the name is turned into a folder or a default title
            // elsewhere. This sheet itself only trims the name.
            Text(
                text = if (isProject)
                    "Máy tự tạo thư mục theo tên (bỏ dấu, kèm mã số). " +
                    "Trùng tên vẫn được — mỗi dự án một mã riêng."
                else
                    "Để trống thì máy tự đặt tên theo mã cuộc chat.",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 12.sp,
            )

            if (!isProject) {
                Text("Agent", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The loading row and the grid take turns, so the grid is never composed while the
                // fetch is running.
                if (loadingAgents) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = Color.White.copy(alpha = 0.6f), strokeWidth = 2.dp)
                        Text("Đang hỏi máy có agent nào…", color = Color.White.copy(alpha = 0.45f), fontSize = 13.sp)
                    }
                } else {
                    // Adaptive(96.dp) fits as many columns as the width allows at 96dp each plus
                    // the 10dp spacing. For example, 328dp of width gives (328+10)/(96+10) = 3
                    // columns. Past 420dp of height the grid scrolls on its own.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(96.dp),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(agents) { agent ->
                            AgentChip(agent, tap, selectedIdState = { selectedId }, selectSet = { selectedId = it })
                        }
                    }
                }
            }

            // Errors from the agent fetch and from submit share this single line. submit clears it
            // when a new attempt starts.
            msg?.let { Text(it, color = AgsColors.red, fontSize = 13.sp) }

            // Create button with a gradient fill and the spinner inline.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .alpha(if (canSubmit) 1f else 0.45f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(HomeColors.lightGreen, Color(0.18f, 0.72f, 0.35f)),
                        ),
                    )
                    .clickable(enabled = canSubmit) {
                        // The clickable is already disabled when canSubmit is false. submit checks
                        // the flag again, so the rule stays in one place.
                        submit(canSubmit, scope, request, nameState = { name }, selectedIdState = { selectedId },
                            busySet = { busy = it }, msgSet = { msg = it }, onProjectCreated, onDismiss, onConvCreated)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A white highlight fading downward is drawn over the top 11dp of the gradient
                // fill.
                Box(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().height(11.dp).background(
                        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.5f), Color.Transparent)),
                    ),
                )
                // A dark band fading in is drawn over the bottom 9dp. It comes before the Row, so
                // the label is drawn above both overlays.
                Box(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(9.dp).background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.28f))),
                    ),
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The spinner appears beside the label for as long as busy is set, and the
                    // button stays dimmed while it shows.
                    if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = Color.Black, strokeWidth = 2.dp)
                    Text(
                        text = if (isProject) "Tạo dự án" else "Tạo cuộc chat",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * The state is passed as lambdas, so the name and selection are read when the coroutine runs, not
 * when the click was composed.
 */
private fun submit(
    canSubmit: Boolean,
    scope: CoroutineScope,
    request: CreateRequest,
    nameState: () -> String,
    selectedIdState: () -> String?,
    busySet: (Boolean) -> Unit,
    msgSet: (String?) -> Unit,
    onProjectCreated: (AGSProject) -> Unit,
    onDismiss: () -> Unit,
    onConvCreated: (AGSProject, AGSConversation) -> Unit,
) {
    // canSubmit is the value from the composition that built the caller, so a click made while it
    // was false is ignored.
    if (!canSubmit) return
    scope.launch {
        // The busy flag is set and the old error is cleared before any I/O, so the button dims and
        // the spinner shows at once.
        busySet(true); msgSet(null)
        try {
            when (request) {
                is CreateRequest.Project -> {
                    // The project call runs on Dispatchers.IO. The callbacks after it run back in
                    // the scope's context.
                    val p = withContext(Dispatchers.IO) { createSheetProject(request, nameState) }
                    onProjectCreated(p)
                    // onDismiss comes after the created callback, so the caller receives the new
                    // project before the sheet closes.
                    onDismiss()
                }
                is CreateRequest.Conv -> {
                    // If no agent is selected, the coroutine ends without a call. The finally
                    // block still clears busy.
                    val agentId = selectedIdState() ?: return@launch
                    // createConversation casts request to Conv. That is only valid here, inside
                    // the Conv branch. It trims the name, so whitespace alone becomes an empty
                    // name.
                    val c = withContext(Dispatchers.IO) { createConversation(request, agentId, nameState()) }
                    onConvCreated(request.project, c)
                    onDismiss()
                }
            }
        } catch (e: Exception) {
            // On failure the sheet stays open with the exception's message, and the user can
            // retry.
            msgSet(e.message)
        } finally {
            // busy is cleared on success, on failure and on the early return alike, so the button
            // never stays locked.
            busySet(false)
        }
    }
}

/** Tạo cuộc chat trên máy với agent đã chọn; tên trống thì máy tự đặt. */
private fun createConversation(request: CreateRequest, agentId: String, name: String): AGSConversation =
    (request as CreateRequest.Conv).let { it.client.createConv(it.project.id, agentId, name.trim()) }

/** Ẩn bàn phím và bỏ focus ô nhập. */
internal fun dismissKeyboard(fm: FocusManager, kb: SoftwareKeyboardController?) {
    // Focus is cleared first and then the keyboard is hidden. A null controller only skips the
    // hide step.
    fm.clearFocus()
    kb?.hide()
}

/** Ô chọn agent: logo + tên; agent chưa dùng được thì mờ và không chọn được. */
@Composable
private fun AgentChip(agent: AgentOption, tap: () -> Unit, selectedIdState: () -> String?, selectSet: (String) -> Unit) {
    // The chip compares against the current selection on each recomposition, so selecting one chip
    // restyles every chip.
    val selected = selectedIdState() == agent.id
    val fm = LocalFocusManager.current
    val kb = LocalSoftwareKeyboardController.current
    // Agents that are not usable are dimmed to 0.4 and their clickable is disabled, so they can
    // never become the selection. A border width of 0dp draws no outline.
    Column(
        Modifier
            .alpha(if (agent.usable) 1f else 0.4f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) HomeColors.lightGreen.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f))
            .border(if (selected) 2.dp else 0.dp, if (selected) HomeColors.lightGreen else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(enabled = agent.usable) { dismissKeyboard(fm, kb); tap(); selectSet(agent.id) }
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The avatar is keyed by agent id and greyed to match the disabled state.
        AgentAvatar(agent.id, 40.dp, grayed = !agent.usable)
        Text(agent.name, color = Color.White, fontSize = 12.sp, maxLines = 1, textAlign = TextAlign.Center)
        // The note line is drawn only when the agent has one.
        agent.note?.let { Text(it, color = HomeColors.gray, fontSize = 10.sp) }
    }
}
