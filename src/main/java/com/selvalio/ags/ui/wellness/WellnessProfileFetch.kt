package com.selvalio.ags.ui.wellness

import android.content.Context

import com.selvalio.ags.auth.AGSSession

/**
 * Gọi cloud lấy hồ sơ. KHÔNG che lỗi: trả Result để UI phân biệt
 * được lỗi (như sendNow làm với SendOutcome).
 */
internal suspend fun fetchProfileResult(
    ctx: Context, session: AGSSession,
): Result<HealthCloud.ProfileInfo> = runCatching {
    // Failures stay inside the Result, unlike sendNow, which flattens them into an outcome.
    HealthCloud(ctx, session).fetchProfile()
}
