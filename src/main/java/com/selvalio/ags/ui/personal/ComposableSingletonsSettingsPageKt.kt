/*
 * Holds ready-made composable lambdas for a settings page, each created once through
 * ComposableLambdaKt with a fixed key. The first asks HostUpdateCenter.mayCauHinh() for a machine;
 * if there is one it draws CauHinhCapNhatView inside a padded Box, and if not it draws a hint
 * telling the user to open AGS on a computer. The second wraps PromptFontSettingsRow. The other
 * four are RowScope content that show a minus sign or a plus sign, in two identical pairs. Every
 * lambda checks its changed mask and composer.skipping, and either skips to its group end or draws
 * between optional trace events.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import androidx.compose.ui.unit.dp

import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.net.HostUpdateLogic
import com.selvalio.ags.ui.agent.CauHinhCapNhatView
import com.selvalio.ags.ui.chat.PromptFontSettingsRow

object `ComposableSingletons$SettingsPageKt` {
    /**
     * Skips only when the low two bits of changed equal 2 and the composer is skipping. For
     * example, changed = 2 while skipping goes to skipToGroupEnd, and changed = 0 recomposes.
     */
    internal val `lambda$2131803216`: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(2131803216, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C:SettingsPage.kt#p5jgvf")
        if ((changed and 0x3) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2131803216, changed, -1, "com.selvalio.ags.ui.personal.ComposableSingletons\$SettingsPageKt.lambda\$2131803216.<anonymous> (SettingsPage.kt:145)")
            }
            // Looked up on every recomposition; a null result takes the else branch with the hint
            // text.
            val may = HostUpdateCenter.mayCauHinh()
            if (may != null) {
                composer.startReplaceGroup(-1131695112)
                ComposerKt.sourceInformation(composer, "")
                // Keys the movable group with cacheKey and four info fields joined by "|". If any
                // of them changes, say cheDo, the key string differs, so the content under it is
                // treated as new and does not keep the old slot state.
                composer.startMovableGroup(-36504855, "" + may.target.cacheKey + "|" + may.info.cheDo + "|" + may.info.gio + "|" + may.info.choRanh + "|" + may.info.coCua)
                ComposerKt.sourceInformation(composer, "148@7479L195")
                // Uses 16 dp horizontal and 12 dp vertical padding, the same spacing the fallback
                // hint uses.
                val paddingModifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                // Expanded Box(paddingModifier) { CauHinhCapNhatView(...) } layout node
                ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                // Top-start alignment, with false for propagating minimum constraints to the
                // child.
                val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                // Read before the node is emitted, so the key hash belongs to this position in the
                // composition.
                val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val currentCompositionLocalMap = composer.currentCompositionLocalMap
                val materialized = ComposedModifierKt.materializeModifier(composer, paddingModifier)
                val constructor = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                // Emitting a UI node needs a real applier; invalidApplier is called otherwise.
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                // Creates a new layout node on first insertion and reuses the existing one on
                // later passes.
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                // The updater writes measure policy, locals, key hash and modifier onto the node
                // in this order.
                val updater = Updater.constructor_impl(composer)
                Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl_2(updater, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // Writes the key hash only on insertion or when it differs from the remembered
                // one, which avoids redundant node updates.
                if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                    updater.updateRememberedValue(compositeKeyHash)
                    updater.apply(compositeKeyHash, setCompositeKeyHash)
                }
                Updater.set_impl_2(updater, materialized, ComposeUiNode.SetModifier)
                ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                ComposerKt.sourceInformationMarkerStart(composer, -1111374452, "C149@7569L79:SettingsPage.kt#p5jgvf")
                // Info.$stable shifted left by 6 puts the stability of the third argument, info,
                // into its slot of the changed mask passed to CauHinhCapNhatView.
                CauHinhCapNhatView(may.session, may.target, may.info, composer, HostUpdateLogic.Info.`$stable` shl 6)
                // Markers close in reverse order of opening: view, Box content,
                // ReusableComposeNode, Layout, then Box.
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                // Closes the node opened by startReusableNode before the surrounding markers end.
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                // Ends the movable group before the replace group, which is the reverse of their
                // start order.
                composer.endMovableGroup()
                composer.endReplaceGroup()
            } else {
                // A separate replace group key, so switching between machine and no-machine swaps
                // whole groups instead of mixing their slots.
                composer.startReplaceGroup(-1131278937)
                ComposerKt.sourceInformation(composer, "154@7814L411")
                // Draws the hint in the secondary colour at 13 sp, with the same 16/12 dp padding
                // and a test tag so UI tests can find this line.
                TextKt.Text__4IGK_g("Chưa thấy máy nào đang mở AGS — mở AGS trên máy tính rồi quay lại.", TestTagKt.testTag(PaddingKt.padding_VpY3zN4(Modifier.Companion, Dp.constructor_impl(16f), Dp.constructor_impl(12f)), "dòng chưa thấy máy ở mục cập nhật AGS"), PersonalKitKt.getSecondary(), TextUnitKt.getSp(13), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3126, 0, 131056)
                composer.endReplaceGroup()
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (Composer, Int) -> Unit

    /**
     * A wrapper with no arguments, so PromptFontSettingsRow is called with a zero changed mask.
     */
    internal val `lambda$_510488179`: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-510488179, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C166@8357L23:SettingsPage.kt#p5jgvf")
        // Uses the same skip rule as the first lambda: bits 0x3 equal to 2 while skipping means
        // nothing needs redrawing.
        if ((changed and 0x3) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-510488179, changed, -1, "com.selvalio.ags.ui.personal.ComposableSingletons\$SettingsPageKt.lambda\$-510488179.<anonymous> (SettingsPage.kt:166)")
            }
            PromptFontSettingsRow(composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (Composer, Int) -> Unit

    /**
     * Row content lambdas skip when the changed bits masked with 0x11 equal 16 and the composer is
     * skipping. The RowScope receiver itself is not used.
     */
    internal val `lambda$_198131515`: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-198131515, false) {
        rowScope: RowScope,
        composer: Composer,
        changed: Int ->
        ComposerKt.sourceInformation(composer, "C241@13279L9:SettingsPage.kt#p5jgvf")
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-198131515, changed, -1, "com.selvalio.ags.ui.personal.ComposableSingletons\$SettingsPageKt.lambda\$-198131515.<anonymous> (SettingsPage.kt:241)")
            }
            TextKt.Text__4IGK_g("\u2212", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (RowScope, Composer, Int) -> Unit

    /**
     * The plus-sign partner of the previous minus lambda, with the same skip rule and defaults.
     */
    internal val `lambda$_1163141124`: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-1163141124, false) {
        rowScope: RowScope,
        composer: Composer,
        changed: Int ->
        ComposerKt.sourceInformation(composer, "C242@13481L9:SettingsPage.kt#p5jgvf")
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1163141124, changed, -1, "com.selvalio.ags.ui.personal.ComposableSingletons\$SettingsPageKt.lambda\$-1163141124.<anonymous> (SettingsPage.kt:242)")
            }
            // Only the text argument is given, and the rest come from Text's default parameters.
            TextKt.Text__4IGK_g("+", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (RowScope, Composer, Int) -> Unit

    /**
     * Has the same content as the earlier minus lambda, but its own key makes it a separate
     * instance with separate slots.
     */
    internal val `lambda$_237569685`: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-237569685, false) {
        rowScope: RowScope,
        composer: Composer,
        changed: Int ->
        ComposerKt.sourceInformation(composer, "C254@14606L9:SettingsPage.kt#p5jgvf")
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-237569685, changed, -1, "com.selvalio.ags.ui.personal.ComposableSingletons\$SettingsPageKt.lambda\$-237569685.<anonymous> (SettingsPage.kt:254)")
            }
            TextKt.Text__4IGK_g("\u2212", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (RowScope, Composer, Int) -> Unit

    /**
     * The plus-sign partner of the second minus lambda, again with a distinct key.
     */
    internal val `lambda$_260152990`: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-260152990, false) {
        rowScope: RowScope,
        composer: Composer,
        changed: Int ->
        ComposerKt.sourceInformation(composer, "C255@14802L9:SettingsPage.kt#p5jgvf")
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-260152990, changed, -1, "com.selvalio.ags.ui.personal.ComposableSingletons\$SettingsPageKt.lambda\$-260152990.<anonymous> (SettingsPage.kt:255)")
            }
            // Draws "+" with default styling, like the earlier plus label.
            TextKt.Text__4IGK_g("+", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as (RowScope, Composer, Int) -> Unit
}
