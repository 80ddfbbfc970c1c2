/*
 * Follows the launcher from start to its hand-off to the game screen. The launcher extracts the
 * game files into files/game, writes the config through LauncherUtils, starts the game activity
 * with the directory as an extra and finishes. awaitGame idles the main looper until a started
 * activity is recorded, so each test waits on the signal the launcher gives when done. The tests
 * cover a first start, a second start over existing files and settings, and a start where the game
 * folder cannot be made.
 */
package com.naruto.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.coop.LauncherUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** Idles the UI thread until the launcher starts the game or the time runs out. */
    static Intent awaitGame(LauncherActivity activity, long millis) throws InterruptedException {
        // Peeking leaves the intent queued, so it can be returned here and peeked again later.
        Ui.await(() -> shadowOf(activity).peekNextStartedActivity() != null, millis);
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void firstStartExtractsTheGameWritesTheConfigAndStartsTheGame() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent game = awaitGame(activity, 10000);
        File directory = new File(activity.getFilesDir(), "game");
        assertEquals(NarutoActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(directory.getAbsolutePath(), game.getStringExtra("gameDirectory"));
        assertTrue(new File(directory, "default.xex").isFile());
        assertTrue(new File(directory, "media/README.txt").isFile());
        // The version file holds 26, and the game.tmp path is gone once extraction ends.
        assertEquals("26", new String(Files.readAllBytes(new File(directory, "app_version").toPath())));
        assertFalse(new File(activity.getFilesDir(), "game.tmp").exists());
        // The progress bar ends full, at 1.
        assertEquals(1f, activity.progressBar.progress, 0f);
        assertTrue(activity.isFinishing());
        // a device without memory information counts as the lowest tier
        assertEquals("0", LauncherUtils.loadSettings(activity).get("ui_profile"));
        // Tier 0 writes a render size of 960x544, and the game directory goes into the config too.
        assertEquals("960x544", LauncherUtils.loadSettings(activity).get("render_size"));
        assertEquals(directory.getAbsolutePath(), LauncherUtils.loadSettings(activity).get("game_directory"));
    }

    @Test
    public void secondStartKeepsTheFilesAndTheUsersSettings() throws Exception {
        awaitGame(Robolectric.buildActivity(LauncherActivity.class).setup().get(), 10000);
        File marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game/mine.sav");
        // A file the user made inside the game folder must survive the second start, so extraction
        // does not wipe the folder.
        Files.write(marker.toPath(), new byte[] {1});
        LauncherUtils.saveIntSetting(RuntimeEnvironment.getApplication(), "ui_fps", 0);
        LauncherUtils.saveIntSetting(RuntimeEnvironment.getApplication(), "ui_profile", 2);

        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(awaitGame(again, 10000) != null);
        assertTrue(marker.isFile());
        // The regenerated config turns ui_fps 0 into a frame_rate of 30 and profile tier 2 into a
        // soft texture cache limit of 160, so saved choices win over the detected tier 0.
        assertEquals("30", LauncherUtils.loadSettings(again).get("frame_rate"));
        assertEquals("160", LauncherUtils.loadSettings(again).get("xenia.texture_cache_memory_limit_soft"));
    }

    @Test
    public void aFailedExtractionShowsTheError() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        LauncherActivity.deleteRecursive(files);
        // Replacing the files directory with an empty file makes creating the game folder fail.
        Files.write(files.toPath(), new byte[0]);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.await(() -> activity.statusText.text.startsWith("Erro"), 10000);
        assertTrue(activity.statusText.text, activity.statusText.text.startsWith("Erro ao preparar o jogo: Não consegui criar"));
        // The pause gives any queued start time to run; the assertion below then shows that
        // nothing started after the error.
        Thread.sleep(1500);
        Ui.idle();
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
