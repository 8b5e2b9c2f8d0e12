/*
 * Keeps the app alive as a started foreground service. It holds an active MediaSession that
 * reports playback and shows an ongoing, silent notification on the channel AudioHold creates.
 * Each onStartCommand rebuilds the session and reposts the notification using the title extra,
 * which falls back to a default when it is null or empty. onDestroy releases the session and
 * clears AudioHold.holding, and binding is not offered.
 */
package com.wellaza.counter;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

// 后台保活：前台 Service（低重要性通知渠道"播放"）+ 活跃的 MediaSession。
public class HoldService extends Service {

    /**
     * Must match the ID AudioHold.ensureChannel uses to create the channel.
     */
    public static final String CHANNEL = "wellaza_play";
    /**
     * A fixed ID, so a repeated startForeground replaces the same notification instead of adding a
     * second one.
     */
    private static final int NOTIF_ID = 101;
    private MediaSession ms;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null || title.isEmpty()) title = "念诵";

        // MediaSession：设为播放中并激活。无音频输出。
        try {
            // A start while already running replaces the session, so the old one is released first.
            if (ms != null) { ms.setActive(false); ms.release(); }
            ms = new MediaSession(this, "wellaza_hold");
            // Advertising play, pause, stop and play/pause with STATE_PLAYING, speed 1f and an
            // unknown position presents the session to the system as ongoing playback.
            PlaybackState ps = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .build();
            ms.setPlaybackState(ps);
            ms.setActive(true);
        } catch (Exception ignore) {}

        // 点通知回到 App
        PendingIntent contentPi = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps the notification from being swiped away, and silent keeps it from making a
        // sound.
        Notification notif = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("点点计数")
                .setContentText("正在播放 · " + title)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(contentPi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Android 14+ 要求前台 Service 声明类型
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Exception e) {
            // 进入前台失败时忽略
        }
        // After the process is killed the system does not recreate the service, so only a new
        // start call brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (ms != null) {
            try { ms.setActive(false); ms.release(); } catch (Exception ignore) {}
            ms = null;
        }
        // Clears the flag however the service ends, including through AudioHold.stop.
        AudioHold.holding = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
