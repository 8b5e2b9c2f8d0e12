/*
 * Bridges the web layer to HoldService so it runs as a foreground service with an active
 * MediaSession. The static holding flag records whether that is wanted. start sets the flag, makes
 * sure the notification channel exists and asks for notification permission, then starts the
 * service; if that launch throws, it clears the flag and rejects the call. stop clears the flag
 * and stops the service.
 */
package com.wellaza.counter;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 音频保活 JS 桥：start 起前台 Service + MediaSession，stop 停掉 Service。
@CapacitorPlugin(name = "AudioHold")
public class AudioHold extends Plugin {

    /**
     * Written by this plugin and by the onDestroy of both HoldService and MainActivity; volatile
     * makes each write visible to other threads without locking.
     */
    public static volatile boolean holding = false;

    @PluginMethod
    public void start(PluginCall call) {
        holding = true;
        // Runs before the service starts because the service posts its notification to
        // HoldService.CHANNEL.
        ensureChannel();
        String title = call.getString("title", "念诵");
        // Android 13+ 发通知需要运行时通知权限
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request is only fired and its answer is not awaited, so the service is
                    // started whatever the user chooses.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 501);
                }
            } catch (Exception ignore) {}
        }
        Intent i = new Intent(getContext(), HoldService.class);
        i.putExtra("title", title);
        try {
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(i);
            else getContext().startService(i);
        } catch (Exception e) {
            // 启动 Service 失败时复位并报错
            holding = false;
            call.reject("启动 Service 失败", e);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        holding = false;
        try {
            getContext().stopService(new Intent(getContext(), HoldService.class));
        } catch (Exception ignore) {}
        call.resolve();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Creates the channel only when it is absent, so repeated start calls reuse the
                // existing one.
                if (nm != null && nm.getNotificationChannel(HoldService.CHANNEL) == null) {
                    NotificationChannel c = new NotificationChannel(
                            HoldService.CHANNEL, "播放", NotificationManager.IMPORTANCE_LOW);
                    c.setShowBadge(false);
                    nm.createNotificationChannel(c);
                }
            } catch (Exception ignore) {}
        }
    }
}
