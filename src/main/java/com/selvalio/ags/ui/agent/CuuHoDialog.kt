/*
 * Shows a Compose alert dialog titled "Cứu hộ" whose body is delegated entirely to
 * cuuHoDialogText. The composable builds a HostClient for the target and a set of mutable state
 * holders, then passes them all down. The body reads and writes the dialog's state only through
 * these shared holders, while onOpen and onDismiss are passed through unchanged.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

// MARK: - Dialog cứu hộ chính

@Composable
fun CuuHoDialog(
    session: AGSSession,
    target: ConvTarget,
    project: AGSProject,
    onOpen: (AGSConversation) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // The scope is bound to this composable's lifetime, so coroutines the body launches through it
    // are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Client is recreated whenever the target changes.
    val client = remember(target) { HostClient(ctx, session, target) }
    val uri = LocalUriHandler.current
    val clip = LocalClipboardManager.current

    // These holders are remembered without keys, so they survive recomposition and a change of
    // target, and start over only when the dialog re-enters composition. Plain remember does not
    // keep them across configuration changes.
    val manState = remember { mutableStateOf(CuuHoMan.CHON) }
    val nhaState = remember { mutableStateOf<CuuHoNha?>(null) }
    val linkState = remember { mutableStateOf("") }
    val phienState = remember { mutableStateOf("") }
    val oNhapState = remember { mutableStateOf("") }
    val baoState = remember { mutableStateOf("") }
    val baoLoiState = remember { mutableStateOf(false) }
    val canLinkMoiState = remember { mutableStateOf(false) }
    val canhBaoState = remember { mutableStateOf<List<String>>(emptyList()) }
    val agymanState = remember { mutableStateOf("") }
    val tepAgyState = remember { mutableStateOf("") }
    val convMoiState = remember { mutableStateOf(0) }
    val cauLoiState = remember { mutableStateOf("") }
    val viecState = remember { mutableStateOf<AGSAgentTask?>(null) }
    val dangGuiState = remember { mutableStateOf(false) }

    // Both the Đóng button and a dismiss request, such as a tap outside or back, call onDismiss.
    // The dialog only disappears once the caller stops composing it. The test tags let UI tests
    // find the dialog and its close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("cuu-ho-dong"),
            ) { Text("Đóng") }
        },
        modifier = Modifier.testTag("cua-so-cuu-ho"),
        title = { Text("Cứu hộ") },
        text = {
            cuuHoDialogText(
                scope = scope,
                client = client,
                project = project,
                onDismiss = onDismiss,
                onOpen = onOpen,
                uri = uri,
                clip = clip,
                nhaState = nhaState,
                manState = manState,
                linkState = linkState,
                phienState = phienState,
                viecState = viecState,
                baoState = baoState,
                baoLoiState = baoLoiState,
                canLinkMoiState = canLinkMoiState,
                oNhapState = oNhapState,
                dangGuiState = dangGuiState,
                convMoiState = convMoiState,
                canhBaoState = canhBaoState,
                agymanState = agymanState,
                tepAgyState = tepAgyState,
                cauLoiState = cauLoiState,
            )
        },
    )
}
