// Stand-in for Google Mobile Ads' banner view: the app only declares one.
package com.google.android.gms.ads;

public class AdView {
}
