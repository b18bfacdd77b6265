/*
 * Tests the capture queue from sharing a photo to its upload, against StubServer, which stores
 * each upload as captures/<id>.jpg and <id>.json in its data folder. Captures are either queued
 * through MainActivity's share handling or written straight into the app's queue by queue, and
 * CameraConnection.run(...).get() waits for an upload pass to end. The checks cover face review
 * and its labels, captures of an earlier pairing, a refused upload that keeps its files, and which
 * ids CaptureQueue accepts.
 */
package privatecloud.onestop.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.branovan.onestop.mobile.MainActivity;
import com.branovan.onestop.mobile.ServerTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CaptureTest extends ServerTest {
    /**
     * Files that StubServer stored under its data folder, not the app's own queue.
     */
    private File uploaded(String id, String suffix) { return new File(data, "captures/" + id + suffix); }

    /** Queues a capture of the current pairing, as MainActivity does, with the given extra fields. */
    private String queue(String fields) throws Exception {
        var id = UUID.randomUUID().toString();
        var settings = context.getSharedPreferences("settings", 0);
        photo(CaptureQueue.file(context, id, ".ready"));
        // The record is tagged with the current pairing and origin, so the upload pass treats it
        // as its own. The fields argument is appended inside the object and must start with a
        // comma.
        write(CaptureQueue.file(context, id, ".json"), "{\"device\":\"" + settings.getString("deviceId", "") + "\",\"origin\":\"" + settings.getString("origin", "") + "\"" + fields + "}");
        return id;
    }

    @Test public void sharedPhotoIsBackedUp() throws Exception {
        var photo = photo(folder.newFile());
        var share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Robolectric.buildActivity(MainActivity.class, share).setup();
        // Before sign-in the share is refused before any file is written, so the queue folder is
        // not even created.
        assertEquals("Sign in before backing up photos.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "captures").exists());

        signedIn();
        Robolectric.buildActivity(MainActivity.class, share).setup();
        // The worker runs one pass at a time, in order, so waiting on this pass also waits for the
        // passes the activities started.
        CameraConnection.run(context).get();
        var uploads = new File(data, "captures").listFiles((folder, name) -> name.endsWith(".jpg"));
        assertEquals(1, uploads.length);
        // The bytes must survive the Base64 round trip unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploads[0].toPath()));
        // After a 200 answer, both the photo and its record are removed from the app's queue.
        assertEquals(0, new File(context.getFilesDir(), "captures").list().length);
    }

    @Test public void namedFacesAreUploadedWithTheirLabels() throws Exception {
        signedIn();
        // With faces already stored and no review done, the upload pass leaves the capture alone,
        // so no record reaches the server.
        var id = queue(",\"pendingFaces\":[{\"x\":10,\"y\":10,\"width\":20,\"height\":30},{\"x\":50,\"y\":20,\"width\":20,\"height\":30}]");
        CameraConnection.run(context).get();
        assertFalse(uploaded(id, ".json").exists());
        // The pass returns before posting a review alert for faces already stored, so the test
        // posts it here.
        CaptureFaceReview.notifyPending(context, id);
        var manager = context.getSystemService(NotificationManager.class);
        var review = Robolectric.buildActivity(CaptureFaceReview.class, shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent()).setup().get();
        var layout = (LinearLayout) ((ScrollView) ((android.view.ViewGroup) review.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        var fields = new ArrayList<EditText>();
        for (int index = 0; index < layout.getChildCount(); index++)
            if (layout.getChildAt(index) instanceof EditText field) fields.add(field);
        assertEquals(2, fields.size());
        // Only the second face is named, with spaces around the name. The assertions below expect
        // one label, trimmed, with that face's x of 50.
        fields.get(1).setText(" Grace ");
        ((Button) layout.getChildAt(layout.getChildCount() - 1)).performClick();
        assertTrue(review.isFinishing());
        assertEquals(0, manager.getActiveNotifications().length);
        CameraConnection.run(context).get();
        var labels = new JSONObject(Files.readString(uploaded(id, ".json").toPath())).getJSONArray("faceLabels");
        assertEquals(1, labels.length());
        assertEquals("Grace", labels.getJSONObject(0).getString("name"));
        assertEquals(50, labels.getJSONObject(0).getInt("x"));
    }

    @Test public void captureOfAnotherPairingIsNeitherReviewedNorUploaded() throws Exception {
        var main = signedIn().get();
        // Waits for the passes the activity started, before the capture is queued.
        CameraConnection.run(context).get();
        var id = queue(",\"facesReviewed\":true,\"faceLabels\":[]");
        // A second sign-in makes a new pairing id, leaving the queued capture with the old one.
        signIn(main, server, "lovelace");
        var review = Robolectric.buildActivity(CaptureFaceReview.class, CaptureFaceReview.intent(context, id)).setup().get();
        assertTrue(review.isFinishing());
        assertEquals("This capture is no longer awaiting review.", ShadowToast.getTextOfLatestToast());
        CameraConnection.run(context).get();
        // The capture stays queued and nothing reaches the server.
        assertTrue(CaptureQueue.file(context, id, ".json").exists());
        assertFalse(uploaded(id, ".jpg").exists());
    }

    @Test public void refusedUploadKeepsTheCapture() throws Exception {
        signedIn();
        // The expired cookie makes StubServer answer 401, so the upload fails and the capture must
        // stay.
        expireSession();
        var id = queue(",\"facesReviewed\":true,\"faceLabels\":[]");
        CameraConnection.run(context).get();
        assertTrue(CaptureQueue.file(context, id, ".ready").exists());
        assertTrue(CaptureQueue.file(context, id, ".json").exists());
        assertFalse(uploaded(id, ".jpg").exists());
    }

    @Test public void identifierAcceptsOnlyCaptureIds() throws Exception {
        var id = UUID.randomUUID().toString();
        assertEquals(id, CaptureQueue.identifier(id));
        // These are refused: a path with "../", upper-case letters, 37 characters, and null.
        for (var bad : new String[]{"../" + id.substring(3), id.toUpperCase(), id + "0", null})
            assertThrows(IOException.class, () -> CaptureQueue.identifier(bad));
    }
}
