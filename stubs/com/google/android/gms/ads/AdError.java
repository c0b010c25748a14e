// Stand-in for the mobile ads SDK (an ad service, not rebuilt): only what MainApplication and
// MainActivity call.
package com.google.android.gms.ads;

public class AdError {
}
