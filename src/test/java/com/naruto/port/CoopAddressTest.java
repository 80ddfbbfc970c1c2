/*
 * Checks the address rows of the options panel when co-op is on. The panel asks a router over UPnP
 * for a port mapping and reports the outside address. A router program run through Ui.Stub answers
 * as a normal, busy or shared-address router, or no router runs at all. mapped saves ui_coop
 * before the game screen is built, opens the options and waits until the status leaves its
 * searching text, so each assertion sees the finished outcome. Masking and the copy buttons are
 * checked against the view text, the clipboard and toasts.
 */
package com.naruto.port;

import static com.naruto.port.Ui.click;
import static com.naruto.port.Ui.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import app.coop.LauncherUtils;
import app.coop.SettingsPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class CoopAddressTest {
    /**
     * The internet address shows as this fixed mask until MOSTRAR is tapped, so the mask does not
     * reveal the address's length.
     */
    static final String MASKED = "•••.•••.•••.•••";

    /** Opens the options with co-op on and waits for the port mapping to end. */
    static SettingsPanel mapped() throws Exception {
        // Saved before the game screen is built, so the screen it builds sees co-op on.
        LauncherUtils.saveIntSetting(RuntimeEnvironment.getApplication(), "ui_coop", 1);
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        SettingsPanel panel = activity.options;
        // The status holds the searching text until the mapping succeeds or fails, so this one
        // wait covers every outcome.
        assertTrue(Ui.await(() -> !"procurando…".equals(panel.upnpStatus), 20000));
        return panel;
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip as text; with no clip at all this throws rather
        // than returning null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aMappedPortShowsTheInternetAddressMaskedUntilShown() throws Exception {
        try (Ui.Stub router = new Ui.Stub("UpnpRouter.java", "203.0.113.7")) {
            SettingsPanel panel = mapped();
            assertEquals("203.0.113.7", panel.remoteAddress);
            // The router program prints each request it receives; a mapping request for TCP port
            // 47600 must be among them.
            assertTrue(router.lines.toString(), router.lines.stream().anyMatch(line -> line.startsWith("AddPortMapping 47600/TCP")));
            assertEquals(MASKED, panel.internetAddressView.getText().toString());
            // The label starts with an eye emoji written as a UTF-16 surrogate pair.
            click(panel, "\ud83d\udc41  MOSTRAR");
            assertEquals("203.0.113.7", panel.internetAddressView.getText().toString());
            click(row(panel, "Seu endereço (pela internet)"), "COPIAR");
            assertEquals("203.0.113.7", clipboard());
        }
    }

    @Test
    public void aTakenPortIsDeletedAndMappedAgain() throws Exception {
        // With 47600 passed, the router answers the first mapping with error 718, and the panel
        // must delete that mapping and add it again.
        try (Ui.Stub router = new Ui.Stub("UpnpRouter.java", "203.0.113.7", "47600")) {
            SettingsPanel panel = mapped();
            assertEquals("203.0.113.7", panel.remoteAddress);
            assertTrue(router.lines.contains("error 718"));
            assertTrue(router.lines.stream().anyMatch(line -> line.startsWith("DeletePortMapping 47600/TCP")));
        }
    }

    @Test
    public void aSharedInternetAddressIsExplained() throws Exception {
        try (Ui.Stub router = new Ui.Stub("UpnpRouter.java", "100.64.3.9")) {
            SettingsPanel panel = mapped();
            // A shared-range address cannot be reached from outside, so no remote address is kept
            // and the status explains why, naming the address.
            assertEquals(null, panel.remoteAddress);
            assertTrue(panel.upnpStatus, panel.upnpStatus.startsWith("indisponível: A sua internet usa um endereço compartilhado (100.64.3.9)"));
            // With no address, the internet row shows the status text itself.
            assertEquals(panel.upnpStatus, panel.internetAddressView.getText().toString());
        }
    }

    @Test
    public void noRouterAnswering() throws Exception {
        // No router program runs, so nothing answers and the status says the router did not
        // respond.
        SettingsPanel panel = mapped();
        assertEquals("indisponível: O roteador não respondeu ao UPnP (talvez esteja desligado nele).", panel.upnpStatus);
    }

    @Test
    public void copyRefusesAMissingAddress() {
        // Opened without mapped, the internet row has no address yet, so COPIAR only shows a
        // toast.
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        SettingsPanel panel = activity.options;
        click(row(panel, "Seu endereço (pela internet)"), "COPIAR");
        assertEquals("Esse endereço ainda não está disponível", ShadowToast.getTextOfLatestToast());
        // Even with text set by hand the LAN row refuses to copy, so the row's text alone does not
        // make an address copyable.
        panel.localAddress = "sem Wi-Fi";
        panel.updateAddressTexts();
        assertEquals("sem Wi-Fi", panel.lanAddressView.getText().toString());
        // Cleared so the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        click(row(panel, "Seu endereço (mesma rede Wi-Fi)"), "COPIAR");
        assertEquals("Esse endereço ainda não está disponível", ShadowToast.getTextOfLatestToast());
    }
}
