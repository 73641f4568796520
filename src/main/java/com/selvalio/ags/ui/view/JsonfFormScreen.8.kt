package com.selvalio.ags.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogStatusPadding
import kotlinx.coroutines.launch

/** Scrolls the element into view whenever it gains focus. */
private fun Modifier.bringWhenFocused(): Modifier = composed {
    // Remembered so the requester stays tied to this element across recompositions.
    val req = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    this.androidx_bring(req).onFocusChanged {
        if (it.isFocused) {
            // bringIntoView suspends, and the focus callback is not a coroutine, so it runs in the
            // composition's scope.
            scope.launch { req.bringIntoView() }
        }
    }
}

private fun Modifier.androidx_bring(r: BringIntoViewRequester): Modifier = bringIntoViewRequester(r)

/** Full-screen dialog for editing a single text value, with a close bar on top. */
@Composable
private fun FormFullEditor(
    title: String,
    value: String,
    onChange: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Back press and outside taps call onClose, the same as the close icon. Without the platform
    // default width the dialog can fill the screen, and the column is drawn under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DarkDialogBars(0xFF000000.toInt())
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .dialogStatusPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Padding is applied after clickable, so the whole 48dp square takes taps while
                // the icon draws at 48 − 2×14 = 20dp.
                Icon(
                    imageVector = Icons.Default.CloseFullscreen,
                    contentDescription = "Thu v\u1ec1 \u00f4 nh\u1ecf",
                    modifier = Modifier
                        .size(48.dp)
                        .clickable(onClick = onClose)
                        .padding(14.dp),
                    tint = AgsColors.blue,
                )
                // Takes the width left between the icon and the spacer. Long titles are cut to one
                // line.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // Balances the close icon so the title stays centered.
                Spacer(Modifier.size(48.dp))
            }
            // Remembered so focus is requested on the same requester that is attached to the text
            // field below.
            val requester = remember { FocusRequester() }
            // Keyed on Unit, so focus is requested only once, when the editor first appears, not
            // on every keystroke. Effects run after composition, so the requester is already
            // attached.
            LaunchedEffect(Unit) {
                requester.requestFocus()
            }
            // The text is controlled by the caller. Typed edits show only once the caller passes
            // the new value back in.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp)
                    .focusRequester(requester),
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                cursorBrush = SolidColor(Color.White),
            )
        }
    }
}
