/*
 * Tests how the activity reacts to page navigations and the back button: links that open other
 * apps, the history that back walks, the pages where back calls into the page instead, and
 * connectivity broadcasts. Navigations go through the shadowed WebView, and back() reports the
 * hash that back lands on.
 */
package com.talnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;


import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTest {
    @Test
    public void linksOpenTheirPages() {
        launch();

        navigate("#settings#email-time");
        // Each link starts an ACTION_VIEW intent; the mail link uses a mailto: URI to the contact
        // address with a Feedback subject.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:" + activity.contactEmail + "?subject=Feedback"));

        navigate("#settings#go-to-privacy-policy");
        assertEquals(activity.privacyPolicyUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        navigate("#settings#go-to-terms-and-conditions");
        assertEquals(activity.termsAndConditionUrl, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEmailWithNothingToTakeItIsNotSupported() {
        launch();
        // With activity checking on, Robolectric makes starting an intent that no activity
        // resolves throw, and the app is expected to answer with a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        navigate("#settings#email-time");

        assertEquals("Not supported by your device.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the hash after webViewBaseUrl of the page back landed on. The calls are cleared
     * first, so only what back made is left.
     */
    private String back() {
        PageWebView.calls.clear();
        activity.onBackPressed();
        idle();
        return MainActivity.view.getUrl().substring(MainActivity.webViewBaseUrl.length());
    }

    @Test
    public void backWalksThroughTheVisitedPagesAndClosesWithOnePageLeft() {
        launch();
        navigate("#lessons");
        navigate("#lesson");
        navigate("#lesson#task-completed");

        // Visited so far are #start-app, #lessons, #lesson and #lesson#task-completed, yet back
        // lands on #lessons and closes any alert and side nav.
        assertEquals("#lessons", back());
        assertEquals(Arrays.asList("closeSwal()", "closeSideNavIfOpened()"), PageWebView.calls);
        // The save navigation is not recorded, and #lesson-2 takes the place of #lesson, so back
        // goes to #lessons and then to #start-app.
        navigate("#puzzles#save#puzzles#Java#3");
        navigate("#lesson-2");
        assertEquals("#lessons", back());
        assertEquals("#start-app", back());
        assertFalse(activity.isFinishing());
        // With only #start-app left, back finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPromptsInARobotBattleAndClosesThePremiumModal() {
        launch();
        navigate("#robots-listing");
        navigate("#robot-battle#Basics#Easy");
        // Back inside a battle stays on the battle page and asks the page to prompt before
        // leaving.
        assertEquals("#robot-battle#Basics#Easy", back());
        assertEquals(Arrays.asList("promptRoborBattleBeforeExit()"), PageWebView.calls);

        navigate("#home");
        navigate("#show-premium");
        navigate("#premium#open-billing#1-month");
        // The premium pages are not kept: back hides the modal (two calls, as asserted), and a
        // later back from #lesson returns to #home.
        back();
        assertEquals(Arrays.asList("hidePremiumModal()", "hidePremiumModal()"), PageWebView.calls);
        navigate("#lesson");
        assertEquals("#home", back());
    }

    @Test
    public void backSkipsLoginAndRegisterOnlyWhenSignedIn() {
        launch();
        navigate("#login");
        navigate("#home");
        // When not signed in, #login stays in the history.
        assertEquals("#login", back());

        // Once an id is saved, back skips both #register and #login.
        navigate("#login#save#set-after-success-response-data#null#42#ada");
        navigate("#register");
        navigate("#home");
        assertEquals("#start-app", back());
    }

    @Test
    public void connectivityIsToldToThePageAndAsksForPricesNotSetYet() {
        launch();
        PageWebView.calls.clear();
        // Products are offered after launch, so the prices are still unset when the broadcast
        // arrives, and they are sent along with the connected state.
        offerSubscriptions();

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Arrays.asList("isConnectedToInternet=true", "setBillingPrices(\"$1.99\",\"$19.99\");"), PageWebView.calls);

        PageWebView.calls.clear();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, and then no prices are sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Arrays.asList("isConnectedToInternet=false"), PageWebView.calls);
    }
}
