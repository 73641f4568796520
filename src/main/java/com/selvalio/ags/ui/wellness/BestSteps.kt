package com.selvalio.ags.ui.wellness

/** Số bước trong ngày từ điện thoại và Health Connect. */
object BestSteps {
    fun phone(): Int = StepTracker.steps
    fun health(): Int = HealthConnectBridge.todaySteps

    /**
     * Reads both sources on every call and leaves the choice to HealthStepsMath.best.
     */
    fun best(): Int = HealthStepsMath.best(phone(), health())
}
