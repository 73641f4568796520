package com.selvalio.ags.ui.main

/** Probe api/app/usage-report — true if the endpoint answers 2xx (an admin account: the Zalo tab shows). */
internal suspend fun checkZaloAdmin(
    s: com.selvalio.ags.auth.AGSSession,
    ctx: android.content.Context,
): Boolean = runCatching {
    // Any failure (network, bad endpoint, auth) gives false; `use` closes the response either way.
    s.http.client.newCall(
        s.http.authorizedBuilder(
            com.selvalio.ags.auth.AGSAuthConfig.endpoint(
                ctx,
                "api/app/usage-report?limit=1",
            ),
        ).get().build(),
    ).execute().use { it.code / 100 == 2 }
}.getOrDefault(false)
