package com.talnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void firstStartCreatesTheDefaultFiles() throws Exception {
        launch();

        JSONObject langStats = file(MainActivity.langStatsFile);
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
        write(MainActivity.langStatsFile, "{\"JS\":{\"tests\":{},\"puzzles\":[7],\"examGrades\":{}},"
                + "\"Java\":{\"tests\":{},\"puzzles\":[],\"examGrades\":{}}}");
        write(MainActivity.basicUserInfoFile, "{\"email\":\"ada@example.com\",\"username\":\"ada\",\"coins\":12,\"id\":3}");

        launch();

        JSONObject langStats = file(MainActivity.langStatsFile);
        assertFalse(langStats.has("JS"));
        assertEquals(7, langStats.getJSONObject("JavaScript").getJSONArray("puzzles").getInt(0));
        JSONObject user = file(MainActivity.basicUserInfoFile);
        assertEquals("dark", user.getString("color-mode"));
        assertEquals(12, user.getInt("coins"));
        assertTrue(file(MainActivity.unuploadedChangesFile).getBoolean("needs-to-do-legacy-cloud-upload"));
    }

    private static void write(String name, String data) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(data.getBytes());
        }
    }
}
