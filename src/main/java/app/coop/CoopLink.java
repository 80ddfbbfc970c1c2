/*
 * Sends controller state to the co-op host and tears down the shared socket on reset, working on
 * the socket fields that ActivityTask mode 0 fills.
 */
package app.coop;

import com.naruto.port.CoopActivity;

import java.net.Socket;

public final class CoopLink implements StatsListener {
    public final CoopActivity activity;

    public CoopLink(CoopActivity activity) {
        this.activity = activity;
    }

    @Override public final void onInputChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {
        // Only sent while connected.
        final java.io.OutputStream output = activity.socketOutput;
        if (activity.socket == null || output == null) {
            return;
        }
        // Nine bytes: 'I', then buttons, leftX and leftY as the low 16 bits with the high byte
        // first, then the low byte of each trigger.
        byte[] packet = {
                'I',
                (byte) (buttons >> 8), (byte) buttons,
                (byte) (leftX >> 8), (byte) leftX,
                (byte) (leftY >> 8), (byte) leftY,
                (byte) leftTrigger,
                (byte) rightTrigger
        };
        // The write runs on the network executor, so the caller never blocks on the socket.
        activity.networkExecutor.execute(new ActivityTask(output, 
                packet, 1));
    }

    @Override public final void onReset() {
        // Clearing the fields before closing stops new sends; the close then makes the receiver's
        // blocked read fail, and its loop posts the disconnected state.
        Socket current = activity.socket;
        activity.socket = null;
        activity.socketOutput = null;
        if (current != null) {
            try {
                current.close();
            } catch (java.io.IOException ignored) {}
        }
    }
}
