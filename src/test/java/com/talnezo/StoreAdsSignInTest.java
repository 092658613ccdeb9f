/*
 * Tests the billing, advert and Google sign-in paths. BillingClient's static product and purchase
 * lists decide what the store offers and what the user owns, ShadowLog captures advert events, and
 * Robolectric's activity shadow captures the sign-in intent and feeds back its result. Premium
 * status follows whether a purchase is present, and it is checked at launch, on resume and when
 * billing is opened.
 */
package com.talnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StoreAdsSignInTest extends AppTest {
    @Test
    public void withoutProductsNothingIsPremiumAndBillingShowsTheDisconnectedModal() {
        launch();
        // With no products, opening billing shows the disconnected modal, and neither premium nor
        // prices are set.
        navigate("#premium#save#open-billing#null#1-month");

        assertFalse(activity.isPremium);
        assertFalse(called("activatePremium()") || called("setBillingPrices("));
        assertTrue(called("showDisconnectedModal()"));
    }

    @Test
    public void aBoughtSubscriptionMakesTheUserPremium() throws Exception {
        offerSubscriptions();
        launch();
        // Offered products send both prices at launch, month first.
        assertTrue(called("setBillingPrices(\"$1.99\",\"$19.99\");"));

        navigate("#premium#save#open-billing#null#1-year");
        // Opening billing records which subscription was asked for, but without a purchase there
        // is no premium.
        assertEquals(MainActivity.oneYearSubscriptionId, MainActivity.lastOpenedPurchaseIDInBillingClient);
        assertFalse(activity.isPremium);

        Purchase purchase = new Purchase("GPA.7", "tok7", 1700000000000L);
        BillingClient.purchases.add(purchase);
        PageWebView.calls.clear();
        // With a purchase present, the next billing open activates premium, acknowledges the
        // purchase and sends its order for validation. The file keeps the token, order ID and
        // purchase time, with verified-with-server false until the page reports success.
        navigate("#premium#save#open-billing#null#1-month");

        assertTrue(activity.isPremium);
        assertTrue(purchase.isAcknowledged());
        assertEquals(Arrays.asList("activatePremium()", "showPurchaseSuccessfulModal()", "setOrderID('GPA.7')",
                "sendPurchaseValidateRequest('tok7', 'com.talnezo', 'Android', 'coding_champ_one_month');"), PageWebView.calls);
        JSONObject purchases = file(MainActivity.purchasesInfoFile);
        assertEquals("tok7", purchases.getString("purchaseToken"));
        assertEquals("GPA.7", purchases.getString("orderID"));
        assertEquals(1700000000000L, purchases.getLong("time"));
        assertFalse(purchases.getBoolean("verified-with-server"));

        navigate("#premium#save#set-verified-with-server-success#null");
        assertTrue(file(MainActivity.purchasesInfoFile).getBoolean("verified-with-server"));
    }

    @Test
    public void anOwnedSubscriptionMakesTheUserPremiumAtStartOrResume() throws Exception {
        BillingClient.purchases.add(new Purchase("GPA.8", "tok8", 1L));
        launch();
        assertTrue(activity.isPremium);
        assertTrue(called("activatePremium()"));

        // isPremium belongs to each activity, so a relaunch without purchases is not premium; a
        // purchase found on resume makes it premium and saves the new token.
        BillingClient.purchases.clear();
        launch();
        assertFalse(activity.isPremium);
        BillingClient.purchases.add(new Purchase("GPA.9", "tok9", 2L));
        controller.pause().resume();
        idle();

        assertTrue(activity.isPremium);
        assertTrue(called("setOrderID('GPA.9')"));
        assertEquals("tok9", file(MainActivity.purchasesInfoFile).getString("purchaseToken"));
    }

    /**
     * Counts log lines under tag xx that begin with onUnityAdsShowStart.
     */
    private long adsShown() {
        return ShadowLog.getLogsForTag("xx").stream().filter(log -> log.msg.startsWith("onUnityAdsShowStart")).count();
    }

    @Test
    public void anInterstitialIsShownAtTheListedTaskCountsToUsersWhoAreNotPremium() {
        launch();

        // Adverts come at the second and fifth completed task; counts 1, 3 and 4 show none.
        navigate("#lesson#task-completed");
        assertEquals(0, adsShown());
        navigate("#lesson#task-completed");
        assertEquals(1, adsShown());
        navigate("#lesson#task-completed");
        navigate("#lesson#task-completed");
        assertEquals(1, adsShown());
        navigate("#lesson#task-completed");
        assertEquals(2, adsShown());

        BillingClient.purchases.add(new Purchase("GPA.8", "tok8", 1L));
        // The counter is static, so it is reset before relaunching as a premium user, who then
        // sees no advert at those counts.
        MainActivity.transitionsAfterCompletingTask = 0;
        launch();
        navigate("#lesson#task-completed");
        navigate("#lesson#task-completed");
        assertEquals(2, adsShown());
    }

    @Test
    public void googleSignInGivesThePageTheAccountsEmail() {
        launch();
        navigate("#login#google-sign-in");

        // The sign-in page starts an activity for result. The test feeds back an OK result with
        // the account name, which the page receives through gmailSignIn.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@gmail.com"));

        assertTrue(called("gmailSignIn(\"ada@gmail.com\")"));
    }

    @Test
    public void aFailedGoogleSignInSaysSoOnlineAndShowsTheDisconnectedModalOffline() {
        launch();
        navigate("#login#google-sign-in");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result shows two toasts, and while online no disconnected modal is shown.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        assertTrue(ShadowToast.showedToast("Google sign in failed."));
        assertTrue(ShadowToast.showedToast("Status Code = 12501"));
        assertFalse(called("showDisconnectedModal()"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the same failure from the register page shows the disconnected modal instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        navigate("#register#google-sign-in");
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        assertTrue(called("showDisconnectedModal()"));
    }
}
