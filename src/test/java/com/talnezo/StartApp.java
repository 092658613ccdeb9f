package com.talnezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.CloudProgressServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start command (README), left out of the plain test run: the host's part. It starts the
 * cloud stub server and points the app at it, launches MainActivity, hands each URL of -Durls (split on
 * spaces) to the WebView as a page navigation, runs the main looper, and prints what the app ran in its
 * page and its JSON files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        CloudProgressServer server = new CloudProgressServer();
        UploadProgressAndExtractChanges.mobileAppUrl = server.url();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run();

        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (!url.isEmpty()) {
                System.out.println("> " + url);
                MainActivity.view.loadUrl(url);
                run();
            }
        }

        System.out.println("Calls the app made in its page:");
        for (String call : PageWebView.calls) {
            System.out.println("  " + call);
        }

        System.out.println("The app's files:");
        for (String name : activity.fileList()) {
            System.out.println("  " + name + ": " + activity.readFile(name).trim());
        }

        server.stop();
    }

    /** Runs the main looper for a second, long enough for the cloud sync in the background. */
    private static void run() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
