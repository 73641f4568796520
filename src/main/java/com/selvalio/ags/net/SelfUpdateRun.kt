package com.selvalio.ags.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Transient progress model for the in-app self-updater. */
class SelfUpdateRun {
    /** Current phase label; "" before the run starts. */
    var phase by mutableStateOf("")
    /** Overall progress of the run. */
    var overall by mutableDoubleStateOf(0.0)
    /** User-visible error; null when there is none. */
    var errorText by mutableStateOf<String?>(null)
    /** True once the run has finished. */
    var finished by mutableStateOf(false)
}
