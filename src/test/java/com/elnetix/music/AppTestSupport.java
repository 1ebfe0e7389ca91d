package com.elnetix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the start command: creates PlayerService and hands its binder to
 * bindService, answers MediaPlayer data sources, delivers started-service intents, and clicks through
 * the agreement dialog the way a user does.
 */
public final class AppTestSupport {
    public static PlayerService service;
    private static ActivityController<MainActivity> screen;
    /** The threads that were there before any test: the runner's own. */
    private static final Set<Thread> RUNNER = Thread.getAllStackTraces().keySet();
    /** The app's endless daemon loops: the ANR watchdog, the log writer and the stream proxy. */
    private static final List<String> ENDLESS = Arrays.asList("mm-anr-watchdog", "mm-debug-writer", "stream-proxy");

    private AppTestSupport() {}

    /** Starts the stand-in server of stubs/ and points this JVM's proxy and trust settings at it. */
    public static void startStubs() { com.elnetix.stubs.StubServer.useAsProxy(); }

    /** Starts MainActivity as the launcher does; the agreement dialog is left open. */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // process-wide singletons keep the first test's application: each start is a fresh process
        ReflectionHelpers.setStaticField(SkinManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DebugConfig.class, "app", null);
        DebugConfig.init(app);
        Subscription.load(app);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen;
    }

    /**
     * Ends what the test started, as the system ends a process: the screen and the service, then waits
     * until no thread is still at the app's work and runs what they posted, so that none of it runs in
     * the next test. Every test class calls it after each test.
     */
    public static void end() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.onDestroy();
        screen = null;
        service = null;
        long until = System.currentTimeMillis() + 60_000;
        List<String> busy;
        while (!(busy = busyThreads()).isEmpty()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("work still running after the test: " + busy);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Runs the main looper and names the threads still at work: those in the app's code, and new ones
     * that are not waiting for work (just started, handed a task, or blocked on a lock).
     */
    private static List<String> busyThreads() {
        idle();
        List<String> busy = new ArrayList<String>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || ENDLESS.contains(t.getName())) continue;
            boolean app = false;
            for (StackTraceElement f : e.getValue()) app |= f.getClassName().startsWith("com.elnetix.music.");
            boolean waiting = t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING;
            if (app || (!t.isDaemon() && !RUNNER.contains(t) && !waiting)) busy.add(t.getName());
        }
        return busy;
    }

    /** Starts MainActivity, ticks the agreement box and presses "agree", as a user would. */
    public static MainActivity launch() {
        MainActivity a = start().get();
        acceptAgreement();
        idle();
        return a;
    }

    public static void acceptAgreement() {
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        View check = find(dlg.getWindow().getDecorView(), Agreement.CheckView.class);
        check.performClick();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Runs the main looper and hands intents sent with startService to the service. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent it;
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            if (service != null && PlayerService.class.getName().equals(it.getComponent().getClassName()))
                service.onStartCommand(it, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until cond holds or ms pass; worker threads run meanwhile. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
            // the app's clock moves with the real one, so timers and the player's position advance
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        idle();
        return cond.getAsBoolean();
    }
}
