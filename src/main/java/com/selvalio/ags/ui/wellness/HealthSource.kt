package com.selvalio.ags.ui.wellness

/**
 * The sources steps can be charted from:
 *  - [Phone]  : the phone's own step data
 *  - [Health] : the Health app
 */
enum class HealthSource(val raw: String, val tabTitle: String) {
    Phone("phone", ""),
    Health("health", "App Sức khoẻ");

    companion object {
        val all = listOf(Phone, Health)
    }
}
