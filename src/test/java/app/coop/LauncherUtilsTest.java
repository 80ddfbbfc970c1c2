/*
 * Robolectric tests for LauncherUtils that all use the same alien.ini in the external files
 * folder. They cover merging keys into the ini, the engine settings derived from ui_* indexes, the
 * profiles chosen by device tier, and profile zip import and export. The config helper saves
 * key/value pairs, runs writeConfig with "/game" and reads back what was written, so settings from
 * earlier calls in a test stay in effect for later ones.
 */
package app.coop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.naruto.port.NarutoActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();
    final File ini = new File(context.getExternalFilesDir(null), "alien.ini");

    LinkedHashMap<String, String> config(String... pairs) {
        LinkedHashMap<String, String> patch = new LinkedHashMap<>();
        // Arguments alternate key, value; an odd count runs past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) patch.put(pairs[i], pairs[i + 1]);
        LauncherUtils.saveSettings(context, patch);
        LauncherUtils.writeConfig("/game", context);
        return LauncherUtils.loadSettings(context);
    }

    @Test
    public void theIniMergeKeepsOtherLinesAndMovesPatchedKeysToTheEnd() throws Exception {
        // Fixture: a comment line, a value that itself contains '=', and key b written twice.
        Files.write(ini.toPath(), "# comment\na = 1\nurl = x=y\nb=2\nb = 3\n".getBytes());
        LinkedHashMap<String, String> patch = new LinkedHashMap<>();
        patch.put("a", "9");
        LauncherUtils.saveSettings(context, patch);
        // The patched key leaves its old place and is appended at the end; the comment and both b
        // lines stay as they were.
        assertEquals("# comment\nurl = x=y\nb=2\nb = 3\na = 9\n", new String(Files.readAllBytes(ini.toPath())));
        LinkedHashMap<String, String> settings = LauncherUtils.loadSettings(context);
        // A repeated key keeps its first position but takes the later value, so b is "3"; url's
        // value is split only at the first '='.
        assertEquals("[url, b, a]", settings.keySet().toString());
        assertEquals("x=y", settings.get("url"));
        assertEquals("3", settings.get("b"));
        // A value that is not a number falls back to the default, just like a missing key.
        assertEquals(7, LauncherUtils.getIntSetting(context, "url", 7));
        assertEquals(7, LauncherUtils.getIntSetting(context, "missing", 7));
    }

    @Test
    public void writeConfigClampsEveryIndex() {
        // Every index is out of range, and each result equals an end of its range: -4 gives the
        // smallest size, 9 the best antialiasing, 99 language 6.
        LinkedHashMap<String, String> settings = config("ui_resolution", "-4", "ui_screen", "5", "ui_aa", "9", "ui_upscaling", "-1", "ui_fps", "17", "ui_coop_quality", "3", "ui_language", "99");
        assertEquals("640x360", settings.get("render_size"));
        assertEquals("1", settings.get("stretch"));
        assertEquals("fxaa_hq", settings.get("antialiasing"));
        assertEquals("bilinear", settings.get("upscaling"));
        assertEquals("auto", settings.get("frame_rate"));
        assertEquals("1", settings.get("coop_quality"));
        assertEquals("6", settings.get("language"));
        assertEquals("/game", settings.get("game_directory"));
        // writeConfig also copies stretch into the "naruto" preferences that NarutoActivity reads.
        assertEquals(true, context.getSharedPreferences("naruto", Context.MODE_PRIVATE).getBoolean("stretch", false));
    }

    @Test
    public void fullHdForcesTheBestFiltersAndPerformanceModeOverridesIt() {
        // Resolution index 3 gives 1280x720 and the strongest filters even though ui_aa is 0.
        LinkedHashMap<String, String> settings = config("ui_resolution", "3", "ui_aa", "0", "ui_upscaling", "2");
        assertEquals("1280x720", settings.get("render_size"));
        assertEquals("fxaa_hq", settings.get("antialiasing"));
        assertEquals("fsr", settings.get("upscaling"));
        // ui_resolution is still 3 from the call above; ui_performance 1 drops it to 960x544 with
        // antialiasing off.
        settings = config("ui_performance", "1");
        assertEquals("960x544", settings.get("render_size"));
        assertEquals("off", settings.get("antialiasing"));
        assertEquals("bilinear", settings.get("upscaling"));
        // Index 0 gives 640x360 while performance mode is still on.
        assertEquals("640x360", config("ui_resolution", "0").get("render_size"));
    }

    @Test
    public void theProfileFollowsTheDeviceTier() {
        // Robolectric's default memory gives tier 0, and so does 4L << 30, which is 4,294,967,296
        // bytes (4 GiB).
        assertEquals(0, LauncherUtils.detectPerformanceTier(context));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(0, LauncherUtils.detectPerformanceTier(context));
        LinkedHashMap<String, String> low = config("ui_profile", "0");
        assertEquals("96", low.get("xenia.texture_cache_memory_limit_soft"));
        assertEquals("192", low.get("xenia.texture_cache_memory_limit_hard"));
        assertEquals("320", config("ui_profile", "2").get("xenia.texture_cache_memory_limit_hard"));
        // buildProfile returns its keys in a fixed order, which the string compare checks.
        assertEquals("{ui_profile=0, ui_resolution=1, ui_fps=3, ui_aa=0, ui_upscaling=0, ui_performance=1, ui_coop_quality=0}", LauncherUtils.buildProfile(0).toString());
        assertEquals("{ui_profile=2, ui_resolution=2, ui_fps=2, ui_aa=1, ui_upscaling=0, ui_performance=0, ui_coop_quality=1}", LauncherUtils.buildProfile(2).toString());
    }

    /**
     * One entry with the given name and size in zero bytes, followed by two empty entries that are
     * not imported in the runs below.
     */
    static byte[] zip(String name, int size) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(new byte[size]);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("saves/ABCDEF01.bin"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("abcdef01.bin"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void theZipImportTakesOnlySlotNamesUpToTheSizeLimit() throws Exception {
        NarutoActivity activity = Robolectric.buildActivity(NarutoActivity.class).get();
        File profile = new File(activity.getExternalFilesDir(null), "data/profile");
        profile.mkdirs();
        Files.write(new File(profile, "notes.txt").toPath(), new byte[1]);
        // 4097 bytes is over the limit: nothing is imported and the existing notes.txt stays.
        assertEquals(0, LauncherUtils.importProfileZip(activity, new ByteArrayInputStream(zip("0123ABCD.bin", 4097))));
        assertEquals("[notes.txt]", Arrays.toString(profile.list()));
        // At exactly 4096 bytes the slot is taken, and it replaces everything in the folder,
        // notes.txt included.
        assertEquals(1, LauncherUtils.importProfileZip(activity, new ByteArrayInputStream(zip("0123ABCD.bin", 4096))));
        assertEquals("[0123ABCD.bin]", Arrays.toString(profile.list()));
        assertEquals(4096, new File(profile, "0123ABCD.bin").length());
        // Export returns a result only while a slot file exists.
        assertFalse(LauncherUtils.exportProfileZip(activity) == null);
        new File(profile, "0123ABCD.bin").delete();
        assertNull(LauncherUtils.exportProfileZip(activity));
    }
}
