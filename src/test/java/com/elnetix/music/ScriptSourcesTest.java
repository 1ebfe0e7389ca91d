/*
 * Exercises script sources end to end: the manager dialog that ScriptSources.showManager opens,
 * the list ScriptSources saves, and ScriptSource, which loads each enabled script into a WebView.
 * A Renderer shadow stands in for the WebView, recording every evaluated script and answering
 * polls with fixed JSON, so loading, search, resolving and quality probes finish without a
 * JavaScript engine. Each test starts with no active URL and an empty configured list, while the
 * stubs start once per class. The helpers work the dialog as a user would: type a URL, click a
 * button found by its label, then re-render the rows after the dialog's refresh interval.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Script sources managed from the Mine page's dialog, saved, handed to ScriptSource.configure, and run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptSourcesTest.Renderer.class)
public class ScriptSourcesTest {
    /**
     * The plugin script on the stub server; SUB is a subscription that lists it.
     */
    static final String DEMO = "https://scripts.example/musicfree/demo.js";
    static final String SUB = "https://scripts.example/musicfree/sub.json";

    /**
     * The host's renderer runs no JavaScript under Robolectric: this one records every script ScriptSource
     * evaluates and answers the polls it makes the way the demo plugin (stubs/scripts/demo.js) would.
     */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /**
         * A synchronized list, because scripts can be evaluated off the test thread; iterating it
         * still needs a manual lock on the list, as done below.
         */
        static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            ran.add(js);
            // A script that matches none of the cases gets null.
            String r = null;
            // A load script, recognised by its hasSrc: field, gets a ready report naming the demo
            // source; the exact poll expressions get search results, a resolved URL or quality
            // items.
            if (js.contains("hasSrc:")) r = "{\"ok\":1,\"name\":\"演示源\",\"platform\":\"演示源\",\"version\":\"1.0.0\",\"qualities\":\"128k,320k\",\"hasSrc\":true}";
            else if (js.equals("window.__mfSearch||''")) r = "[{\"id\":\"demo-1\",\"title\":\"晚风信笺\",\"artist\":\"林间鹿\",\"duration\":214000}]";
            else if (js.equals("window.__mfResult||''")) r = "{\"code\":0,\"url\":\"https://scripts.example/media/demo-1-128k.mp3\"}";
            else if (js.equals("window.__mfQualities||''")) r = "{\"items\":[{\"q\":\"320k\",\"url\":\"\",\"size\":8000000}]}";
            // evaluateJavascript hands back a JSON-encoded value, so a string result arrives
            // quoted with its inner quotes escaped, and a missing one as the literal null.
            if (cb != null) cb.onReceiveValue(r == null ? "null" : "\"" + r.replace("\"", "\\\"") + "\"");
        }
    }

    @After public void end() { AppTestSupport.end(); }

    @BeforeClass
    public static void stubs() { AppTestSupport.startStubs(); }

    @Before
    public void clean() {
        // Clears static state left by an earlier test: no active source and nothing configured.
        ScriptSource.setActiveUrl(null);
        ScriptSource.get().configure(RuntimeEnvironment.getApplication(), new ArrayList<ScriptSource.Source>());
        Renderer.ran.clear();
    }

    // ----- the manager dialog, as a user works it -----

    static Dialog open(MainActivity a) {
        ScriptSources.showManager(a);
        AppTestSupport.idle();
        // The dialog that showManager just opened.
        return ShadowDialog.getLatestDialog();
    }

    static void add(MainActivity a, Dialog d, String url) {
        // The URL field, found by its type in the dialog's view tree.
        EditText et = (EditText) AppTestSupport.find(d.getWindow().getDecorView(), EditText.class);
        et.setText(url);
        assertTrue(click(d.getWindow().getDecorView(), "添加"));
        // Adding runs asynchronously; it counts as done once the URL is saved, as a source or as a
        // group, and the field has been cleared.
        assertTrue("added " + url, AppTestSupport.waitFor(() -> saved(a, url)
                && "".equals(et.getText().toString()), 15000));
    }

    /** Re-renders as the dialog does every 1.5 s, and returns the row of url (or the group header). */
    static ViewGroup row(Dialog d, String url) {
        // Advancing the main looper by 1.6 s lets the 1.5 s refresh run; rows carry their URL as
        // their tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return (ViewGroup) d.getWindow().getDecorView().findViewWithTag(url);
    }

    /**
     * A row's first child is its status text.
     */
    static String text(ViewGroup row) { return ((TextView) row.getChildAt(0)).getText().toString(); }

    static boolean click(View v, String label) {
        // Depth-first search for a TextView whose text equals the label exactly and that has a
        // click listener; matching text without a listener is passed over.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) {
            v.performClick();
            AppTestSupport.idle();
            return true;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    static boolean saved(Context c, String url) {
        // A subscription is saved as its plugins, so a URL can also match a saved group URL.
        for (ScriptSource.Source s : ScriptSources.load(c)) if (url.equals(s.url) || url.equals(s.groupUrl)) return true;
        return false;
    }

    static ScriptSource.Source live(String url) {
        // What ScriptSource is running now, as opposed to what is saved.
        for (ScriptSource.Source s : ScriptSource.get().getSources()) if (url.equals(s.url)) return s;
        return null;
    }

    static <T> T onWorker(MainActivity a, Callable<T> c) throws Exception {
        // Runs the call on the activity's worker and waits up to 30 s; f.get rethrows any failure
        // from the call.
        Future<T> f = a.worker.submit(c);
        AppTestSupport.waitFor(f::isDone, 30000);
        return f.get();
    }

    @Test
    public void addedSourceIsSavedShowsItsStateAndReachesConfigureAfterRestart() {
        MainActivity a = AppTestSupport.launch();
        Dialog d = open(a);
        add(a, d, DEMO);
        List<ScriptSource.Source> saved = ScriptSources.load(a);
        assertEquals(1, saved.size());
        assertEquals("name from the script's @name", "演示源", saved.get(0).name);
        assertTrue(saved.get(0).enabled);
        // Loading is asynchronous: wait until ScriptSource marks the source loaded and gives it a
        // message.
        assertTrue("loaded by the renderer", AppTestSupport.waitFor(() -> live(DEMO) != null && live(DEMO).sourceLoaded
                && live(DEMO).loadMsg.length() > 0, 15000));
        assertTrue(live(DEMO).loadMsg, live(DEMO).loadMsg.startsWith("MusicFree 插件已就绪"));
        assertTrue("the manager shows what ScriptSource reports", text(row(d, DEMO)).contains(live(DEMO).loadMsg));

        // a source whose script cannot be fetched: ScriptSource's message is shown
        String bad = "https://scripts.example/musicfree/missing.js";
        add(a, d, bad);
        assertTrue(AppTestSupport.waitFor(() -> live(bad) != null && live(bad).loadMsg.length() > 0, 15000));
        assertTrue(text(row(d, bad)), text(row(d, bad)).contains("下载失败"));

        // restart: the new activity's start hands the saved list to configure
        d.dismiss();
        a.finish();
        // Empties the live list, so the checks below show that the restart configured it again.
        ScriptSource.get().configure(a, new ArrayList<ScriptSource.Source>());
        assertNull(live(DEMO));
        AppTestSupport.start();
        AppTestSupport.idle();
        assertNotNull("configured at start", live(DEMO));
        // Both saved sources are configured, including the one that failed to load.
        assertEquals(2, ScriptSource.get().getSources().size());
        assertTrue(ScriptSource.get().enabledUrls().contains(DEMO));
    }

    @Test
    public void disableMakeActiveAndRemove() {
        MainActivity a = AppTestSupport.launch();
        Dialog d = open(a);
        add(a, d, DEMO);
        // Making the source active saves it under KEY_ACTIVE and points the all tab's search at
        // custom:<url>.
        assertTrue(click(row(d, DEMO), "设为主用"));
        assertEquals(DEMO, ScriptSource.getActiveUrl());
        assertEquals(DEMO, a.cfg.getString(ScriptSources.KEY_ACTIVE, ""));
        assertEquals("the all tab searches the active source", "custom:" + DEMO, a.searchSource());
        assertTrue(text(row(d, DEMO)).contains("主用"));

        assertTrue(click(row(d, DEMO), "停用"));
        // Disabling is saved and also drops the source from what ScriptSource runs.
        assertFalse(ScriptSources.load(a).get(0).enabled);
        assertNull("disabled sources are not configured", live(DEMO));
        assertTrue(text(row(d, DEMO)).contains("已停用"));
        assertEquals("all", a.searchSource());
        assertTrue(click(row(d, DEMO), "启用"));
        assertNotNull(live(DEMO));

        // the active one survives a restart too
        ScriptSource.setActiveUrl(null);
        // apply restores the active URL from the saved config.
        ScriptSources.apply(a);
        assertEquals(DEMO, ScriptSource.getActiveUrl());
        // The all button is outside the row, so the search starts from the root view.
        assertTrue(click(row(d, DEMO).getRootView(), "用全部"));
        assertNull(ScriptSource.getActiveUrl());
        assertEquals("all", a.searchSource());
        // Made active again, so removal can be checked for its fallback to all.
        assertTrue(click(row(d, DEMO), "设为主用"));

        assertTrue(click(row(d, DEMO), "删除"));
        assertTrue(ScriptSources.load(a).isEmpty());
        assertTrue(ScriptSource.get().getSources().isEmpty());
        assertNull("removing the active one falls back to all", ScriptSource.getActiveUrl());
        assertEquals("", a.cfg.getString(ScriptSources.KEY_ACTIVE, ""));
    }

    @Test
    public void subscriptionAddsItsPluginsAsAGroup() {
        MainActivity a = AppTestSupport.launch();
        Dialog d = open(a);
        add(a, d, SUB);
        List<ScriptSource.Source> saved = ScriptSources.load(a);
        assertEquals(1, saved.size());
        ScriptSource.Source s = saved.get(0);
        // What gets saved is the plugin itself, carrying the subscription's URL and description as
        // its group.
        assertEquals(DEMO, s.url);
        assertEquals("演示源", s.name);
        assertEquals(ScriptSource.KIND_MF, s.kind);
        assertEquals(SUB, s.groupUrl);
        assertEquals("stub MusicFree subscription (stubs/server) · 共 1 个插件", s.groupDesc);
        assertNotNull(live(DEMO));
        // importing it again replaces the group instead of doubling it
        add(a, d, SUB);
        assertEquals(1, ScriptSources.load(a).size());

        // The group header row is tagged with the subscription URL.
        ViewGroup head = row(d, SUB);
        assertTrue(text(head), text(head).contains(s.groupDesc));
        assertTrue(click(head, "删除整组"));
        assertTrue(ScriptSources.load(a).isEmpty());
        assertTrue(ScriptSource.get().getSources().isEmpty());
    }

    @Test
    public void scriptSongsRunThroughTheAssetsWithEveryPlaceholderFilled() throws Exception {
        MainActivity a = AppTestSupport.launch();
        Dialog d = open(a);
        add(a, d, DEMO);
        // Being active makes the all tab search this script.
        click(row(d, DEMO), "设为主用");
        d.dismiss();
        assertTrue(AppTestSupport.waitFor(() -> live(DEMO) != null && live(DEMO).sourceLoaded, 15000));

        // search on the "all" tab goes to the active script (SourceApi custom:<url> → ScriptSource)
        a.etKeyword.setText("晚风");
        a.findViewById(R.id.btnSearch).performClick();
        assertTrue(AppTestSupport.waitFor(() -> !a.searchResults.isEmpty(), 20000));
        Song song = a.shown.get(0);
        assertEquals("custom:" + DEMO, song.source);
        assertEquals("晚风信笺", song.title);
        // Resolving goes through the renderer's result poll, which answers with the demo URL.
        assertEquals("https://scripts.example/media/demo-1-128k.mp3", onWorker(a, () -> SourceApi.resolveSong(song)));
        assertEquals("320k", onWorker(a, () -> ScriptSource.get().probeQualities(song)).get(0).q);

        // the request helper the shims call: a lower-case method is sent, and an error status comes with its body
        ScriptSource.JsBridge bridge = (ScriptSource.JsBridge) shadowOf(live(DEMO).wv).getJavascriptInterface("_android");
        // The stub has nothing at that path, so the 404 comes back as a status field together with
        // the body.
        JSONObject r = new JSONObject(onWorker(a, () -> bridge.http("post", "https://scripts.example/musicfree/none", "{}", "q=1")));
        assertEquals(r.toString(), 404, r.getInt("status"));
        assertTrue(r.toString(), r.getString("body").contains("not found: scripts.example/musicfree/none"));

        // the lx shim, as ScriptSource injects it for an lx user_api 2.0 script
        ScriptSource.Source lx = new ScriptSource.Source("名'称", "https://scripts.example/lx/latest.js", true);
        lx.lxUserApi2 = true;
        // 32 hex characters, the length of an MD5 hex digest.
        lx.scriptMd5 = "0123456789abcdef0123456789abcdef";
        Method m = ScriptSource.class.getDeclaredMethod("injectShim", WebView.class, String.class, String.class, ScriptSource.Source.class);
        m.setAccessible(true);
        m.invoke(ScriptSource.get(), new WebView(a), lx.name, ScriptSource.KIND_LX, lx);

        // For each asset, some evaluated script must begin with the asset's text up to its first
        // placeholder and have no __NAME__ placeholder left.
        for (String asset : new String[] { "mf_shim.js", "mf_search.js", "mf_resolve.js", "mf_qualities.js", "lx_shim.js" }) {
            String head = head(a, asset);
            String hit = null;
            // Holds the list's lock while iterating; the last matching script is kept.
            synchronized (Renderer.ran) { for (String js : Renderer.ran) if (js.contains(head)) hit = js; }
            assertNotNull(asset + " was evaluated", hit);
            // (?s) lets the dot match across line breaks.
            assertFalse(asset + " has a placeholder left", hit.matches("(?s).*__[A-Z0-9_]+__.*"));
        }
    }

    /** The asset's text up to its first placeholder. */
    static String head(Context c, String name) throws Exception {
        // With \A as the delimiter, next() returns the whole stream.
        try (InputStream in = c.getAssets().open(name); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String t = sc.next();
            java.util.regex.Matcher mt = java.util.regex.Pattern.compile("__[A-Z0-9_]+__").matcher(t);
            // With no placeholder in the asset, the whole text is returned.
            return mt.find() ? t.substring(0, mt.start()) : t;
        }
    }
}
