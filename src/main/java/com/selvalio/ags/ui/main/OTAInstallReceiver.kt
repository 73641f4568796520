/*
 * Turns each package-installer session result broadcast into a banner message posted through
 * OTAInstallStatus, which also saves it to preferences. A pending user action launches the system
 * confirmation activity, falling back to OTAInstall.openInstallerView. Success, abort and other
 * failures first clear the opened-installer record, and broadcasts with any other action are
 * ignored.
 */
package com.selvalio.ags.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.content.IntentCompat

/**
 * Package-installer status receiver: persists a banner message to [OTAInstallStatus]
 * for each session result; unknown results get a visible failure banner.
 */
class OTAInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.selvalio.ags.OTA_INSTALL_STATUS") return
        // A missing status extra defaults to STATUS_FAILURE, so it reaches the else branch and
        // gets a failure banner.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (confirmIntent == null) {
                    // No confirmation intent: try reopening the installer view, otherwise show a failure banner.
                    if (OTAInstall.openInstallerView(context)) {
                        OTAInstallStatus.post(context, "Đã mở trình cài — hoàn tất rồi mở lại app")
                    } else {
                        OTAInstallStatus.clearOpened(context)
                        OTAInstallStatus.post(
                            context,
                            OTABannerSpec.sheetFail("thiếu Intent xác nhận"),
                        )
                    }
                    return
                }
                // The receiver's context is not an Activity, so starting an activity from it needs
                // NEW_TASK.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirmIntent)
                    // The opened-installer record is kept here, so staleIfNeeded can later replace
                    // this message if the version never rises.
                    OTAInstallStatus.post(context, "Đã mở trình cài — hoàn tất rồi mở lại app")
                } catch (e: Exception) {
                    // When the launch throws and the installer view can't be reopened, the
                    // exception message, or the class name if there is none, goes into the banner.
                    if (OTAInstall.openInstallerView(context)) {
                        OTAInstallStatus.post(context, "Đã mở trình cài — hoàn tất rồi mở lại app")
                    } else {
                        OTAInstallStatus.clearOpened(context)
                        OTAInstallStatus.post(
                            context,
                            OTABannerSpec.sheetFail(e.message ?: e.javaClass.simpleName),
                        )
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // After removal, staleIfNeeded reads openedInstaller as 0, which won't match a
                // positive latest, so this message is not replaced.
                OTAInstallStatus.clearOpened(context)
                OTAInstallStatus.post(context, "Cài xong — mở lại app nếu chưa")
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                OTAInstallStatus.clearOpened(context)
                OTAInstallStatus.post(context, "Đã hủy cài — bấm lại để thử")
            }
            else -> {
                val msg = OTAInstall.failBannerMessage(
                    status,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                )
                OTAInstallStatus.clearOpened(context)
                OTAInstallStatus.post(context, msg)
            }
        }
    }
}
