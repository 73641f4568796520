package com.selvalio.ags.ui.view

import android.content.Context
import java.io.File

/** Recovers leftover recording files. */
private fun sidePanelRecovered(ctx: Context): List<File> =
    NoteRecorder.recoverLeftovers(ctx)
