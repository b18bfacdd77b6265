/*
 * Base for the Robolectric tests that need a server. Before each test it makes an empty data
 * folder, starts a StubServer on it for user "ada" with password "lovelace", and stops the server
 * afterwards. The helpers reach the sign-in form's views by position, fill and submit the form,
 * wait for its message, and write photos and text files for the server or the capture queue.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import onestop.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against the stub server, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected Context context;
    protected File data;
    protected StubServer stub;
    protected String server;

    @Before public void startStub() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = folder.newFolder("data");
        // Port 0 lets the system pick a free port; port() reads the one chosen.
        stub = new StubServer(data.toPath(), "ada", "lovelace", 0);
        server = "http://127.0.0.1:" + stub.port();
    }

    @After public void stopStub() { stub.stop(); }

    /** The form's views in order: server, user, password, Sign in, Story alerts. */
    protected static TextView view(MainActivity activity, int index) {
        // The content view's first child is the LinearLayout that MainActivity builds, so index
        // counts its views in the order they were added.
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /** Fills the sign-in form, presses Sign in and waits for its message. */
    protected static String signIn(MainActivity activity, String address, String password) throws Exception {
        // Clearing old toasts makes the loop below wait for this sign-in's message rather than an
        // earlier one.
        ShadowToast.reset();
        view(activity, 0).setText(address);
        view(activity, 1).setText("ada");
        view(activity, 2).setText(password);
        view(activity, 3).performClick();
        // Sign-in answers on its own thread and posts its toast to the main looper. The loop idles
        // that looper every 20 ms for up to 500 tries, about 10 seconds, and returns null if no
        // message came.
        for (int tries = 0; ShadowToast.getLatestToast() == null && tries < 500; tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected ActivityController<MainActivity> signedIn() throws Exception {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(signIn(controller.get(), server, "lovelace").startsWith("Signed in"));
        return controller;
    }

    /**
     * StubServer accepts only sessions it issued, so this cookie gets 401 on every signed-in call.
     */
    protected void expireSession() { new SecureStore(context).put("cookie", "session=expired"); }

    protected static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 320 by 240 black image saved as JPEG gives a real photo file to share or upload.
        ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    protected static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
