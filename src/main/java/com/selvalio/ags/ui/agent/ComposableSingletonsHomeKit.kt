package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable

/**
 * Draws nothing. It fills a required composable slot without showing anything.
 */
internal val `lambda$434012376`: @Composable (() -> Unit) = { -> }

internal val `lambda$1341170055`: @Composable (() -> Unit) = { -> }

internal val `lambda$-182967683`: @Composable (() -> Unit) = { -> }
