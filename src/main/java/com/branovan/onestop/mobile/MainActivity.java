/*
 * The app's start. It signs in to a private cloud server, turns story alerts on and off, opens a
 * story from its alert, and queues a photo shared to the app for backup. onCreate resumes the
 * story check and any waiting upload.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

import privatecloud.onestop.camera.CameraConnection;
import privatecloud.onestop.camera.CaptureQueue;

/**
 * The three fields keep the text boxes that onCreate builds, so signIn can read them when the
 * button is pressed.
 */
public final class MainActivity extends Activity {
    private EditText server, user, password;

    /**
     * Passes to StoryJob.schedule. It is called from onCreate, after the alert switch changes and
     * after a permission answer, so each of these brings the job in line with the saved switch and
     * the permission.
     */
    public static void schedule(Context context) { StoryJob.schedule(context); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("OneStop Photos");
        var layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is turned into pixels for the padding; at a density of 2.0 that is 32 pixels on
        // each side.
        var padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // The order of adding fixes the child positions: server 0, user 1, password 2, Sign in 3,
        // Story alerts 4. The tests look views up by these indexes.
        server = field(layout, "Server address (https://…)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        user = field(layout, "User name", InputType.TYPE_CLASS_TEXT);
        password = field(layout, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        var signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(clicked -> signIn());
        layout.addView(signIn);
        var alerts = new Switch(this);
        alerts.setText("Story alerts");
        // The switch starts from the saved "enabled" value in "story-alerts", and is off when
        // nothing was saved yet.
        alerts.setChecked(getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("enabled", false));
        alerts.setOnCheckedChangeListener((button, on) -> {
            // apply changes the in-memory preferences at once, so the schedule call below already
            // sees the new value.
            getSharedPreferences("story-alerts", MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
            // Permission is asked for only when alerts are turned on without it. The answer
            // arrives in onRequestPermissionsResult, which schedules again.
            if (on && !StoryJob.permitted(this)) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            schedule(this);
        });
        layout.addView(alerts);
        setContentView(layout);
        // Each start re-applies the story schedule, starts an upload pass for captures left in the
        // queue, and handles the launching intent, such as a story alert or a shared photo.
        schedule(this);
        CameraConnection.run(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handle(intent);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { schedule(this); }

    private EditText field(LinearLayout layout, String hint, int type) {
        var field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setInputType(type);
        layout.addView(field);
        return field;
    }

    /**
     * signIn reports from a background thread, and a Toast must be shown from the UI thread.
     */
    private void message(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

    private void signIn() {
        // Only the user name is trimmed here. The address is trimmed by ServerPolicy.normalize,
        // and the password is kept exactly as typed.
        String address = server.getText().toString(), name = user.getText().toString().trim(), secret = password.getText().toString(), origin;
        try { origin = ServerPolicy.normalize(address); }
        catch (IllegalArgumentException error) { origin = ""; }
        if (origin.isEmpty() || name.isEmpty() || secret.isEmpty()) { message("Enter an http:// or https:// server address, a user name and a password."); return; }
        var target = origin;
        new Thread(() -> {
            try {
                var connection = CameraConnection.post(target + "/api/auth/login", "", new JSONObject().put("username", name).put("password", secret));
                try {
                    var cookie = connection.getHeaderField("Set-Cookie");
                    // A refused sign-in throws before anything is stored, so the earlier server,
                    // cookie and pairing stay as they were.
                    if (connection.getResponseCode() != 200 || cookie == null) throw new IOException("Sign-in refused");
                    var store = new SecureStore(this);
                    store.put("server", target);
                    // Only the name=value part is sent back; the attributes after it are dropped.
                    store.put("cookie", cookie.split(";", 2)[0].trim());
                    // Signing in makes a new pairing, so captures of an earlier one are not sent.
                    getSharedPreferences("settings", MODE_PRIVATE).edit().putString("origin", target).putString("deviceId", UUID.randomUUID().toString()).apply();
                } finally { connection.disconnect(); }
                message("Signed in.");
            } catch (Exception error) { message("Sign-in failed. Check the address, user name and password."); }
        }, "OneStop-sign-in").start();
    }

    private void handle(Intent intent) {
        // An alert carries the story id. The story opens in a viewer for <server>/memories/<id>,
        // and only when a server was signed in to.
        var storyId = intent.getStringExtra("storyId");
        var store = new SecureStore(this);
        if (storyId != null && !store.get("server").isEmpty())
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store.get("server") + "/memories/" + storyId)));
        // Only a shared item goes on to be queued; other intents stop here.
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        var settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Both a session cookie and a pairing id are needed, since the record below is tagged with
        // the pairing and the upload sends the cookie.
        if (store.get("cookie").isEmpty() || settings.getString("deviceId", "").isEmpty()) { message("Sign in before backing up photos."); return; }
        try (InputStream input = getContentResolver().openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // A random UUID string is 36 lowercase hex digits and dashes, the only id form that
            // CaptureQueue.identifier accepts when the upload pass reads the record.
            var id = UUID.randomUUID().toString();
            var part = CaptureQueue.file(this, id, ".part");
            part.getParentFile().mkdirs();
            Files.copy(input, part.toPath());
            // The photo is complete before its record appears, so an upload pass never sees half of it.
            if (!part.renameTo(CaptureQueue.file(this, id, ".ready"))) throw new IOException("Photo could not be queued");
            // The record ties the capture to the current pairing and origin. An upload pass skips
            // records whose device or origin no longer match the settings, so signing in again
            // leaves this capture unsent.
            CaptureQueue.write(CaptureQueue.file(this, id, ".json"), new JSONObject().put("device", settings.getString("deviceId", "")).put("origin", settings.getString("origin", "")));
            message("Photo queued for backup.");
        } catch (Exception error) { message("Could not queue the shared photo."); }
        // The pass starts whether or not queuing worked, so captures already waiting are tried as
        // well.
        CameraConnection.run(this);
    }
}
