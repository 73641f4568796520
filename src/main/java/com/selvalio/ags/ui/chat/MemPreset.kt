package com.selvalio.ags.ui.chat

/** Một Prompt Chat. */
data class MemPreset(val id: String, val title: String?, val text: String, val readonly: Boolean, val pos: Int) {
  /**
   * Matched by exact id only, so renaming the preset never changes this.
   */
  val napLai get() = id == "__sos__"   // preset "Nạp lại (SOS)"
}
