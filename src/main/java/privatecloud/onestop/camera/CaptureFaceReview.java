/*
 * Shows a camera capture's detected faces so the user can name them before upload. detect finds
 * faces in a downscaled, upright preview and stores each box as percentages of that preview.
 * notifyPending posts a notification that opens this activity for one capture id. onCreate loads
 * the capture record, checks that it still belongs to the current pairing, and draws one crop and
 * one name field per stored box. save writes the non-blank names back into the record, marks it
 * reviewed, clears the notification and resumes the upload work.
 */
package privatecloud.onestop.camera;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovan.onestop.mobile.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureFaceReview extends Activity {
    /**
     * Used both as the notification channel id and to post in it, so the channel must exist before
     * notify.
     */
    private static final String CHANNEL = "capture-face-review";
    private final ArrayList<EditText> fields = new ArrayList<>();
    private JSONArray boxes;
    private JSONObject capture;
    private String captureId;

    /**
     * Decodes at a power-of-two sample size so the longer side ends up at most 960, then applies
     * the EXIF orientation so the result is upright. For example, 4000x3000 goes from sample 1 to
     * 2 (2000), 4 (1000) and then 8 (500), decoding to 500x375.
     */
    static Bitmap preview(File file) throws IOException {
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 960) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        var bitmap = BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bitmap == null) throw new IOException("Photo could not be opened for face review");
        var orientation = new ExifInterface(file.getPath()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        var matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f);
            case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f); }
            case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f); }
            default -> { }
        }
        var oriented = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the same object when the matrix is identity, so the source is
        // recycled only when a new bitmap was made.
        if (oriented != bitmap) bitmap.recycle();
        return oriented;
    }

    /**
     * Each box reaches 1.25 eye distances left and right of the face midpoint, one above it and
     * 1.8 below it, clipped to the image. Boxes that collapse after clipping are dropped.
     */
    static JSONArray detect(File file) throws Exception {
        var boxes = new JSONArray();
        var source = preview(file);
        try {
            // FaceDetector requires an even bitmap width
            var width = source.getWidth() & ~1;
            var height = source.getHeight();
            // Images too small to search give an empty array rather than an error.
            if (width < 4 || height < 4) return boxes;
            var evenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            try {
                new Canvas(evenBitmap).drawBitmap(source, 0, 0, null);
                // At most 20 faces are found; any more in the photo are ignored.
                var detected = new FaceDetector.Face[20];
                var count = new FaceDetector(width, height, detected.length)
                        .findFaces(evenBitmap, detected);
                for (var faceIndex = 0; faceIndex < count; faceIndex++) {
                    var center = new PointF();
                    detected[faceIndex].getMidPoint(center);
                    float distance = detected[faceIndex].eyesDistance();
                    // Midpoint (400,300) with eye distance 80 gives left 300, right 500, top 220
                    // and bottom 444.
                    float left = Math.max(0f, center.x - distance * 1.25f);
                    float right = Math.min(width, center.x + distance * 1.25f);
                    float top = Math.max(0f, center.y - distance);
                    float bottom = Math.min(height, center.y + distance * 1.8f);
                    if (right <= left || bottom <= top) continue;
                    // Boxes are stored as percentages of the preview size
                    boxes.put(new JSONObject()
                            .put("x", left * 100f / source.getWidth())
                            .put("y", top * 100f / height)
                            .put("width", (right - left) * 100f / source.getWidth())
                            .put("height", (bottom - top) * 100f / height));
                }
            } finally { evenBitmap.recycle(); }
        } finally { source.recycle(); }
        return boxes;
    }

    /**
     * The id travels as the scheme-specific part of the data URI, which onCreate reads back.
     */
    public static Intent intent(Context context, String id) throws IOException {
        CaptureQueue.identifier(id);
        return new Intent(context, CaptureFaceReview.class)
                .setData(Uri.fromParts("onestop-capture", id, null));
    }

    static void notifyPending(Context context, String id) throws Exception {
        var manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Photo face review", NotificationManager.IMPORTANCE_DEFAULT));
        // The request code is always 0, but the data URI differs per capture, so each capture gets
        // its own PendingIntent and FLAG_UPDATE_CURRENT only replaces that capture's extras.
        var pending = PendingIntent.getActivity(
                context, 0, intent(context, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Review faces before upload")
                .setContentText("Open OneStop Photos to name the people in your photo.")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        // The tag is the capture id with number 1, which is the same pair that save cancels.
        if (manager.areNotificationsEnabled()) manager.notify(id, 1, notification);
    }

    /**
     * The device and origin saved in the capture must match the current settings. A missing
     * setting reads as an empty string, and a missing key in the capture throws a JSONException.
     */
    private void checkOwner() throws Exception {
        var preferences = getSharedPreferences("settings", MODE_PRIVATE);
        if (!capture.getString("device").equals(preferences.getString("deviceId", ""))
                || !capture.getString("origin").equals(preferences.getString("origin", "")))
            throw new IOException("Capture pairing changed");
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the face crops out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setTitle("Name people in this photo");
        try {
            captureId = CaptureQueue.identifier(getIntent().getData().getSchemeSpecificPart());
            capture = CaptureQueue.read(CaptureQueue.file(this, captureId, ".json"));
            checkOwner();
            // A capture already reviewed closes at once, so reopening an old notification does
            // nothing.
            if (capture.optBoolean("facesReviewed")) { finish(); return; }
            boxes = capture.getJSONArray("pendingFaces");
            var source = preview(CaptureQueue.file(this, captureId, ".ready"));
            var scroll = new ScrollView(this);
            var layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            var padding = (int) (16 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            scroll.addView(layout);
            setContentView(scroll);

            var prompt = new TextView(this);
            prompt.setText("Enter a name for each person you recognize. Leave a name blank to skip that face.");
            layout.addView(prompt);
            for (var faceIndex = 0; faceIndex < boxes.length(); faceIndex++) {
                var box = boxes.getJSONObject(faceIndex);
                // Percentages scale to whatever size this preview decodes at. x = 40 on a
                // 750-pixel-wide preview gives pixel 300.
                var x = (int) (source.getWidth() * box.getDouble("x") / 100);
                var y = (int) (source.getHeight() * box.getDouble("y") / 100);
                // The crop width is at least 1 and no wider than what remains right of x, so
                // createBitmap stays inside the bitmap.
                var width = Math.min(source.getWidth() - x,
                        Math.max(1, (int) (source.getWidth() * box.getDouble("width") / 100)));
                var height = Math.min(source.getHeight() - y,
                        Math.max(1, (int) (source.getHeight() * box.getDouble("height") / 100)));
                var crop = new ImageView(this);
                crop.setImageBitmap(Bitmap.createBitmap(source, x, y, width, height));
                crop.setContentDescription("Face " + (faceIndex + 1));
                layout.addView(crop, ViewGroup.LayoutParams.MATCH_PARENT, padding * 8);
                var field = new EditText(this);
                field.setSingleLine(true);
                field.setHint("Name for face " + (faceIndex + 1));
                // Views with ids keep their typed text when the activity is recreated.
                field.setId(1000 + faceIndex);
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                layout.addView(field);
                // fields is kept in the same order as boxes, and save depends on that to pair each
                // name with its box.
                fields.add(field);
            }
            var continueButton = new Button(this);
            continueButton.setText("Continue upload");
            layout.addView(continueButton);
            continueButton.setOnClickListener(clicked -> save());
        } catch (Exception ignored) {
            Toast.makeText(this, "This capture is no longer awaiting review.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void save() {
        try {
            // The check runs again because the pairing may change while the screen stays open.
            checkOwner();
            var file = CaptureQueue.file(this, captureId, ".json");
            // The record is read again from disk instead of reusing capture, so changes written
            // since onCreate are kept.
            var current = CaptureQueue.read(file);
            // If another review already finished, nothing is written, but the notification is
            // still cleared and the upload resumed.
            if (!current.optBoolean("facesReviewed")) {
                var labels = new JSONArray();
                for (var index = 0; index < fields.size(); index++) {
                    var name = fields.get(index).getText().toString().trim();
                    if (name.isEmpty()) continue;
                    // Each box is copied through its JSON text, so adding the name does not change
                    // the shared boxes array. Blank fields give no label, so labels may be shorter
                    // than boxes or empty.
                    labels.put(new JSONObject(boxes.getJSONObject(index).toString()).put("name", name));
                }
                current.put("faceLabels", labels).put("facesReviewed", true);
                CaptureQueue.write(file, current);
            }
            getSystemService(NotificationManager.class).cancel(captureId, 1);
            MainActivity.schedule(this);
            CameraConnection.run(this);
            finish();
        } catch (Exception ignored) {
            // The screen stays open on failure so the user can press Continue again.
            Toast.makeText(this, "Could not resume backup. Try again.", Toast.LENGTH_LONG).show();
        }
    }
}
