/*
 * Files of the camera capture queue under <files dir>/captures: <id>.ready holds the photo and
 * <id>.json its record. Ids become file names, so only the 36-character form is accepted.
 */
package privatecloud.onestop.camera;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

public final class CaptureQueue {
    private CaptureQueue() { }

    static String identifier(String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("Capture id is not valid");
        return id;
    }

    public static File file(Context context, String id, String suffix) { return new File(new File(context.getFilesDir(), "captures"), id + suffix); }

    static JSONObject read(File file) throws Exception { return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }

    /**
     * The record is written to a temporary file and renamed over the old one, so a reader never
     * sees half a record.
     */
    public static void write(File file, JSONObject json) throws IOException {
        file.getParentFile().mkdirs();
        File temporary = new File(file.getPath() + ".tmp");
        Files.write(temporary.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
