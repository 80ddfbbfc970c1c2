/*
 * Checks saving and restoring game progress from the options panel. Progress lives as files in
 * data/profile under the external files directory. SALVAR shares them as a zip served by a content
 * provider. ESCOLHER opens the document picker and, for a zip holding a valid save, replaces the
 * profile and restarts through the launcher. profile makes that directory, zip builds a one-entry
 * archive and restore answers the picker, so each test only sets up files and checks the outcome.
 */
package com.naruto.port;

import static com.naruto.port.Ui.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class ProgressTest {
    static File profile(Activity activity) {
        File directory = new File(activity.getExternalFilesDir(null), "data/profile");
        // mkdirs makes the path on a fresh install, before the game has made it.
        directory.mkdirs();
        return directory;
    }

    static File zip(Activity activity, String name, byte[] data) throws Exception {
        // Each call overwrites the same picked.zip in the cache directory.
        File file = new File(activity.getCacheDir(), "picked.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }
        return file;
    }

    /** Taps ESCOLHER and answers the document picker with the given file. */
    static void restore(NarutoActivity activity, File picked) {
        Ui.openOptions(activity);
        click(activity.options, "ESCOLHER");
        // The next started-for-result intent is the picker that ESCOLHER launched; it must be an
        // open-document request.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The result carries a file Uri to the zip, and idling lets the activity read it and act
        // on it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Ui.idle();
    }

    @Test
    public void saveSharesAZipThatTheProviderServes() throws Exception {
        NarutoActivity activity = Ui.game();
        byte[] slot = {1, 2, 3, 4};
        Files.write(new File(profile(activity), "0123ABCD.bin").toPath(), slot);
        Ui.openOptions(activity);
        click(activity.options, "SALVAR");
        // The share chooser is recorded on the application, not the activity, so it is read from
        // the application's shadow.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The chooser wraps the share intent, whose stream extra is the provider Uri of the zip.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/zip", activity.getContentResolver().getType(uri));
        // The provider serves the Uri as a zip whose single entry holds the slot bytes unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            assertEquals("0123ABCD.bin", zip.getNextEntry().getName());
            assertArrayEquals(slot, zip.readAllBytes());
        }
    }

    @Test
    public void saveWithoutProgressSaysSo() {
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        click(activity.options, "SALVAR");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ainda não há progresso salvo"));
        // When there is nothing to save, no share is started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPickedZipWithSavesReplacesTheProfileAndRestarts() throws Exception {
        NarutoActivity activity = Ui.game();
        Files.write(new File(profile(activity), "AAAAAAAA.bin").toPath(), new byte[] {9});
        restore(activity, zip(activity, "0123ABCD.bin", new byte[] {7, 7}));
        // The old AAAAAAAA.bin is gone: the profile is replaced by the zip's saves, not merged
        // with them.
        assertEquals("[0123ABCD.bin]", Arrays.toString(profile(activity).list()));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedZipWithoutAValidSaveLeavesTheProfile() throws Exception {
        NarutoActivity activity = Ui.game();
        Files.write(new File(profile(activity), "AAAAAAAA.bin").toPath(), new byte[] {9});
        // Same entry name but 4097 bytes: it is not taken as a save, so the profile stays and no
        // restart happens.
        restore(activity, zip(activity, "0123ABCD.bin", new byte[4097]));
        assertEquals("[AAAAAAAA.bin]", Arrays.toString(profile(activity).list()));
        assertEquals("Esse arquivo não tem progresso salvo", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
