package com.selvalio.ags.auth

// Logic khoá theo số ngày phía app — THUẦN (không Android).
/**
 * Hết ngày + phiên dùng được (canUseApp) → khoá.
 * Cờ daysOk của server (nếu có) quyết định; không có thì khoá khi daysLeft <= -15.
 * Không biết số ngày còn lại → coi CÒN HẠN.
 */
object DaysLockLogic {
    /**
     * For example, daysLeft -14 is still allowed and -15 locks. A null daysLeft counts as
     * MAX_VALUE and always passes.
     */
    fun daysOK(daysOk: Boolean?, daysLeft: Int?): Boolean =
        daysOk ?: ((daysLeft ?: Int.MAX_VALUE) > -15)

    /** Khoá khi phiên dùng được nhưng hết ngày. */
    fun isDaysLocked(canUseApp: Boolean, daysOk: Boolean?, daysLeft: Int?): Boolean =
        canUseApp && !daysOK(daysOk, daysLeft)
}
