/*
 * States that the health steps wrappers write through a MutableState.
 */
package com.selvalio.ags.ui.wellness

internal enum class Load { Idle, Loading, Loaded }
