/*
 * Runs a periodic background job that may post one notification about a photo memory story made
 * ready today. The story must be one whose video is still pending. schedule registers the
 * persisted job, or cancels it and clears alerts when local alerts are off or notifications are
 * not permitted. onStartJob runs check on a worker thread, and onStopJob sets the stopped flag
 * that read and check poll so they abandon work. clearAlerts and the posting step share the class
 * lock and alertGeneration, so a check that began before a clear cannot post after it.
 */
package com.branovan.onestop.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoryJob extends JobService {
    /**
     * Channel id used when creating the channel, when building notifications, and by clearAlerts
     * to pick which active notifications to cancel.
     */
    static final String CHANNEL = "onestop-memories";
    /**
     * Fixed job id, so schedule can both find the pending job and cancel it.
     */
    static final int JOB = 2112;
    /**
     * Set by onStopJob on the main thread and read by the worker thread. Each start resets it.
     */
    final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Acts only when the package name matches. It bumps the generation before cancelling, under
     * the class lock, so a check already in flight sees the change and skips posting.
     */
    static synchronized void clearAlerts(Context context) {
        if (!"privatecloud.onestop.camera".equals(context.getPackageName())) return;
        alertGeneration++;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (var notification : manager.getActiveNotifications())
            if (CHANNEL.equals(notification.getNotification().getChannelId()))
                manager.cancel(notification.getTag(), notification.getId());
    }
    static boolean permitted(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices always
        // count as permitted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!context.getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("enabled", false) || !permitted(context)) {
            scheduler.cancel(JOB);
            clearAlerts(context);
            return;
        }
        // Schedules only when no job is pending, so repeated calls keep the existing periodic
        // timing instead of replacing it.
        if (scheduler.getPendingJob(JOB) == null) scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, StoryJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresBatteryNotLow(true).setPersisted(true).setPeriodic(15 * 60_000L).build());
    }
    /**
     * Returning true keeps the job alive until jobFinished. jobFinished is skipped once stopped,
     * since the system has already ended the job. Passing false means a failed run is not
     * rescheduled beyond its normal period.
     */
    @Override public boolean onStartJob(JobParameters params) {
        stopped.set(false);
        new Thread(() -> {
            try { check(); }
            catch (Exception ignored) { if (!stopped.get()) jobFinished(params, false); return; }
            catch (Throwable error) { if (!stopped.get()) jobFinished(params, false); throw error; }
            if (!stopped.get()) jobFinished(params, false);
        }, "OneStop-story-check").start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { stopped.set(true); return true; }
    byte[] read(String server, String cookie, String path, int maximum) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            // With redirects off, a redirect's own status code reaches the 200 check and the read
            // fails.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Cookie", cookie);
            // A declared length above the cap fails before any body is read. A missing length
            // reports -1, so the loop below enforces the cap on the bytes actually read.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > maximum) throw new IOException("Story unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Checks cancellation between chunks, so a stopped job aborts mid-download.
                    if (stopped.get() || output.size() + count > maximum) throw new IOException("Story read cancelled");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
    /**
     * JSON bodies are capped at 1 MiB and decoded as UTF-8.
     */
    JSONObject get(String server, String cookie, String path) throws Exception { return new JSONObject(new String(read(server, cookie, path, 1_048_576), StandardCharsets.UTF_8)); }
    /**
     * Returns null when the download fails or the bytes don't decode as an image. Other exceptions
     * propagate to check.
     */
    Bitmap preview(String server, String cookie, String path) {
        try {
            byte[] bytes = read(server, cookie, path, 2_097_152);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // The first pass reads only the dimensions. Non-positive sizes mean the decoder did
            // not recognise the data.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) options.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        catch (IOException ignored) { return null; }
    }
    Notification memoryAlert(JSONObject story, Bitmap bitmap, PendingIntent open) {
        int icon = getResources().getIdentifier("ic_stat_photos", "drawable", getPackageName());
        String title = story.optString("title").trim();
        int count = story.optInt("count");
        // The server's detail is used only when a cover photo id is present. Otherwise count gives
        // "1 photo" or "5 photos", and 0 gives the library fallback.
        String detail = story.has("coverPhotoId") ? story.optString("detail") : ""; if (detail.isEmpty()) detail = count > 0 ? count + " photo" + (count == 1 ? "" : "s") : "From your photo library";
        // Public version shown on a secure lock screen, carrying only a generic title.
        Notification publicVersion = new Notification.Builder(this, CHANNEL).setSmallIcon(icon).setContentTitle("New photo memory").build();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(icon).setColor(0xffb83270).setContentTitle(title.isEmpty() ? "A photo memory" : title).setContentText(detail).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion).setAutoCancel(true).setContentIntent(open);
        if (bitmap != null) {
            // Center-cropped 128x128 copy for the collapsed large icon. The full bitmap goes to
            // the expanded style.
            builder.setLargeIcon(ThumbnailUtils.extractThumbnail(bitmap, 128, 128));
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(detail));
        }
        return builder.build();
    }
    static volatile long alertGeneration;
    /**
     * Snapshots the generation first, so a clearAlerts during the network calls below invalidates
     * this run.
     */
    void check() throws Exception {
        long generation = alertGeneration;
        if (!permitted(this) || !getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("enabled", false)) return;
        SecureStore store = new SecureStore(this); String server = store.get("server"), cookie = store.get("cookie");
        if (cookie.isEmpty() || server.isEmpty()) return;
        server = ServerPolicy.normalize(server);
        JSONObject preferences = get(server, cookie, "/api/media/memories/preferences");
        // Both server-side flags must be true. A missing key reads as false.
        if (!preferences.optBoolean("enabled") || !preferences.optBoolean("storyNotifications")) return;
        JSONObject response = get(server, cookie, "/api/media/story-videos"); JSONArray stories = response.optJSONArray("stories");
        String account = response.optString("accountId"); if (stories == null || account.isEmpty()) return;
        SharedPreferences seen = getSharedPreferences("story-alerts", MODE_PRIVATE);
        // The daily marker is keyed per server and account. The day string uses the device's
        // default time zone.
        String daily = "day:" + server + "/" + account, day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date());
        if (day.equals(seen.getString(daily, ""))) return;
        for (int index = 0; index < stories.length(); ++index) {
            JSONObject story = stories.getJSONObject(index);
            // readyAt falls back to createdAt. If both are missing the time is 0, which never
            // formats as today.
            if (!day.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date(story.optLong("readyAt", story.optLong("createdAt")))))) continue;
            // Requires a 36-character lowercase hex-and-hyphen id, state "ready", and no earlier
            // alert for this id.
            String storyId = story.optString("id"); if (!storyId.matches("[a-f0-9-]{36}") || !"ready".equals(story.optString("state")) || getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("seen:" + storyId, false)) continue;
            // Only stories with at least one video artifact still in "pending" status qualify.
            JSONArray artifacts = story.optJSONArray("artifacts"); boolean pendingVideo = false; if (artifacts != null) for (int artifactIndex = 0; artifactIndex < artifacts.length(); ++artifactIndex) { JSONObject artifact = artifacts.getJSONObject(artifactIndex); pendingVideo |= "video".equals(artifact.optString("kind")) && "pending".equals(artifact.optString("status")); } if (!pendingVideo) continue;
            // Tries the cover thumbnail first, then the story poster. The notification is still
            // posted if both return null.
            Bitmap photo = story.optString("coverPhotoId", "").matches("[a-f0-9-]{36}") ? preview(server, cookie, "/api/media/thumbnail/" + story.optString("coverPhotoId")) : null; if (photo == null && !stopped.get()) photo = preview(server, cookie, "/api/media/story-videos/" + storyId + "/poster");
            // Re-checks after the slow downloads, dropping the alert if the stored credentials,
            // permission or local setting changed meanwhile.
            if (stopped.get() || !cookie.equals(store.get("cookie")) || !server.equals(store.get("server")) || !permitted(this) || !getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("enabled", false)) return;
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating an existing channel again leaves a user-changed importance in place, which
            // the check further down relies on.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Memory stories", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(channel);
            // A per-story action and request code keep each story's PendingIntent distinct instead
            // of overwriting another story's extras.
            Intent route = new Intent(this, MainActivity.class).setAction("onestop.story." + storyId)
                    .putExtra("storyId", storyId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent open = PendingIntent.getActivity(this, storyId.hashCode(), route, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            synchronized (StoryJob.class) {
                // Same lock as clearAlerts, so a clear cannot slip between this check and notify.
                if (generation != alertGeneration || stopped.get()) return;
                // Re-reads the daily marker under the lock in case an overlapping run already
                // alerted today. It also skips posting when notifications or the channel are
                // blocked.
                if (!day.equals(seen.getString(daily, "")) && manager.areNotificationsEnabled() && manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    manager.notify(storyId.hashCode(), memoryAlert(story, photo, open));
                    // Marks the story seen and records today, blocking further alerts for this
                    // server and account until the date changes.
                    seen.edit().putBoolean("seen:" + storyId, true).putString(daily, day).apply();
                    return;
                }
            }
            // Only the first story that passes the filters is considered in each run, whether or
            // not it was posted.
            return;
        }
    }
}
