/*
 * Reports network state to the page in MainActivity's shared WebView. Each connectivity broadcast
 * sets the page's isConnectedToInternet flag, and on a live connection it also fetches product
 * details if prices are not set yet, so a price fetch missed while offline runs again once the
 * network returns.
 */
package com.talnezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import static com.talnezo.MainActivity.getProductDetails;
import static com.talnezo.MainActivity.pricesAreSet;
import static com.talnezo.MainActivity.view;

public class ConnectivityStatusReceiver extends BroadcastReceiver {

    public static String startConnectionStatus = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

        // A null active network means there is no connection at all, so it takes the same branch
        // as a network that exists but is not connected.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            view.loadUrl("javascript:isConnectedToInternet=true");

            if (!pricesAreSet) {
                getProductDetails();
            }
        } else {
            view.loadUrl("javascript:isConnectedToInternet=false");
        }
    }

    public static void loadDisconnectedUrl() {
        view.loadUrl(view.getUrl() + "#network-disconnected");
    }
}
