/*
 * Tests what a launch does with the app's files and the first page load. It covers creating
 * defaults on a first start, keeping and migrating files that already exist, handing saved data to
 * the page, and answering #start-app according to premium state or prices. Existing files are
 * written with write() before launch so the activity finds them.
 */
package com.talnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void firstStartCreatesTheDefaultFiles() throws Exception {
        launch();

        JSONObject langStats = file(MainActivity.langStatsFile);
        // A first start writes six language entries with empty progress, zeroed robot battle wins,
        // a dark theme, id 0, empty project, purchase and challenge files, and a change record
        // with both flags false, then opens #start-app.
        assertEquals(6, langStats.length());
        assertEquals(0, langStats.getJSONObject("C++").getJSONArray("puzzles").length());
        assertEquals(0, file(MainActivity.robotBattleWinsFile).getJSONObject("OOP").getInt("Hard"));
        JSONObject user = file(MainActivity.basicUserInfoFile);
        assertEquals("dark", user.getString("color-mode"));
        assertEquals(0, user.getInt("id"));
        assertEquals("[]", activity.readFile(MainActivity.projectsFile).trim());
        assertEquals("{}", activity.readFile(MainActivity.purchasesInfoFile).trim());
        assertEquals("{}", activity.readFile(MainActivity.challengesChaptersProgressFile).trim());
        assertEquals("[]", activity.readFile(MainActivity.solvedChallengesFile).trim());
        JSONObject changes = file(MainActivity.unuploadedChangesFile);
        assertFalse(changes.getBoolean("has-changes"));
        assertFalse(changes.getBoolean("needs-to-do-legacy-cloud-upload"));
        assertEquals(MainActivity.webViewBaseUrl + "#start-app", MainActivity.view.getUrl());
    }

    @Test
    public void laterStartKeepsTheFilesAndMigratesOldData() throws Exception {
        // Old data: a language keyed JS and a user record without a color mode.
        write(MainActivity.langStatsFile, "{\"JS\":{\"tests\":{},\"puzzles\":[7],\"examGrades\":{}},"
                + "\"Java\":{\"tests\":{},\"puzzles\":[],\"examGrades\":{}}}");
        write(MainActivity.basicUserInfoFile, "{\"email\":\"ada@example.com\",\"username\":\"ada\",\"coins\":12,\"id\":3}");

        launch();

        JSONObject langStats = file(MainActivity.langStatsFile);
        // The JS entry is moved to JavaScript with its puzzles and a missing color mode becomes
        // dark. Coins are kept, and the install, which has no change record, is marked for the
        // legacy cloud upload.
        assertFalse(langStats.has("JS"));
        assertEquals(7, langStats.getJSONObject("JavaScript").getJSONArray("puzzles").getInt(0));
        JSONObject user = file(MainActivity.basicUserInfoFile);
        assertEquals("dark", user.getString("color-mode"));
        assertEquals(12, user.getInt("coins"));
        assertTrue(file(MainActivity.unuploadedChangesFile).getBoolean("needs-to-do-legacy-cloud-upload"));
    }

    @Test
    public void firstPageLoadHandsTheSavedDataToThePage() throws Exception {
        write(MainActivity.basicUserInfoFile, "{\"email\":\"ada@example.com\",\"username\":\"ada\",\"coins\":12,\"id\":0}");
        write(MainActivity.purchasesInfoFile, "{\"purchaseToken\":\"tok\",\"orderID\":\"GPA.1\",\"verified-with-server\":false}");

        launch();

        // Language stats reach the page in chunks. The text between each call's quotes may be at
        // most 101 characters, and the chunks joined in order must equal the file exactly; the
        // append drops the prefix and the closing quote and parenthesis.
        StringBuilder langStats = new StringBuilder();
        for (String call : PageWebView.calls) {
            if (call.startsWith("addContentToLangScoresString('")) {
                assertTrue(call.length() <= "addContentToLangScoresString('')".length() + 101);
                langStats.append(call, "addContentToLangScoresString('".length(), call.length() - 2);
            }
        }
        assertEquals(activity.readFile(MainActivity.langStatsFile), langStats.toString());
        // Along with the saved user data, the order ID is passed on, the unverified token is sent
        // for validation and a legacy cloud upload is asked for.
        assertTrue(PageWebView.calls.containsAll(Arrays.asList("resetLangScores()", "stringToJSONForLangStats()",
                "stringToJSONForRobotBattles()", "stringToJsonForUnlockedProjects()", "solvedChallengesStringToJson()",
                "challengesCharptersStringToJson()", "setLastCloudSyncDate(\"\")", "setCoins(12)", "initializeDivision()",
                "setOrderID('GPA.1')", "initializeBasicData('ada@example.com','ada',0, 'dark')", "uploadCloudProgressLegacy()",
                "sendPurchaseValidateRequest('tok', 'com.talnezo', 'Android', 'coding_champ_one_month');")));
    }

    @Test
    public void startAppActivatesPremiumOrFillsThePrices() throws Exception {
        launch();
        navigate("#start-app");
        // With no products, the page gets only startApp().
        assertEquals("startApp()", PageWebView.calls.get(PageWebView.calls.size() - 1));

        // offered year first: the prices are told apart by the products' titles
        BillingClient.products.add(new SkuDetails("coding_champ_one_year", "1 Year", "$19.99"));
        BillingClient.products.add(new SkuDetails("coding_champ_one_month", "1 Month", "$1.99"));
        // Each launch creates a new activity, while the BillingClient lists keep their contents
        // until the next test.
        launch();
        PageWebView.calls.clear();
        navigate("#start-app");
        assertEquals(Arrays.asList("startApp()", "setBillingPrices(\"$1.99\",\"$19.99\");"), PageWebView.calls);

        // An owned purchase replaces the prices with activatePremium().
        BillingClient.purchases.add(new Purchase("GPA.2", "tok", 1L));
        launch();
        PageWebView.calls.clear();
        navigate("#start-app");
        assertEquals(Arrays.asList("startApp()", "activatePremium()"), PageWebView.calls);
    }

    /**
     * Writes a private app file before launch, so the activity starts as if the data were already
     * saved; mode 0 is MODE_PRIVATE and replaces any existing file.
     */
    private static void write(String name, String data) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(data.getBytes());
        }
    }
}
