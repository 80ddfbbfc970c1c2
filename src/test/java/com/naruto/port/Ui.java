/*
 * Gives the Robolectric tests their shared tools: building the game screen as the launcher would,
 * finding views by exact text, sending single- and multi-pointer touches, clicking, and running
 * the main looper until a condition holds. Clicks and waits idle the main looper, so work posted
 * to the UI thread has run before the next assertion. Stub starts a Java program from stubs/ as a
 * separate process and gathers its output lines on a daemon thread; awaitLine polls those lines
 * with the same await loop.
 */
package com.naruto.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: find views by text, touch and click them, wait on the UI thread, run a stand-in. */
final class Ui {
    /** The game screen as the launcher starts it. */
    static NarutoActivity game() {
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NarutoActivity.class).putExtra("gameDirectory", directory.getAbsolutePath());
        // setup runs the activity up to resumed, and the idle after it runs what the screen posted
        // while starting.
        NarutoActivity activity = Robolectric.buildActivity(NarutoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the gear, which opens the options panel. */
    static void openOptions(NarutoActivity activity) {
        // A full down-up tap; GameScreenTest shows the panel already open after the down alone.
        tap(activity.controls, activity.controls.gearButton.x, activity.controls.gearButton.y);
        idle();
    }

    static TextView find(View view, String text) {
        // Depth-first in child order; the first view whose whole text matches wins, and null means
        // none, so click and row throw NullPointerException on a missing label.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The options row whose title is the given text. */
    static ViewGroup row(View root, String title) {
        // Two parents up from the title, so each row must nest its title in one inner group; any
        // other layout gives the wrong view or a failed cast.
        return (ViewGroup) find(root, title).getParent().getParent();
    }

    static void click(View root, String text) {
        find(root, text).performClick();
        idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so a view must not keep it.
        event.recycle();
    }

    /** One event with a pointer at each {x, y}, their ids 0, 1, ... in order. */
    static void touch(View view, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal the array index, so a pointer index shifted into the action, as in 1 <<
            // ACTION_POINTER_INDEX_SHIFT, names the point at that position.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Every listed pointer is in this one event, so a move or up must list all pointers still
        // down; precision is 1 on both axes.
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds; false when the time runs out. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is checked after the condition, so even with 0 millis the condition gets
        // one check after an idle.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            // The 20 ms sleep lets background threads and other processes progress between idles.
            Thread.sleep(20);
        }
    }

    /** A stand-in from stubs/, started as a user would, with its output lines collected. */
    static final class Stub implements AutoCloseable {
        final Process process;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Stub(String file, String... args) throws Exception {
            // Runs the source file directly with the current JVM's java launcher; the stubs/ path
            // is relative to the working directory.
            List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + file));
            command.addAll(List.of(args));
            // Standard error is merged in, so error output lands in the same lines.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // A daemon thread, so a program that never closes its output cannot keep the test JVM
            // alive.
            Thread pump = new Thread(() -> reader.lines().forEach(lines::add));
            pump.setDaemon(true);
            pump.start();
            // Every line starts with the empty string, so this waits for the first output line,
            // taken as the program being ready.
            if (!awaitLine("", 20000)) throw new AssertionError(file + " did not start: " + lines);
        }

        boolean awaitLine(String start, long millis) throws InterruptedException {
            // Matches by prefix across every line so far, so a line printed before the call still
            // counts.
            return await(() -> lines.stream().anyMatch(line -> line.startsWith(start)), millis);
        }

        @Override
        public void close() throws Exception {
            // waitFor after destroy ensures the process has ended, and its port is released,
            // before the next test.
            process.destroy();
            process.waitFor();
        }
    }
}
