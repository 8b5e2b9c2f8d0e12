/*
 * Robolectric tests that call the AudioHold plugin the way the web page does, by posting messages
 * to the bridge's JavaScript interface, and then check what the plugin left behind: the static
 * holding flag, the notification channel, the permission request and the foreground HoldService.
 * Each test launches a fresh MainActivity, sends a call, waits for the plugin thread and reads the
 * reply from the web view. Robolectric only records service starts, so the tests build and start
 * HoldService themselves from the recorded intent. AudioHold.holding is static and shared across
 * tests, so it is reset before each one.
 */
package com.wellaza.counter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Calls AudioHold the way the page does: through the bridge's "androidBridge" interface. */
@RunWith(RobolectricTestRunner.class)
public class AudioHoldTest {

    private ActivityController<MainActivity> app;
    private Application context;

    @Before
    public void launch() {
        // The flag is static and would otherwise carry over from an earlier test in the same JVM.
        AudioHold.holding = false;
        // setup() runs the full launch lifecycle, so the bridge and its web view exist before any
        // message is sent.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        context = RuntimeEnvironment.getApplication();
    }

    /** Posts what native-bridge.js posts, waits for the plugin thread, and returns the reply. */
    private String send(String method, String options) throws InterruptedException {
        Bridge bridge = app.get().getBridge();
        // The bridge registers its message handler on the web view under "androidBridge", and the
        // shadow web view hands back that registered object.
        MessageHandler handler =
                (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The callbackId is the method name plus "1", for example "start1", so the reply can be
        // matched below. The options are spliced in as raw JSON text, so callers must pass valid
        // JSON.
        handler.postMessage("{\"callbackId\":\"" + method + "1\",\"pluginId\":\"AudioHold\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        // The plugin call runs on the bridge's own thread, and this countdown is queued behind it
        // there. Once the latch opens, the call has been handled.
        bridge.execute(done::countDown);
        // Fails after ten seconds instead of hanging the test run.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The reply reaches the web view through the main looper, so pending main-thread work is
        // drained before it is read.
        ShadowLooper.idleMainLooper();
        String reply = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Checks that the last evaluated script is this call's reply and not an earlier one.
        assertTrue(reply, reply.contains("\"callbackId\":\"" + method + "1\""));
        return reply;
    }

    private void call(String method, String options) throws InterruptedException {
        String reply = send(method, options);
        assertTrue(reply, reply.contains("\"success\":true"));
    }

    /** Runs the service that was started, as the system would. */
    private ServiceController<HoldService> runStartedService() {
        // Each call takes the oldest recorded start intent, so every start call needs its own
        // runStartedService. The start command uses flags 0 and startId 1.
        return Robolectric.buildService(HoldService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static String text(HoldService service) {
        // String.valueOf turns absent text into "null" rather than throwing.
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void startMakesChannelAsksPermissionAndHoldsInForeground() throws Exception {
        call("start", "{\"title\":\"晨课\"}");
        assertTrue(AudioHold.holding);

        NotificationChannel channel =
                context.getSystemService(NotificationManager.class).getNotificationChannel(HoldService.CHANNEL);
        assertEquals("播放", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
        // No permission is granted here, yet the service below was still started.
        assertEquals(501, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        HoldService service = runStartedService().get();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        Notification notif = shadowOf(service).getLastForegroundNotification();
        assertEquals(HoldService.CHANNEL, notif.getChannelId());
        assertEquals(R.drawable.ic_notif, notif.getSmallIcon().getResId());
        assertEquals("点点计数", String.valueOf(notif.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The notification body is "正在播放 · " followed by the title passed to start.
        assertEquals("正在播放 · 晨课", text(service));
        assertTrue((notif.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notif.contentIntent).getSavedIntent().getComponent().getClassName());
        // The session field is private, so it is read by reflection.
        assertTrue(((MediaSession) ReflectionHelpers.getField(service, "ms")).isActive());
    }

    @Test
    public void startWithPermissionAndNoTitleAsksNothingAndUsesDefault() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("start", "{}");
        // An empty title is treated like a missing one: both starts below fall back to "念诵".
        call("start", "{\"title\":\"\"}");
        // With the permission already granted, no request is made.
        assertNull(shadowOf(app.get()).getLastRequestedPermission());
        assertEquals("正在播放 · 念诵", text(runStartedService().get()));
        assertEquals("正在播放 · 念诵", text(runStartedService().get()));
    }

    @Test
    public void stopStopsServiceWhoseDestroyReleasesSessionAndClearsHolding() throws Exception {
        call("start", "{}");
        ServiceController<HoldService> service = runStartedService();
        MediaSession first = ReflectionHelpers.getField(service.get(), "ms");
        // A second start command on the same service replaces its session. The first session goes
        // inactive and the new one is active.
        service.startCommand(0, 2);
        MediaSession session = ReflectionHelpers.getField(service.get(), "ms");
        assertFalse(first.isActive());
        assertTrue(session.isActive());

        call("stop", "{}");
        assertFalse(AudioHold.holding);
        assertEquals(HoldService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());

        // The system may also end the service while holding; onDestroy clears the flag either way.
        AudioHold.holding = true;
        service.destroy();
        assertFalse(session.isActive());
        assertFalse(AudioHold.holding);
    }

    /** Refuses foreground service starts, as Android 12+ does for an app in the background. */
    @Implements(className = "android.app.ContextImpl")
    public static class RefusingContext extends ShadowContextImpl {
        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            // Any foreground start fails the way the system refusal does.
            throw new IllegalStateException("not allowed");
        }
    }

    @Test
    @Config(shadows = RefusingContext.class)
    public void startThatTheSystemRefusesRejectsAndClearsHolding() throws Exception {
        // Uses send rather than call because a failed reply is expected.
        String reply = send("start", "{}");
        assertTrue(reply, reply.contains("\"success\":false"));
        assertFalse(AudioHold.holding);
    }

    @Test
    public void closingTheAppClearsHolding() throws Exception {
        call("start", "{}");
        // Taking the activity through pause, stop and destroy must clear the flag without any stop
        // call.
        app.pause().stop().destroy();
        assertFalse(AudioHold.holding);
    }
}
