/*
 * Draws one step of a multi-step rescue dialog, chosen by `manState`. Every value it shows or
 * changes lives in a `MutableState` passed in by the caller, so the composable keeps no state of
 * its own and recomposes whenever any of those holders changes. Buttons pass the holders to helper
 * functions (`moHuongDan`, `moDan`, `xong`, `thuAgyman`, `moChat`), which can then move `manState`
 * to the next step. Each step's own controls come first, followed by a shared footer: a status
 * line, an escape to a new link, a continue button and a back button, each shown only for certain
 * steps.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

// Body of the rescue dialog: one column whose content follows the current step.
@Composable
private fun cuuHoDialogContent(
    scope: CoroutineScope,
    client: HostClient,
    project: AGSProject,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    uri: UriHandler,
    clip: ClipboardManager,
    nhaState: MutableState<CuuHoNha?>,
    manState: MutableState<CuuHoMan>,
    linkState: MutableState<String>,
    phienState: MutableState<String>,
    vieciState: MutableState<String>,
    baoState: MutableState<String>,
    baoLoiState: MutableState<Boolean>,
    canLinkMoiState: MutableState<Boolean>,
    oNhapState: MutableState<String>,
    dangGuiState: MutableState<Boolean>,
    convMoiState: MutableState<String>,
    canhBaoState: MutableState<List<String>>,
    agymanState: MutableState<String>,
    tepAgyState: MutableState<String>,
    cauLoiState: MutableState<String>,
) {
    // The column scrolls because the numbered steps and the warning boxes can be taller than the
    // dialog, and `spacedBy` puts a fixed 10dp gap between every child.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both values are read once per composition, so every branch and the footer below work
        // from the same snapshot, and these reads make the composable recompose when either holder
        // changes.
        val nha = nhaState.value
        val man = manState.value
        // This `when` is used as a statement, so a step without a branch draws nothing here while
        // the footer still follows its own conditions.
        when (man) {
            // ── 1. Chọn nhà ──────────────────────────────────────────────────────
            CuuHoMan.CHON -> {
                Text("Bạn có gì trong tay?", fontWeight = FontWeight.Bold)
                // One bordered row is drawn for each `CuuHoNha` value, in declaration order. The
                // border uses the primary colour only on the row equal to `nha`.
                CuuHoNha.values().forEach { n ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .border(
                                1.dp,
                                if (nha == n) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                RoundedCornerShape(10.dp),
                            )
                            .clickable {
                                // Any tap, even on the row that is already selected, clears
                                // `linkState` and `phienState`, so a link or session from an
                                // earlier choice is never reused with the new one.
                                nhaState.value = n
                                linkState.value = ""
                                phienState.value = ""
                            }
                            .padding(8.dp)
                            .testTag("cuu-ho-chon-${n.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `onClick = null` makes the radio button display-only, so the row's
                        // `clickable` handles every tap and there is only one handler.
                        RadioButton(selected = nha == n, onClick = null)
                        Text(n.chon, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // The button stays disabled until a row is picked. It passes every state holder to
                // `moHuongDan`, which decides what the next step shows.
                Button(
                    onClick = {
                        moHuongDan(
                            scope, nhaState, vieciState, manState, baoState, baoLoiState, canLinkMoiState,
                            oNhapState, dangGuiState, linkState, client, phienState, project, convMoiState,
                            canhBaoState, agymanState, tepAgyState, onDismiss, onOpen, cauLoiState,
                        )
                    },
                    enabled = nha != null,
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-tiep"),
                ) { Text("Tiếp") }
            }

            // ── 2. Hướng dẫn cấp key / token ──────────────────────────────────────
            CuuHoMan.HUONG_DAN -> if (nha != null) {
                // This branch draws only when `nha` is non-null. With a null `nha`, this step
                // shows just the footer.
                Text("Bạn hãy làm như sau", fontWeight = FontWeight.Bold)
                HopCanhBao("⚠ Chỉ nên dùng tài khoản phụ.")
                // Steps are numbered from `index + 1`, so the third entry in `nha.buoc` reads "3.
                // …".
                nha.buoc.forEachIndexed { i, b -> Text("${i + 1}. $b") }
                // The button for opening a page is drawn only when `nha.link` is non-null, and it
                // opens that exact string.
                nha.link?.let { l ->
                    OutlinedButton(
                        onClick = { uri.openUri(l) },
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-mo-trang-khoa"),
                    ) { Text("Mở $l") }
                }
                // For OAuth choices the login link is taken from `linkState`. Both buttons stay
                // disabled while that string is empty.
                if (nha.oauth) {
                    // The link is opened and `moDan` is called in the same click, so the dialog
                    // moves on to the paste step while the browser is showing the login.
                    Button(
                        onClick = {
                            uri.openUri(linkState.value)
                            moDan(manState, baoState, baoLoiState, dangGuiState)
                        },
                        enabled = linkState.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-mo-dang-nhap"),
                    ) { Text("Mở link đăng nhập Google") }
                    // Copying the link sets a non-error status message, which appears in the
                    // footer's status line because this step is neither `CHON` nor `LAM`.
                    OutlinedButton(
                        onClick = {
                            clip.setText(AnnotatedString(linkState.value))
                            baoState.value = "Đã chép link."
                            baoLoiState.value = false
                        },
                        enabled = linkState.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-chep-link"),
                    ) { Text("Chép link đó") }
                }
            }

            // ── 3. Dán key / token ───────────────────────────────────────────────
            CuuHoMan.DAN -> if (nha != null) {
                // For OAuth the user pastes the whole redirect link. Otherwise they paste a key.
                Text(
                    if (nha.oauth) "Dán nguyên link lỗi vào đây" else "Dán khoá vào đây",
                    fontWeight = FontWeight.Bold,
                )
                // Keys are masked with `PasswordVisualTransformation`, while an OAuth link stays
                // readable so the user can check it. `singleLine` keeps both on one line.
                OutlinedTextField(
                    value = oNhapState.value,
                    onValueChange = { oNhapState.value = it },
                    placeholder = {
                        Text(
                            if (nha.oauth) "http://localhost…"
                            else if (nha == CuuHoNha.GROQ) "gsk_…" else "sk-or-…"
                        )
                    },
                    singleLine = true,
                    visualTransformation = if (nha.oauth) VisualTransformation.None else PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-o-dan"),
                )
                // Pasting from the clipboard overwrites the field with trimmed text. If the
                // clipboard has no text, the field stays unchanged. Text typed by hand is not
                // trimmed here.
                OutlinedButton(
                    onClick = { clip.getText()?.text?.let { oNhapState.value = it.trim() } },
                    modifier = Modifier.testTag("cuu-ho-nut-dan"),
                ) { Text("Dán từ chép") }
                if (nha.oauth) {
                    Text(
                        "Mở trên điện thoại hay máy khác cũng được: đăng nhập ở đó, chép nguyên link bắt " +
                            "đầu bằng http://localhost… rồi dán vào ô này.",
                        fontSize = 12.sp,
                    )
                }
                // The button is disabled while `dangGuiState` is true or the input is blank, so
                // `xong` cannot be started twice or called with empty input.
                Button(
                    onClick = {
                        xong(
                            scope, nhaState, oNhapState, project, manState, client, convMoiState, canhBaoState,
                            agymanState, tepAgyState, onDismiss, onOpen, baoState, baoLoiState, canLinkMoiState,
                            cauLoiState, phienState, linkState, dangGuiState,
                        )
                    },
                    enabled = !dangGuiState.value && oNhapState.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-xong"),
                ) { Text(if (nha.oauth) "Xong" else "Tạo agent cứu hộ") }
            }

            // ── 4. Đang làm ──────────────────────────────────────────────────────
            CuuHoMan.LAM -> {
                // This step has no buttons, and the footer hides both the status line and the back
                // button here. The dialog only leaves this step when a helper changes `manState`.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                Text("AGS đang tự làm hết…", fontWeight = FontWeight.Bold)
                Text("Thêm nguồn → thử model → tạo playlist → tạo cuộc chat", fontSize = 12.sp)
            }

            // ── 5. Cảnh báo AGYMAN / xong ────────────────────────────────────────
            CuuHoMan.CANH_BAO -> {
                Text("Đã tạo cuộc chat cứu hộ", fontWeight = FontWeight.Bold)
                // One `HopCanhBao` box is drawn for each warning string. An empty list draws none.
                canhBaoState.value.forEach { HopCanhBao(it) }
                // The AGYMAN retry is offered only when `agymanState` holds something other than
                // `""` or `"ok"`. It is disabled while `dangGuiState` is true.
                if (agymanState.value.isNotEmpty() && agymanState.value != "ok") {
                    OutlinedButton(
                        onClick = {
                            thuAgyman(scope, dangGuiState, baoState, baoLoiState, tepAgyState, client, agymanState)
                        },
                        enabled = !dangGuiState.value,
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-thu-agyman"),
                    ) { Text("Thử với AGYMAN — gợi ý, không đọc máy ông") }
                }
                // `moChat` receives the project, both callbacks and the id in `convMoiState`, so
                // it can close the dialog and open the chat.
                Button(
                    onClick = { moChat(project, onDismiss, onOpen, convMoiState) },
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-mo-chat"),
                ) { Text("Mở chat") }
            }

            // The error step shows the text held in `cauLoiState`. The footer's back button is the
            // way out of this step.
            CuuHoMan.LOI -> {
                Text("Chưa tạo được", fontWeight = FontWeight.Bold)
                Text(cauLoiState.value, color = MaterialTheme.colorScheme.error)
            }
        }

        // Dòng trạng thái nhỏ.
        if (baoState.value.isNotEmpty() && man != CuuHoMan.CHON && man != CuuHoMan.LAM) {
            // The status line is hidden on `CHON` and `LAM` even when `baoState` holds text. Its
            // colour follows `baoLoiState`. For example, after "Đã chép link." the flag is false,
            // so the line uses `onSurfaceVariant`.
            Text(
                baoState.value,
                color = if (baoLoiState.value) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.testTag("cuu-ho-trang-thai"),
            )
        }

        // Đường thoát khi link lộ ở B hoặc C.
        if (canLinkMoiState.value && (man == CuuHoMan.HUONG_DAN || man == CuuHoMan.DAN)) {
            // This escape is shown only on `HUONG_DAN` or `DAN` while `canLinkMoiState` is true.
            // It empties `linkState` and `phienState` before calling `moHuongDan`, so that call
            // starts from blank values.
            OutlinedButton(
                onClick = {
                    linkState.value = ""; phienState.value = ""
                    moHuongDan(
                        scope, nhaState, vieciState, manState, baoState, baoLoiState, canLinkMoiState,
                        oNhapState, dangGuiState, linkState, client, phienState, project, convMoiState,
                        canhBaoState, agymanState, tepAgyState, onDismiss, onOpen, cauLoiState,
                    )
                },
                modifier = Modifier.testTag("cuu-ho-link-moi"),
            ) { Text("Chỉ còn link lộ → lập link mới") }
        }
        // On `HUONG_DAN`, key-based choices can always continue to the paste step. OAuth choices
        // need a non-empty `linkState` first.
        if (man == CuuHoMan.HUONG_DAN && nha != null) {
            OutlinedButton(
                onClick = { moDan(manState, baoState, baoLoiState, dangGuiState) },
                enabled = !nha.oauth || linkState.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("cuu-ho-tiep"),
            ) { Text("Tôi đã lấy xong → dán") }
        }
        // The back button appears on `HUONG_DAN`, `DAN` and `LOI`, and not on `CHON`, `LAM` or
        // `CANH_BAO`.
        if (man == CuuHoMan.HUONG_DAN || man == CuuHoMan.DAN || man == CuuHoMan.LOI) {
            TextButton(
                onClick = {
                    if (manState.value == CuuHoMan.DAN && nha != null) {
                        // The check reads `manState.value` at click time rather than the `man`
                        // captured at composition. Going back from `DAN` with a chosen `nha`
                        // re-runs `moHuongDan` instead of just setting the step.
                        moHuongDan(
                            scope, nhaState, vieciState, manState, baoState, baoLoiState, canLinkMoiState,
                            oNhapState, dangGuiState, linkState, client, phienState, project, convMoiState,
                            canhBaoState, agymanState, tepAgyState, onDismiss, onOpen, cauLoiState,
                        )
                    } else {
                        // Every other case goes straight back to the selection step. `nhaState` is
                        // left unchanged, so the previous choice stays selected there.
                        manState.value = CuuHoMan.CHON
                    }
                },
                modifier = Modifier.testTag("cuu-ho-quay-lai"),
            ) { Text("Quay lại") }
        }
    }
}
