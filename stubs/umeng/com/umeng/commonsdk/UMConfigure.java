/*
 * Stand-in for the Umeng analytics SDK's UMConfigure (the SDK is not served by any registry).
 * It sends nothing and opens no connection: it only remembers the policy grant and whether init
 * was called with a key, so that UmengStats runs its steps and reads a status back.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile boolean sPolicyGranted;
    private static volatile boolean sInit;

    private UMConfigure() {}

    public static void setLogEnabled(boolean enabled) {}

    public static void preInit(Context ctx, String appKey, String channel) {}

    public static void submitPolicyGrantResult(Context ctx, boolean granted) {
        sPolicyGranted = granted;
    }

    /** Counts as initialised only after the policy grant and with a non-empty key. */
    public static void init(Context ctx, String appKey, String channel, int deviceType, String pushSecret) {
        sInit = sPolicyGranted && appKey != null && appKey.length() > 0;
    }

    public static boolean getInitStatus() {
        return sInit;
    }
}
