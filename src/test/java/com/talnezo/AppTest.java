package com.talnezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Launches MainActivity as its host does, and drives it as its page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearState() {
        PageWebView.calls.clear();
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        MainActivity.oneMonthSubscriptionInfo = null;
        MainActivity.oneYearSubscriptionInfo = null;
        MainActivity.pricesAreSet = false;
        MainActivity.transitionsAfterCompletingTask = 0;
        MainActivity.lastOpenedPurchaseIDInBillingClient = "";
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** The billing stand-in offers both subscriptions. */
    protected void offerSubscriptions() {
        BillingClient.products.add(new SkuDetails("coding_champ_one_month", "1 Month", "$1.99"));
        BillingClient.products.add(new SkuDetails("coding_champ_one_year", "1 Year", "$19.99"));
    }

    /** The page navigates to the app's page with this hash. */
    protected void navigate(String hash) {
        MainActivity.view.loadUrl(MainActivity.webViewBaseUrl + hash);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts to it), at most 10 s. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;

        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A file that the background is writing reads as incomplete: the condition does not hold yet. */
    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    protected JSONObject file(String name) throws Exception {
        return new JSONObject(activity.readFile(name));
    }

    protected int coins() throws Exception {
        return file(MainActivity.basicUserInfoFile).getInt("coins");
    }

    protected boolean called(String call) {
        return PageWebView.calls.stream().anyMatch(made -> made.startsWith(call));
    }
}
