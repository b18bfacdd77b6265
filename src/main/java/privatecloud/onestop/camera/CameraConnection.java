/*
 * Uploads the capture queue. run starts one pass on the worker thread, which takes one pass at a
 * time. Each capture of the current pairing has its faces detected once; found faces wait for
 * CaptureFaceReview, and a reviewed capture is posted with its labels and deleted once the server
 * answers 200. A capture that fails stays for the next pass and the others go on.
 */
package privatecloud.onestop.camera;

import android.content.Context;

import com.branovan.onestop.mobile.SecureStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CameraConnection {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(work -> new Thread(work, "OneStop-camera-upload"));

    private CameraConnection() { }

    public static Future<?> run(Context context) {
        var application = context.getApplicationContext();
        return WORKER.submit(() -> {
            var records = new File(application.getFilesDir(), "captures").listFiles((folder, name) -> name.endsWith(".json"));
            if (records == null) return;
            for (var record : records) {
                try { upload(application, record.getName().substring(0, record.getName().length() - 5)); }
                catch (Exception ignored) { }
            }
        });
    }

    private static void upload(Context context, String id) throws Exception {
        var preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        var file = CaptureQueue.file(context, CaptureQueue.identifier(id), ".json");
        var photo = CaptureQueue.file(context, id, ".ready");
        var capture = CaptureQueue.read(file);
        if (!capture.getString("device").equals(preferences.getString("deviceId", ""))
                || !capture.getString("origin").equals(preferences.getString("origin", ""))) return;
        if (!capture.optBoolean("facesReviewed")) {
            // Faces already stored wait for the review screen.
            if (capture.has("pendingFaces")) return;
            var faces = CaptureFaceReview.detect(photo);
            if (faces.length() > 0) {
                CaptureQueue.write(file, capture.put("pendingFaces", faces));
                CaptureFaceReview.notifyPending(context, id);
                return;
            }
            CaptureQueue.write(file, capture.put("faceLabels", new JSONArray()).put("facesReviewed", true));
        }
        var connection = post(capture.getString("origin") + "/api/camera/captures", new SecureStore(context).get("cookie"), new JSONObject()
                .put("id", id).put("device", capture.getString("device"))
                .put("photo", Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())))
                .put("faceLabels", capture.getJSONArray("faceLabels")));
        try { if (connection.getResponseCode() != 200) throw new IOException("Upload refused"); }
        finally { connection.disconnect(); }
        photo.delete();
        file.delete();
    }

    /**
     * Sends body as JSON and returns the connection, whose answer the caller reads and closes.
     */
    public static HttpURLConnection post(String address, String cookie, JSONObject body) throws IOException {
        var connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return connection;
    }
}
