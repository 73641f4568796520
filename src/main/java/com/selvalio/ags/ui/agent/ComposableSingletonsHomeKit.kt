/*
 * Defines three composable lambdas that emit no UI, for filling required slots with nothing.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable

internal val emptyContent1: @Composable (() -> Unit) = { -> }

internal val emptyContent2: @Composable (() -> Unit) = { -> }

internal val emptyContent3: @Composable (() -> Unit) = { -> }
