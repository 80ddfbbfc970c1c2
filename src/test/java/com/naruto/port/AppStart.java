/*
 * A Robolectric run, not a check, on a 780x360 dp landscape xhdpi screen. It starts
 * LauncherActivity, saves a screenshot to target/launcher.png and waits up to 15 s for the intent
 * that opens the game. It then prints every file under the game directory, starts NarutoActivity
 * with that intent and saves target/game.png.
 */
package com.naruto.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start (not a test): does the host's part, from the launcher to the game screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Gives the game-files thread time to make progress before the launcher screen is
        // captured.
        Thread.sleep(300);
        Ui.idle();
        save(launcher, "launcher");
        System.out.println("launcher: " + launcher.statusText.text);
        Intent game = LauncherActivityTest.awaitGame(launcher, 15000);
        System.out.println("launcher: " + launcher.statusText.text + " -> " + game.getComponent().getShortClassName());
        String directory = game.getStringExtra("gameDirectory");
        try (Stream<java.nio.file.Path> files = Files.walk(new File(directory).toPath())) {
            files.filter(Files::isRegularFile).forEach(path -> System.out.println("  " + path));
        }
        NarutoActivity activity = Robolectric.buildActivity(NarutoActivity.class, game).setup().get();
        Ui.idle();
        save(activity, "game");
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view, so the whole window, background included, is
        // captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path; the "target" folder must already exist or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
