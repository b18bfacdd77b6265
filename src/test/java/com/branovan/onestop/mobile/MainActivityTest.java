/*
 * Drives MainActivity under Robolectric against the StubServer that ServerTest starts for each
 * test. The checks cover the form's layout, what sign-in stores on success and on refusal, the
 * story alert from switching it on to opening the story, and opening a story from the launching
 * intent. Sign-in goes through the real form and waits for its message, so each check sees the
 * preferences as the activity left them.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTest {
    @Test public void startsWithSignInForm() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Server address (https://…)", view(activity, 0).getHint().toString());
        assertEquals("Sign in", view(activity, 3).getText().toString());
        assertEquals("Story alerts", view(activity, 4).getText().toString());
    }

    @Test public void signInStoresServerCookieAndPairing() throws Exception {
        signedIn();
        var store = new SecureStore(context);
        var settings = context.getSharedPreferences("settings", 0);
        assertEquals(server, store.get("server"));
        // StubServer issues "session=<uuid>; Path=/; HttpOnly", so a match shows the attributes
        // were cut off before storing.
        assertTrue(store.get("cookie").matches("session=[a-f0-9-]{36}"));
        assertEquals(server, settings.getString("origin", ""));
        assertTrue(settings.getString("deviceId", "").matches("[a-f0-9-]{36}"));
    }

    @Test public void refusedSignInStoresNothing() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A path after the host fails ServerPolicy before any request is made. The second try
        // reaches the server and gets 401 for the wrong password.
        assertTrue(signIn(activity, server + "/photos", "lovelace").startsWith("Enter an http"));
        assertTrue(signIn(activity, server, "wrong").startsWith("Sign-in failed"));
        // Neither failure may leave a cookie or a pairing id behind.
        assertEquals("", new SecureStore(context).get("cookie"));
        assertEquals("", context.getSharedPreferences("settings", 0).getString("deviceId", ""));
    }

    @Test public void storyAlertIsPostedOnceADayAndOpensTheStory() throws Exception {
        var story = "0a1b2c3d-0000-4000-8000-00000000abcd";
        // StubServer serves these two files to the signed-in app: story alerts enabled, and one
        // ready story whose readyAt is now.
        write(new java.io.File(data, "preferences.json"), "{\"enabled\":true,\"storyNotifications\":true}");
        write(new java.io.File(data, "story-videos.json"), "{\"accountId\":\"a1\",\"stories\":[{\"id\":\"" + story + "\",\"title\":\"Beach day\",\"state\":\"ready\",\"readyAt\":"
                + System.currentTimeMillis() + ",\"artifacts\":[{\"kind\":\"video\",\"status\":\"pending\"}]}]}");
        // With the permission granted, turning the switch on asks for nothing.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        var controller = signedIn();
        var alerts = (Switch) view(controller.get(), 4);
        var scheduler = context.getSystemService(JobScheduler.class);
        var manager = context.getSystemService(NotificationManager.class);
        // The service is built directly so check can run at once instead of waiting for the
        // scheduler.
        var job = Robolectric.buildService(StoryJob.class).create().get();

        alerts.setChecked(true);
        assertNotNull(scheduler.getPendingJob(StoryJob.JOB));
        job.check();
        assertEquals(1, manager.getActiveNotifications().length);
        var notification = manager.getActiveNotifications()[0].getNotification();
        assertEquals(StoryJob.CHANNEL, notification.getChannelId());
        assertEquals("Beach day", notification.extras.getString("android.title"));
        // The alert's intent targets MainActivity. Delivering it through newIntent runs
        // onNewIntent, which opens the story page.
        var open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        var view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server + "/memories/" + story, view.getDataString());

        // Turning alerts off must cancel the job and remove the posted alert.
        alerts.setChecked(false);
        assertNull(scheduler.getPendingJob(StoryJob.JOB));
        assertEquals(0, manager.getActiveNotifications().length);
        // After alerts are turned on again, a second check posts no alert for the story already
        // shown.
        alerts.setChecked(true);
        job.check();
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test public void storyIdAtStartOpensTheStory() throws Exception {
        signedIn();
        // The story id comes in the launching intent, so onCreate, not onNewIntent, opens the
        // page.
        var intent = new Intent(context, MainActivity.class).putExtra("storyId", "0a1b2c3d-0000-4000-8000-00000000abcd");
        var activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(server + "/memories/0a1b2c3d-0000-4000-8000-00000000abcd", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
