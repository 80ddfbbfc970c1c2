/*
 * Background and UI helper jobs chosen by mode. Mode 0 drains a decoder's output to its surface
 * until the codec is released. Mode 1 prepares the game directory in the launcher, extracting
 * assets when they are stale, then seeds the settings, writes the config and hands off to
 * ActivityTask modes 2 or 3 on the UI thread. The other modes reposition stats views.
 */
package app.coop;

import android.media.MediaCodec;

import com.naruto.port.LauncherActivity;
import com.naruto.port.NarutoActivity;

import java.nio.charset.StandardCharsets;

public final class WorkerTask implements Runnable {
    public final int mode;
    public final Object input;

    public WorkerTask(int mode, Object input) {
        this.mode = mode;
        this.input = input;
    }

    @Override public void run() {
        switch (mode) {
            case 0: MediaCodec decoder = (MediaCodec) input;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    try {
                        for (;;) {
                            // The 20 ms timeout keeps the loop polling; true renders each frame to
                            // the configured surface. A released codec throws, which ends the
                            // loop.
                            int index = decoder.dequeueOutputBuffer(info, 20_000); // 20ms
                            if (index >= 0) {
                                decoder.releaseOutputBuffer(index, true);
                            }
                        }
                    } catch (RuntimeException ignored) {
                        // Decoder released.
                    }
                    break;

            case 1: LauncherActivity activity = (LauncherActivity) input;
                    java.io.File gameDirectory =
                            new java.io.File(activity.getFilesDir(), "game");
                    // Start time for the minimum launcher display time applied below.
                    long snapshotTime = System.currentTimeMillis();
                    // Starts as true, so a missing or unreadable version file forces extraction.
                    boolean extractionRequired = true;
                    try (java.io.InputStream in =
                                 new java.io.FileInputStream(new java.io.File(gameDirectory, "app_version"))) {
                        byte[] versionBytes = new byte[16];
                        int size = in.read(versionBytes);
                        // Extraction is also needed when default.xex is missing or the stored
                        // version text is not "26"; a read that returns -1 gives an empty string
                        // through Math.max.
                        extractionRequired = !new java.io.File(gameDirectory, "default.xex").isFile()
                                || !new String(versionBytes, 0, Math.max(size, 0),
                                StandardCharsets.US_ASCII)
                                .equals("26");
                    } catch (java.io.IOException ignored) {
                        // Missing or unreadable version file: extract again.
                    }

                    if (extractionRequired) {
                        try {
                            // Assets go to a temp directory and the version file is written last
                            // before the swap, so an interrupted extraction never leaves a
                            // directory that passes the check above.
                            java.io.File tempDir =
                                    new java.io.File(activity.getFilesDir(), "game.tmp");
                            LauncherActivity.deleteRecursive(tempDir);
                            int[] counts = new int[2];
                            activity.countAssets("game", counts);
                            activity.extractAsset("game", tempDir, counts);
                            try (java.io.OutputStream out = new java.io.FileOutputStream(
                                    new java.io.File(tempDir, "app_version"))) {
                                out.write("26"
                                        .getBytes(StandardCharsets.US_ASCII));
                            }
                            LauncherActivity.deleteRecursive(gameDirectory);
                            // The old directory is deleted first, because the rename does not
                            // replace an existing target.
                            if (!tempDir.renameTo(gameDirectory)) {
                                throw new java.io.IOException("Não consegui criar " + gameDirectory);
                            }
                        } catch (java.io.IOException e) {
                            // Mode 2 shows the error on the UI thread, and the launch does not
                            // happen.
                            activity.runOnUiThread(new ActivityTask(activity, e, 2));
                            return;
                        }
                    }
                    java.util.LinkedHashMap<String, String> savedSettings =
                            LauncherUtils.loadSettings(activity);
                    // A profile is built only on the first run, when no ui_profile has been saved.
                    if (!savedSettings.containsKey("ui_profile")) {
                        java.util.LinkedHashMap<String, String> profile =
                                LauncherUtils.buildProfile(
                                        LauncherUtils.detectPerformanceTier(activity));
                        profile.put("ui_language",
                                String.valueOf(LauncherUtils.getDefaultLanguageIndex()));
                        // Drops the keys the user has already saved, so only new defaults and
                        // ui_profile are written.
                        profile.keySet().removeIf(new KeepFilter(savedSettings));
                        LauncherUtils.saveSettings(activity, profile);
                    }
                    if (!LauncherUtils.writeConfig(gameDirectory.getAbsolutePath(), activity)) {
                        activity.runOnUiThread(new ActivityTask(activity,
                                new java.io.IOException("Não consegui gravar alien.ini"), 2));
                        return;
                    }
                    // Pads the launcher to at least 1200 ms: work that took 300 ms sleeps 900 ms,
                    // and work that took 1500 ms does not sleep.
                    long remainingDelay = 1200 - (System.currentTimeMillis() - snapshotTime);
                    if (remainingDelay > 0) {
                        try {
                            Thread.sleep(remainingDelay);
                        } catch (InterruptedException ignored) {}
                    }
                    // Mode 3 starts the game activity on the UI thread.
                    activity.runOnUiThread(new ActivityTask(activity, gameDirectory, 3));
                    break;

            case 2: NarutoActivity instance = (NarutoActivity) input;
                    NarutoActivity.positionStatsView(instance);
                    break;

            default: StatsOverlayView statsView = (StatsOverlayView) input;
                    statsView.clampToParent();
                    break;
        }
    }
}
