/*
 * Defines three main tabs, each carrying its own label string.
 */
package com.selvalio.ags.ui.main

enum class MainTab(val label: String) { Agent("Agent"), Personal("Cá nhân"), Inbox("Inbox") }
