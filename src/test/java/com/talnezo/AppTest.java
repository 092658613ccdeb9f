package com.talnezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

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

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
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
        for (String made : PageWebView.calls) {
            if (made.startsWith(call)) {
                return true;
            }
        }

        return false;
    }
}
