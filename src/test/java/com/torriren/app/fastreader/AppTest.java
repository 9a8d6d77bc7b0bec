/*
 * Base for the Robolectric tests. It starts activities through the intents the manifest resolves,
 * and waits on background work by turning the main looper. Each test's uncaught thread exceptions
 * are collected and fail the test afterwards. The helpers that look into ReaderActivity read its
 * private mReadingSession by reflection, so they depend on that field's name.
 */
package com.torriren.app.fastreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torriren.app.fastreader.reading.session.ReadingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared helpers: the app's starts as Android would deliver them, and waiting for the background
 * work they begin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingSurfaceShadow.class)
public abstract class AppTest {

    /** Exceptions that ended a background thread: on a device each one stops the app. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void watchForCrashes() {
        // The list is static, so it is emptied before each test to keep earlier failures out.
        crashes.clear();
        // Catches exceptions from any thread that has no handler of its own, including background
        // threads the app starts.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noCrashes() {
        // The list's text becomes the failure message, so the exceptions show in the report.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitUntil(BooleanSupplier condition) {
        // Waits up to 20 seconds, checking about every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Running the queued main-thread work lets results posted from background threads
            // arrive before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Built on waitUntil so the main looper keeps running while the time passes.
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** The launcher's start: the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<MainActivity> launchHome() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Fails if the manifest's launcher activity isn't MainActivity.
        assertTrue(intent.getComponent().getClassName().endsWith(".MainActivity"));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Text shared from another app: ACTION_SEND text/plain, as resolved through the manifest. */
    static Intent sendText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Resolved through the manifest's intent filters, so the test fails if ReaderActivity no
        // longer handles shared text.
        String target = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertTrue(target.endsWith(".ReaderActivity"));
        return intent.setClassName(context(), target);
    }

    static ActivityController<ReaderActivity> startReader(Intent intent) {
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    static ReadingSession session(ReaderActivity reader) {
        // Reads the private field by name, so renaming it in ReaderActivity breaks these helpers.
        return ReflectionHelpers.getField(reader, "mReadingSession");
    }

    /** Waits until the reader's reading is loaded. */
    static ReaderActivity loaded(ReaderActivity reader) {
        // Both must hold: the session exists and its reading has been built.
        waitUntil(() -> session(reader) != null && session(reader).mReading != null);
        return reader;
    }

    static ReaderActivity readerWithText(String text) {
        return loaded(startReader(sendText(text)).get());
    }

    /** The activity that the given one started last, as Android would create it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so the next call sees the one
        // started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(type.getName()));
        // setup drives the new activity through create, start and resume.
        return (T) Robolectric.buildActivity(type, next).setup().get();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
