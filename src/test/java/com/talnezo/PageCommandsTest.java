/*
 * Tests the save commands the page sends as navigations of the form
 * #page#save#command#language#args, and checks the JSON files each one writes along with the coin
 * balance. Each test launches with no saved files, so balances start from the default and the coin
 * sums below add up within one test. Large JSON arrives through reset, add and save commands, and
 * the tests check that the pieces are joined before anything is parsed.
 */
package com.talnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PageCommandsTest extends AppTest {
    /**
     * Reads one language's entry from the language stats file.
     */
    private JSONObject lang(String language) throws Exception {
        return file(MainActivity.langStatsFile).getJSONObject(language);
    }

    @Test
    public void progressFromThePageIsWrittenToItsFiles() throws Exception {
        launch();

        // Balance step by step: a puzzle pays 1 (0 to 1), a test with score 8 pays 8 (to 9), the
        // exams command records grade B without paying (stays 9), a challenge pays 5 (to 14), and
        // unlocking project 4 costs 10 (to 4).
        navigate("#puzzles#save#puzzles#Java#3");
        assertEquals(3, lang("Java").getJSONArray("puzzles").getInt(0));
        assertEquals(1, coins());

        navigate("#tests#save#tests#Python#2#8");
        assertEquals(8, lang("Python").getJSONObject("tests").getInt("2"));
        assertEquals(9, coins());

        navigate("#exams#save#exams#PHP#1#B");
        assertEquals("B", lang("PHP").getJSONObject("examGrades").getString("1"));
        assertEquals(9, coins());

        navigate("#challenges#save#challenge-completed#null#12");
        assertEquals("[12]", activity.readFile(MainActivity.solvedChallengesFile).trim());
        assertEquals(14, coins());

        navigate("#projects#save#unlock-project#Java#4");
        assertEquals("[4]", activity.readFile(MainActivity.projectsFile).trim());
        assertEquals(4, coins());

        navigate("#settings#save#theme#Java#light");
        assertEquals("light", file(MainActivity.basicUserInfoFile).getString("color-mode"));
    }

    @Test
    public void coinsFollowTheirRules() throws Exception {
        launch();

        // exams-coins pays by grade: F gives 1 and A gives 6, making 7. A 10-coin unlock with only
        // 7 coins is expected to leave 0 rather than go negative.
        navigate("#exams#save#exams-coins#Java#1#F");
        assertEquals(1, coins());
        navigate("#exams#save#exams-coins#Java#2#A");
        assertEquals(7, coins());
        navigate("#projects#save#unlock-project#Java#4");
        assertEquals(0, coins());
    }

    @Test
    public void theCSharpAndCPlusPlusLanguagesKeepTheirNames() throws Exception {
        launch();

        // The hash separator is also part of the name: #C##1#5 must still be read as language C#,
        // test 1, score 5.
        navigate("#tests#save#tests#C##1#5");
        navigate("#puzzles#save#puzzles#C++#6");

        assertEquals(5, lang("C#").getJSONObject("tests").getInt("1"));
        assertEquals(6, lang("C++").getJSONArray("puzzles").getInt(0));
    }

    @Test
    public void robotBattlesArePaidForAndWinsAndDrawsPayBack() throws Exception {
        launch();
        // Score 30 gives the 30 coins that pay for the battles below.
        navigate("#tests#save#tests#Java#1#30");

        // Opening a battle page charges its entry. Hard costs 25 (30 to 5) and a win pays 50 (to
        // 55); Medium costs 10 (to 45) and a draw refunds it (to 55); Easy costs 5 (to 50).
        navigate("#robot-battle#Basics#Hard");
        assertEquals(5, coins());
        navigate("#robot-battle#save#robot-battles#Java#Basics#Hard");
        assertEquals(55, coins());
        assertEquals(1, file(MainActivity.robotBattleWinsFile).getJSONObject("Basics").getInt("Hard"));

        navigate("#robot-battle#OOP#Medium");
        assertEquals(45, coins());
        navigate("#robot-battle#save#robot-battles-draw#Java#OOP#Medium");
        assertEquals(55, coins());
        navigate("#robot-battle#OOP#Easy");
        assertEquals(50, coins());
        // A draw is not counted as a win.
        assertEquals(0, file(MainActivity.robotBattleWinsFile).getJSONObject("OOP").getInt("Medium"));
    }

    @Test
    public void accountDataIsSaved() throws Exception {
        launch();

        navigate("#login#save#set-email#null#ada@example.com");
        navigate("#login#save#set-after-success-response-data#null#42#ada");

        JSONObject user = file(MainActivity.basicUserInfoFile);
        assertEquals("ada@example.com", user.getString("email"));
        assertEquals(42, user.getInt("id"));
        assertEquals("ada", user.getString("username"));
    }

    @Test
    public void chunkedCloudDataIsSavedToTheProgressFiles() throws Exception {
        launch();

        navigate("#home#save#reset-cloud-data-string#null");
        // The two chunks split the JSON mid-object, {"coins":17,"langProgress":{C++:{"tests":{},
        // then "puzzles":[9],"examGrades":{}}},"projects":[2]}. It parses only once joined, and
        // saving spreads it over the user, language and project files.
        navigate("#home#save#add-cloud-data-to-string#null#%7B%22coins%22%3A17%2C%22langProgress%22%3A%7BC++:%7B%22tests%22%3A%7B%7D%2C");
        navigate("#home#save#add-cloud-data-to-string#null#%22puzzles%22%3A%5B9%5D%2C%22examGrades%22%3A%7B%7D%7D%7D%2C%22projects%22%3A%5B2%5D%7D");
        navigate("#home#save#save-cloud-data#null");

        assertEquals(17, coins());
        assertEquals(9, lang("C++").getJSONArray("puzzles").getInt(0));
        assertEquals("[2]", activity.readFile(MainActivity.projectsFile).trim());

        // Clears the flag that asks for the legacy upload.
        navigate("#home#save#legacy-cloud-upload-finished#null");
        assertFalse(file(MainActivity.unuploadedChangesFile).getBoolean("needs-to-do-legacy-cloud-upload"));
    }

    @Test
    public void chunkedChallengeProgressAndUnuploadedChangesAreSaved() throws Exception {
        launch();

        navigate("#challenges#save#reset-challenge-progress-data-string#null");
        // These chunks are not percent-encoded, and again only the joined text is valid JSON.
        navigate("#challenges#save#add-challenge-progress-to-string#null#{\"1\":{\"done\":");
        navigate("#challenges#save#add-challenge-progress-to-string#null#[3]}}");
        navigate("#challenges#save#save-challenge-progress#null");
        assertEquals(3, file(MainActivity.challengesChaptersProgressFile).getJSONObject("1").getJSONArray("done").getInt(0));

        navigate("#home#save#reset-unuploaded-changes-data-string#null");
        navigate("#home#save#add-unuploaded-changes-to-string#null#%7B%22langProgress%22%3A%7BJava:%7B%22puzzles%22%3A%5B");
        // The changes are kept under data with has-changes set; they are not merged into the
        // progress files.
        navigate("#home#save#add-unuploaded-changes-to-string#null#4%5D%7D%7D%2C%22coins%22%3A1%7D");
        navigate("#home#save#save-unuploaded-changes#null");

        JSONObject changes = file(MainActivity.unuploadedChangesFile);
        assertTrue(changes.getBoolean("has-changes"));
        assertEquals(4, changes.getJSONObject("data").getJSONObject("langProgress").getJSONObject("Java").getJSONArray("puzzles").getInt(0));
        assertEquals(1, changes.getJSONObject("data").getInt("coins"));
    }
}
