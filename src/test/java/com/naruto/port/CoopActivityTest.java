/*
 * Drives the co-op client screen end to end under Robolectric against a host program on loopback.
 * Each test types an address and taps CONECTAR; connect then fires the surface callbacks a device
 * would. The test then checks the status text, the layout visibility, the saved preference and the
 * lines the host prints. The host is a separate JVM started by Ui.Stub, so the network work runs
 * on real sockets while Ui.await keeps idling the main looper until the activity's state catches
 * up. JUnit makes a new instance per test, so controller and activity are fresh each time.
 */
package com.naruto.port;

import static com.naruto.port.Ui.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import app.coop.ControlButton;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class CoopActivityTest {
    /**
     * setup() runs the activity up to resumed, so each test begins with the address form showing.
     */
    final ActivityController<CoopActivity> controller = Robolectric.buildActivity(CoopActivity.class).setup();
    final CoopActivity activity = controller.get();

    /** Types the address, taps CONECTAR and, as the device would, creates the video surface. */
    void connect(String address) {
        activity.addressField.setText(address);
        click(activity.contentLayout, "CONECTAR");
        // A refused address makes no surface view, so there is nothing to create; otherwise the
        // fake holder's callbacks are called by hand so the activity gets the same surfaceCreated
        // it would on a device.
        if (activity.surfaceView == null) return;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    boolean disconnected() throws InterruptedException {
        // Each poll idles the main looper, so status updates posted from the network thread land
        // before the text is read.
        return Ui.await(() -> "Desconectado.".equals(activity.statusText.getText().toString()), 10000);
    }

    @Test
    public void connectingShowsTheVideoAndSendsTouchesToTheHost() throws Exception {
        try (Ui.Stub host = new Ui.Stub("CoopHost.java")) {
            connect("127.0.0.1");
            // The host prints this once it has read the handshake, which proves the link opened
            // before anything else is checked.
            assertTrue(host.awaitLine("handshake AHC1", 10000));
            assertEquals("127.0.0.1", activity.getSharedPreferences("coop", 0).getString("coop_address", null));
            assertEquals(View.GONE, activity.contentLayout.getVisibility());
            // While connected the overlay holds four children; after a disconnect it falls back to
            // two.
            assertEquals(4, activity.overlayLayout.getChildCount());
            // the 1280 x 720 video fits the 780 x 360 screen at half size
            assertTrue(Ui.await(() -> activity.surfaceView.getLayoutParams().width == 640, 10000));
            // Height follows the same halving: 720 / 2 = 360, exactly the screen height.
            assertEquals(360, activity.surfaceView.getLayoutParams().height);
            // The socket field is set from the network thread, so it is awaited before any touch
            // is sent.
            assertTrue(Ui.await(() -> activity.socket != null, 10000));
            ControlButton jump = activity.gameView.buttons[1];
            Ui.touch(activity.gameView, MotionEvent.ACTION_DOWN, jump.x, jump.y);
            // Holding buttons[1] must reach the host as the mask 4096 with the stick at rest; the
            // host's lines so far form the failure message.
            assertTrue(host.lines.toString(), host.awaitLine("I buttons=4096 leftX=0 leftY=0", 10000));
            // Tearing the activity down must close the link, seen as the host's closed line, and
            // shut the network executor.
            controller.pause().stop().destroy();
            assertTrue(host.awaitLine("closed", 10000));
            assertTrue(activity.networkExecutor.isShutdown());
        }
    }

    @Test
    public void theHostClosingDisconnectsOnTheGivenPort() throws Exception {
        // The extra arguments give the host port 47601 and a second option; the assertions below
        // show the host ending the link after the handshake.
        try (Ui.Stub host = new Ui.Stub("CoopHost.java", "47601", "0")) {
            // The port after the colon replaces the default that the other tests reach by giving
            // only the host.
            connect("127.0.0.1:47601");
            assertTrue(host.awaitLine("handshake AHC1", 10000));
            assertTrue(disconnected());
            assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
            // Disconnecting removes the surface view and returns the overlay to two children.
            assertNull(activity.surfaceView);
            assertEquals(2, activity.overlayLayout.getChildCount());
        }
    }

    @Test
    public void theGearDisconnects() throws Exception {
        try (Ui.Stub host = new Ui.Stub("CoopHost.java")) {
            connect("127.0.0.1");
            assertTrue(Ui.await(() -> activity.socket != null, 10000));
            // A full down-up tap on the gear ends the session from the client side.
            Ui.tap(activity.gameView, activity.gameView.gearButton.x, activity.gameView.gearButton.y);
            assertTrue(disconnected());
            assertTrue(host.awaitLine("closed", 10000));
        }
    }

    @Test
    public void anEmptyAddressAsksForOneAndSavesNothing() {
        // Whitespace alone counts as empty: it is refused before any preference is written or
        // surface made.
        connect("  ");
        assertEquals("Digite o endereço do celular do seu amigo.", activity.statusText.getText().toString());
        assertFalse(activity.getSharedPreferences("coop", 0).contains("coop_address"));
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        assertNull(activity.surfaceView);
    }

    @Test
    public void nothingListeningSaysItCouldNotConnect() throws Exception {
        // No host runs here, so the attempt on the default port is refused and the status begins
        // with the could-not-connect text.
        connect("127.0.0.1");
        assertTrue(Ui.await(() -> activity.statusText.getText().toString().startsWith("Não consegui conectar."), 10000));
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
    }

    @Test
    public void aBrokenPacketLengthEndsTheLinkAfterSkippingUnknownPackets() throws Exception {
        // A raw server on 47600, the port an address without a colon reaches, lets the test write
        // packets by hand.
        try (ServerSocket server = new ServerSocket(47600, 1, InetAddress.getLoopbackAddress())) {
            connect("127.0.0.1");
            try (Socket player = server.accept()) {
                DataOutputStream out = new DataOutputStream(player.getOutputStream());
                // A packet of a type the client does not handle comes first; the link must survive
                // it.
                out.write(new byte[] {'X', 0, 0, 0, 0, 3, 'S', 0, 0});
                // Then a packet after which the surface width becomes 640, showing the earlier
                // packet was skipped rather than ending the link.
                out.write(new byte[] {'S', 0, 0, 0, 0, 4, 0x05, 0x00, 0x02, (byte) 0xD0});
                out.flush();
                assertTrue(Ui.await(() -> activity.surfaceView != null && activity.surfaceView.getLayoutParams().width == 640, 10000));
                // Last, a packet whose length is broken; the client must drop the link instead of
                // reading on.
                out.write(new byte[] {'V', 2, 0x01, 0, 0, 1});
                out.flush();
                assertTrue(disconnected());
            }
        }
    }
}
