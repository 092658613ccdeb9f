/*
 * Tests uploading locally saved progress to a cloud server, driving the activity through page URLs
 * as the page would. Each test starts a CloudProgressServer and points
 * UploadProgressAndExtractChanges.mobileAppUrl at it before launching, so an upload always has a
 * server to reach. A test signs in, queues changes through the chunked unuploaded-changes
 * commands, and starts an upload from the sync button, a start or a stop. It then runs the main
 * looper until the page call or file state it expects appears. Assertions read the app's JSON
 * files and the recorded page calls.
 */
package com.talnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.CloudProgressServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudSyncTest extends AppTest {
    private CloudProgressServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudProgressServer();
        // The field is static, so it is set again for each test; the held-request test below
        // overwrites it with its own server's address.
        UploadProgressAndExtractChanges.mobileAppUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A sync needs both steps: the refused-upload test below saves the id and username without the
     * email, and its upload fails.
     */
    private void signIn() {
        navigate("#login#save#set-email#null#ada@example.com");
        navigate("#login#save#set-after-success-response-data#null#42#ada");
    }

    /** The page saves a solved Java puzzle, 3 coins and a won easy battle as unuploaded changes. */
    private void saveChanges() {
        saveChanges("5", 3);
    }

    /**
     * Resets the buffer, appends one percent-encoded chunk and commits it. With the defaults the
     * chunk decodes to
     * {"langProgress":{Java:{"puzzles":[5]}},"robotBattles":{"OOP":{"Easy":1}},"coins":3}, and
     * javaPuzzles is spliced into the puzzles array, so "5%2C7" gives [5,7].
     */
    private void saveChanges(String javaPuzzles, int coins) {
        navigate("#home#save#reset-unuploaded-changes-data-string#null");
        navigate("#home#save#add-unuploaded-changes-to-string#null#%7B%22langProgress%22%3A%7BJava:%7B%22puzzles%22%3A%5B" + javaPuzzles
                + "%5D%7D%7D%2C%22robotBattles%22%3A%7B%22OOP%22%3A%7B%22Easy%22%3A1%7D%7D%2C%22coins%22%3A" + coins + "%7D");
        navigate("#home#save#save-unuploaded-changes#null");
    }

    @Test
    public void theSyncButtonUploadsTheChangesAndStoresTheCloudProgress() throws Exception {
        launch();
        signIn();
        saveChanges();

        navigate("#home#save#upload-cloud-changes#null");
        // Waits for both the page callback and the written balance, since neither one alone shows
        // that the other has happened.
        await(() -> called("successfulCloudUpload(") && coins() == 3);

        // The last argument tells a button sync (true) from the sync on start asserted later
        // (false).
        assertTrue(PageWebView.calls.stream().anyMatch(call -> call.startsWith("successfulCloudUpload(") && call.endsWith(", true)")));
        JSONObject changes = file(MainActivity.unuploadedChangesFile);
        // After success the queued changes are cleared and zeroed, and their contents are merged
        // into the progress files: Java puzzle 5 and one easy OOP win.
        assertFalse(changes.getBoolean("has-changes"));
        assertEquals(0, changes.getJSONObject("data").getInt("coins"));
        assertEquals(0, changes.getJSONObject("data").getJSONObject("langProgress").getJSONObject("Java").getJSONArray("puzzles").length());
        assertEquals(5, file(MainActivity.langStatsFile).getJSONObject("Java").getJSONArray("puzzles").getInt(0));
        assertEquals(1, file(MainActivity.robotBattleWinsFile).getJSONObject("OOP").getInt("Easy"));

        // Clearing the calls and moving the clock 300 ms shows that the balance reaches the page
        // through a setCoins(3) call that runs only once time has passed.
        PageWebView.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(PageWebView.calls.contains("setCoins(3)"));
    }

    @Test
    public void changesSavedWhileTheUploadIsInFlightStayToBeUploaded() throws Exception {
        // The handler holds the upload mid-flight: arrived opens once the request is in, and the
        // reply waits until saved opens, so the page can save more changes in between.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch saved = new CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", exchange -> {
            arrived.countDown();
            try {
                saved.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] reply = "{\"progress\": \"{}\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        held.start();
        UploadProgressAndExtractChanges.mobileAppUrl = "http://127.0.0.1:" + held.getAddress().getPort();
        launch();
        signIn();
        saveChanges();

        navigate("#home#save#upload-cloud-changes#null");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // Saved while the first upload is held: puzzles [5,7] and 4 coins, with the easy win still
        // at 1.
        saveChanges("5%2C7", 4);
        saved.countDown();
        await(() -> called("successfulCloudUpload("));
        held.stop(0);

        // Only what was saved after the upload started stays queued. Coins are 4 - 3 = 1, puzzles
        // are [5,7] minus [5] = [7], easy wins are 1 - 1 = 0, and has-changes stays true.
        JSONObject changes = file(MainActivity.unuploadedChangesFile);
        assertTrue(changes.getBoolean("has-changes"));
        assertEquals(1, changes.getJSONObject("data").getInt("coins"));
        assertEquals("[7]", changes.getJSONObject("data").getJSONObject("langProgress").getJSONObject("Java").getJSONArray("puzzles").toString());
        assertEquals(0, changes.getJSONObject("data").getJSONObject("robotBattles").getJSONObject("OOP").getInt("Easy"));
    }

    @Test
    public void aSignedInUserSyncsOnStartAndOnStop() throws Exception {
        launch();
        signIn();

        // A second launch of a signed-in user syncs on its own. The false flag marks a sync the
        // button did not start, and the sync date is recorded.
        launch();
        await(() -> called("successfulCloudUpload("));
        assertTrue(PageWebView.calls.stream().anyMatch(call -> call.startsWith("successfulCloudUpload(") && call.endsWith(", false)")));
        assertFalse(file(MainActivity.unuploadedChangesFile).getString("last-cloud-sync-date").isEmpty());

        saveChanges();
        PageWebView.calls.clear();
        // Stopping the activity uploads the pending changes with no button press, as the merged
        // coins and puzzle confirm.
        controller.pause().stop();
        await(() -> !file(MainActivity.unuploadedChangesFile).getBoolean("has-changes") && coins() == 3);
        assertEquals(5, file(MainActivity.langStatsFile).getJSONObject("Java").getJSONArray("puzzles").getInt(0));
    }

    @Test
    public void aRefusedUploadFailsOnTheButtonOnly() throws Exception {
        launch();
        // signed in without an email, which the server refuses
        navigate("#login#save#set-after-success-response-data#null#42#ada");
        saveChanges();

        // The stop tries an upload first. A count of one shows that only the button's failed
        // upload is reported to the page.
        controller.pause().stop();
        navigate("#home#save#upload-cloud-changes#null");
        await(() -> called("failedCloudUpload()"));

        assertEquals(1, PageWebView.calls.stream().filter(call -> call.equals("failedCloudUpload()")).count());
        assertTrue(file(MainActivity.unuploadedChangesFile).getBoolean("has-changes"));
    }

    @Test
    public void nothingToUploadIsSaidOnTheButtonOnly() throws Exception {
        launch();
        signIn();

        // The stop's sync has nothing to send either, yet exactly one noChangesToUpload() reaches
        // the page, the one from the button.
        controller.pause().stop();
        navigate("#home#save#upload-cloud-changes#null");
        await(() -> called("noChangesToUpload()"));

        assertEquals(1, PageWebView.calls.stream().filter(call -> call.equals("noChangesToUpload()")).count());
    }

    @Test
    public void aUserWhoIsNotSignedInSendsNothing() throws Exception {
        launch();
        saveChanges();

        // No callback can be awaited here, so the test sleeps half a second and drains the looper.
        // It then checks that none of the three outcomes was reported and that the changes stay
        // queued.
        navigate("#home#save#upload-cloud-changes#null");
        Thread.sleep(500);
        idle();

        assertFalse(called("successfulCloudUpload(") || called("failedCloudUpload()") || called("noChangesToUpload()"));
        assertTrue(file(MainActivity.unuploadedChangesFile).getBoolean("has-changes"));
    }
}
