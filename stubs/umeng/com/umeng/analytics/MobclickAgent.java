/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (the SDK is not served by any registry).
 * It sends nothing and collects nothing: it only remembers the page collection mode it was given.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    private static volatile PageMode sPageMode;

    private MobclickAgent() {}

    public static void setPageCollectionMode(PageMode mode) {
        sPageMode = mode;
    }
}
