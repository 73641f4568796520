package com.selvalio.ags.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.selvalio.ags.MainActivity

/**
 * Foreground service giữ một thông báo trạng thái ghi âm trên thanh thông báo.
 * Một Notification duy nhất, cập nhật qua startForeground mỗi lần start().
 */
class AgentStatusService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Đang ghi âm"
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "Chạm để mở app"
        val phase = intent?.getStringExtra(EXTRA_PHASE) ?: PHASE_RECORDING
        // A null intent falls back to these defaults, so the notification is still posted. A
        // missing base starts the chronometer at zero now.
        val chronoBase = intent?.getLongExtra(EXTRA_CHRONO_BASE, System.currentTimeMillis())
            ?: System.currentTimeMillis()
        val chronoOn = intent?.getBooleanExtra(EXTRA_CHRONO_ON, true) ?: true

        // The channel must exist before posting on Android 8+. Creating it again with the same id
        // does not add a second channel.
        ensureChannel()

        val openIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with the same target Intent reuses one PendingIntent across updates.
        // FLAG_IMMUTABLE is required from API 31.
        val pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Repeated start() calls replace the notification under NOTIF_ID. setOnlyAlertOnce keeps
        // those updates silent. With the chronometer on, the time counts up from chronoBase: a
        // base of now - 90_000 shows 1:30.
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(iconFor(phase))
            .setColor(colorFor(phase))
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setUsesChronometer(chronoOn)
            .setShowWhen(true)
            .setWhen(chronoBase)
            .build()

        // Every startForegroundService() call must reach startForeground() promptly, or the system
        // stops the app. On API 34+ the microphone type must also be declared for this service in
        // the manifest, or the call throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIF_ID, n)
        }
        // After the process is killed, the service is not recreated, so no stale recording status
        // comes back.
        return START_NOT_STICKY
    }

    /**
     * Swiping the task away removes the ongoing notification and ends the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "AGS trạng thái",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    companion object {
        /**
         * This must differ from 46026 in finish(), so the saved notice is not tied to the
         * foreground notification.
         */
        const val NOTIF_ID = 46025
        const val CHANNEL = "ags_status"

        const val PHASE_RECORDING = "recording"
        const val PHASE_FINISHING = "finishing"
        const val PHASE_SAVED = "saved"
        const val PHASE_INTERRUPTED = "interrupted"
        const val PHASE_PAUSED = "paused"

        /** Màu nhấn của status-bar small icon theo giai đoạn: đỏ (đang ghi),
         *  xanh lá (đang xử lý / đã lưu), cam (bị ngắt), xám (tạm dừng). */
        fun colorFor(phase: String): Int = when (phase) {
            PHASE_FINISHING -> 0xFF30D158.toInt()   // xanh lá — đang xử lý
            PHASE_SAVED -> 0xFF30D158.toInt()       // xanh lá — đã lưu
            PHASE_PAUSED -> 0xFF8E8E93.toInt()      // xám — tạm dừng
            PHASE_INTERRUPTED -> 0xFFFF9F0A.toInt() // cam — bị ngắt giữa chừng
            else -> 0xFFFF3B30.toInt()              // đỏ — đang ghi
        }

        /** Icon hệ thống cho status bar, đổi theo trạng thái. */
        fun iconFor(phase: String): Int = when (phase) {
            PHASE_FINISHING -> android.R.drawable.ic_popup_sync      // hai mũi tên tròn = đang xử lý/đồng bộ
            PHASE_SAVED -> android.R.drawable.checkbox_on_background // dấu tick
            PHASE_PAUSED -> android.R.drawable.ic_media_pause        // hai vạch dọc
            PHASE_INTERRUPTED -> android.R.drawable.ic_dialog_alert  // dấu chấm than
            else -> android.R.drawable.ic_btn_speak_now              // mic
        }

        fun start(
            ctx: Context,
            title: String = "Đang ghi âm",
            text: String = "Chạm để mở app",
            phase: String = PHASE_RECORDING,
            chronometerBase: Long = System.currentTimeMillis(),
            chronometerRunning: Boolean = true,
        ) {
            val i = Intent(ctx, AgentStatusService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_PHASE, phase)
                .putExtra(EXTRA_CHRONO_BASE, chronometerBase)
                .putExtra(EXTRA_CHRONO_ON, chronometerRunning)
            ctx.startForegroundService(i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AgentStatusService::class.java))
        }

        /** Dừng service nền, rồi hiện một thông báo "Đã lưu bản ghi" riêng (id khác,
         *  autoCancel + tự hết hạn sau 6 giây). */
        fun finish(ctx: Context) {
            // The service stops even when the permission check below returns early. In that case
            // no saved notice is shown on Android 13+.
            stop(ctx)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) return
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "AGS trạng thái", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val pi = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Tapping opens MainActivity and dismisses the notice. Otherwise the system withdraws
            // it after 6000 ms (6 s).
            val done = NotificationCompat.Builder(ctx, CHANNEL)
                .setContentTitle("Đã lưu bản ghi")
                .setContentText("AGS")
                .setSmallIcon(iconFor(PHASE_SAVED))
                .setColor(colorFor(PHASE_SAVED))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setTimeoutAfter(6000L)
                .build()
            nm.notify(46026, done)
        }

        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_PHASE = "phase"
        // chronometerBase = thời điểm (epoch ms) mà đồng hồ đếm lên từ đó.
        const val EXTRA_CHRONO_BASE = "chrono_base"
        const val EXTRA_CHRONO_ON = "chrono_on"
    }
}
