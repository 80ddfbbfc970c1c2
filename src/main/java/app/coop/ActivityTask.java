/*
 * Runs one of five jobs, chosen by mode, on whatever thread executes it. Mode 0 connects to a
 * co-op host and sends a greeting. It then decodes the framed H.264 stream that comes back through
 * a MediaCodec that renders to the activity's surface, while WorkerTask drains the decoder output;
 * it shares socket, socketOutput, videoSurface and connectedLatch with CoopActivity, CoopLink and
 * SurfaceCallback. Mode 1 writes one input packet. Modes 2 and 3 update the launcher after
 * WorkerTask prepares the game. Any other mode maps a router port over UPnP and posts the result
 * to a SettingsPanel.
 */
package app.coop;

import android.content.Intent;

import com.naruto.port.CoopActivity;
import com.naruto.port.LauncherActivity;
import com.naruto.port.NarutoActivity;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Runnable shared by several background and UI tasks.
 *
 * <p>{@link #mode} selects the task this instance runs; {@link #target} and
 * {@link #payload} carry its arguments.
 */
public final class ActivityTask implements Runnable {
    /** 0 coop video receiver, 1 packet sender, 2 install error report, 3 game launch,
     * anything else UPnP port mapping. */
    public final int mode;
    /**
     * Receiver of the job, cast in run to CoopActivity, OutputStream, LauncherActivity or
     * SettingsPanel according to mode; a pairing that does not match fails with
     * ClassCastException.
     */
    public final Object target;
    /**
     * Argument of the job, by mode: host text, packet bytes, IOException, game directory, or the
     * local address used for the port mapping.
     */
    public final java.io.Serializable payload;

    public ActivityTask(Object target, java.io.Serializable payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CoopActivity activity = (CoopActivity) target;
                String host = (String) payload;
                int port = 47600;
                int portSeparatorIndex = host.lastIndexOf(':');
                // Splitting happens only when there is exactly one colon and it is not the first
                // character, so an IPv6 literal with several colons keeps the default port and is
                // used whole.
                if (portSeparatorIndex > 0 && host.indexOf(':') == portSeparatorIndex) {
                    try {
                        port = Integer.parseInt(host.substring(portSeparatorIndex + 1).trim());
                        host = host.substring(0, portSeparatorIndex).trim();
                    } catch (NumberFormatException ignored) {
                        // Not a valid port: the whole text is used as the host.
                    }
                }
                Socket connectedSocket = new Socket();
                try {
                    // The connect gives up after 8000 ms, and the failure is reported through the
                    // catch below.
                    connectedSocket.connect(new java.net.InetSocketAddress(host, port), 8000);
                    // Disables Nagle batching so that small input packets sent later go out at
                    // once.
                    connectedSocket.setTcpNoDelay(true);
                    activity.socketOutput = connectedSocket.getOutputStream();
                    activity.socketOutput.write(new byte[] {'A','H','C','1'});
                    activity.socketOutput.flush();
                    // socket is published only after the greeting has been flushed, and CoopLink
                    // sends input only while socket is non-null, so no input packet can go out
                    // ahead of the greeting.
                    activity.socket = connectedSocket;
                } catch (java.io.IOException e) {
                    try { connectedSocket.close(); } catch (java.io.IOException ignored) {}
                    // State 0 shows the "could not connect" text; the thread then ends without
                    // touching the decoder.
                    activity.runOnUiThread(new StatusUpdater(activity, 0));
                    return;
                }

                android.media.MediaCodec decoder = null;
                // Counts frames since the last size packet and gives each queued frame its
                // presentation time.
                long frameIndex = 0;
                try (java.io.DataInputStream in =
                             new java.io.DataInputStream(connectedSocket.getInputStream())) {
                    byte[] buffer = new byte[65536];
                    for (;;) {
                        // Each packet starts with a one-byte type, a one-byte flags field and a
                        // big-endian four-byte length, followed by that many payload bytes.
                        int type = in.readUnsignedByte();
                        int flags = in.readUnsignedByte();
                        int length = in.readInt();
                        if (length < 0 || length > 16 * 1024 * 1024) {
                            // A length outside this range means a corrupted stream.
                            throw new java.io.IOException("pacote inválido");
                        }
                        // The buffer only grows, up to the 16 MiB cap checked above, and is reused
                        // for every later packet.
                        if (buffer.length < length) {
                            buffer = new byte[length];
                        }
                        // The whole payload is read even for unknown types, which keeps the stream
                        // aligned on packet boundaries.
                        in.readFully(buffer, 0, length);

                        // A size packet holds width and height as big-endian 16-bit values; for
                        // example, bytes 05 00 02 D0 give 1280 by 720.
                        if (type == 'S' && length == 4) {
                            int width = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
                            int height = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                            // The previous decoder is released, so its drain thread's next call
                            // throws and that thread exits.
                            if (decoder != null) {
                                decoder.stop();
                                decoder.release();
                            }
                            // Blocks until SurfaceCallback has counted the latch down, because the
                            // decoder cannot be configured without an output surface; after 5
                            // seconds the connection is ended.
                            if (!activity.connectedLatch.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
                                throw new java.io.IOException("sem tela");
                            }
                            // Resizing happens on the UI thread, while the decoder is set up here
                            // in parallel.
                            activity.runOnUiThread(new VideoSizer(activity, width, height));

                            android.media.MediaFormat format =
                                    android.media.MediaFormat.createVideoFormat("video/avc", width, height);
                            format.setInteger("low-latency", 1);
                            format.setInteger("priority", 0);
                            decoder = android.media.MediaCodec.createDecoderByType("video/avc");
                            decoder.configure(format, activity.videoSurface, null, 0);
                            decoder.start();
                            // Output buffers are drained on a separate thread so this loop can
                            // keep reading from the socket.
                            new Thread(new WorkerTask(0, 
                                    decoder), "coop-decoder").start();
                            // The timestamps restart at zero for each new decoder.
                            frameIndex = 0;
                        } else if (type == 'V' && decoder != null) {
                            int inputIndex = -1;
                            // Tries up to 100 times with a 10 ms wait each, which is about one
                            // second in all before the decoder counts as stuck; 'V' packets that
                            // arrive before any size packet are dropped, because decoder is still
                            // null.
                            for (int waited = 0; waited < 100 && inputIndex < 0; waited++) {
                                inputIndex = decoder.dequeueInputBuffer(10000);
                            }
                            if (inputIndex < 0) {
                                throw new java.io.IOException("decodificador travado");
                            }
                            ByteBuffer input = decoder.getInputBuffer(inputIndex);
                            input.clear();
                            input.put(buffer, 0, length);
                            // The presentation time is 16667 µs per frame, which is about 60
                            // frames per second, so frame 3 gets 50001 µs. Flags bit 0 marks codec
                            // configuration data and bit 1 marks a key frame.
                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    length,
                                    16667L * frameIndex,
                                    ((flags & 1) != 0 ? android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0)
                                            | ((flags & 2) != 0
                                            ? android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME
                                            : 0));
                            frameIndex++;
                        }
                    }
                } catch (java.io.IOException | InterruptedException | RuntimeException e) {
                    // Connection ended.
                } finally {
                    // stop is wrapped because the codec may already be in a state where stop
                    // throws, and release must still run.
                    if (decoder != null) {
                        try {
                            decoder.stop();
                        } catch (RuntimeException ignored) {}
                        decoder.release();
                    }
                }
                // The same clearing as CoopLink.onReset: the fields are nulled before the socket
                // is closed, so input senders stop at once.
                Socket current = activity.socket;
                activity.socket = null;
                activity.socketOutput = null;
                if (current != null) {
                    try {
                        current.close();
                    } catch (java.io.IOException ignored) {}
                }
                // State 1 shows "disconnected"; it is reached on every exit from the read loop,
                // including a stream error or an expired surface wait.
                activity.runOnUiThread(new StatusUpdater(activity, 1));
                return;
            }
            case 1: {
                // The stream was captured when the packet was queued, so a reconnect in the
                // meantime does not redirect this packet.
                java.io.OutputStream outputSnapshot = (java.io.OutputStream) target;
                byte[] packet = (byte[]) payload;
                try {
                    outputSnapshot.write(packet);
                    outputSnapshot.flush();
                } catch (java.io.IOException ignored) {
                    // A failed send is dropped.
                }
                return;
            }
            case 2: {
                LauncherActivity activity = (LauncherActivity) target;
                IOException error = (IOException) payload;
                // Runs on the UI thread, posted by WorkerTask when extraction or config writing
                // fails.
                activity.statusText.setText("Erro ao preparar o jogo: " + error.getMessage());
                return;
            }
            case 3: {
                LauncherActivity activity = (LauncherActivity) target;
                java.io.File gameDirectory = (java.io.File) payload;
                // Guards against a second launch task starting another game activity.
                if (activity.launched) {
                    // Só inicia o jogo uma vez.
                    return;
                }
                activity.launched = true;
                activity.progressBar.progress = 1f;
                activity.progressBar.invalidate();
                activity.statusText.setText("Iniciando…");
                // Encerra qualquer processo ":game" que ainda esteja rodando.
                android.app.ActivityManager activityManager =
                        activity.getSystemService(android.app.ActivityManager.class);
                // getRunningAppProcesses is checked for null before it is called a second time for
                // the loop.
                if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
                    for (android.app.ActivityManager.RunningAppProcessInfo runningProcess :
                            activityManager.getRunningAppProcesses()) {
                        if (runningProcess.processName.endsWith(":game")) {
                            android.os.Process.killProcess(runningProcess.pid);
                        }
                    }
                }
                // The game activity gets the absolute path of the extracted directory as the
                // "gameDirectory" extra.
                Intent playIntent = new Intent(activity, NarutoActivity.class);
                playIntent.putExtra("gameDirectory", gameDirectory.getAbsolutePath());
                activity.startActivity(playIntent);
                activity.overridePendingTransition(
                        android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes the launcher, so going back does not return to it.
                activity.finish();
                return;
            }
            default: {
                String localAddress = (String) payload;
                SettingsPanel panel = (SettingsPanel) target;
                String message = null;
                // Porta padrão primeiro, depois 4 reservas.
                final int[] candidatePorts = {47600, 47601, 40600, 45600, 50600};
                String publicAddress = null;
                try {
                    // A null gateway URL means discovery found no router; the message set here is
                    // the only result.
                    String gatewayUrl = LauncherUtils.discoverGatewayUrl();
                    if (gatewayUrl == null) {
                        message = "O roteador não respondeu ao UPnP (talvez esteja desligado nele).";
                    } else {
                        String description = LauncherUtils.fetchUrl(gatewayUrl);
                        // Scans the device description for the first service block that has both a
                        // WANIPConnection or WANPPPConnection type and a controlURL; other blocks
                        // are skipped.
                        java.util.regex.Matcher service = java.util.regex.Pattern
                                .compile("<service>(.*?)</service>", java.util.regex.Pattern.DOTALL)
                                .matcher(description);
                        String serviceType = null;
                        String controlUrlPath = null;
                        while (service.find()) {
                            String serviceBlock = service.group(1);
                            java.util.regex.Matcher typeMatcher = java.util.regex.Pattern
                                    .compile("<serviceType>\\s*(urn:schemas-upnp-org:service:WAN(?:IP|PPP)Connection:\\d)\\s*</serviceType>")
                                    .matcher(serviceBlock);
                            java.util.regex.Matcher urlMatcher = java.util.regex.Pattern
                                    .compile("<controlURL>\\s*(.*?)\\s*</controlURL>")
                                    .matcher(serviceBlock);
                            if (typeMatcher.find() && urlMatcher.find()) {
                                serviceType = typeMatcher.group(1);
                                controlUrlPath = urlMatcher.group(1);
                                break;
                            }
                        }
                        if (serviceType == null) {
                            message = "O roteador não tem o serviço de portas (UPnP).";
                        } else {
                            String controlUrl = new URL(new URL(gatewayUrl), controlUrlPath).toString();
                            String result = null;
                            String lastError = "";
                            // Tenta mapear cada porta candidata até uma funcionar.
                            for (int candidatePort : candidatePorts) {
                                // Each candidate is only the external port; the internal port
                                // stays 47600, so a friend on a fallback port still reaches the
                                // same listener.
                                String portMapping = "<NewRemoteHost></NewRemoteHost>"
                                        + "<NewExternalPort>" + candidatePort + "</NewExternalPort>"
                                        + "<NewProtocol>TCP</NewProtocol>"
                                        + "<NewInternalPort>47600</NewInternalPort>"
                                        + "<NewInternalClient>" + localAddress + "</NewInternalClient>"
                                        + "<NewEnabled>1</NewEnabled>"
                                        + "<NewPortMappingDescription>Alien Co-op</NewPortMappingDescription>";
                                try {
                                    LauncherUtils.addPortMapping(controlUrl, serviceType, portMapping);
                                    result = String.valueOf(candidatePort);
                                    break;
                                } catch (IOException portMappingFailure) {
                                    lastError = String.valueOf(portMappingFailure.getMessage());
                                    // On UPnP error 718 (ConflictInMappingEntry) the existing
                                    // mapping is deleted and the mapping retried once; other
                                    // failures move on to the next candidate.
                                    if (!lastError.contains("718")) {
                                        continue;
                                    }
                                    try {
                                        LauncherUtils.soapRequest(
                                                controlUrl,
                                                serviceType,
                                                "DeletePortMapping",
                                                "<NewRemoteHost></NewRemoteHost>"
                                                        + "<NewExternalPort>" + candidatePort + "</NewExternalPort>"
                                                        + "<NewProtocol>TCP</NewProtocol>");
                                        LauncherUtils.addPortMapping(controlUrl, serviceType, portMapping);
                                        result = String.valueOf(candidatePort);
                                        break;
                                    } catch (IOException retryFailure) {
                                        lastError = String.valueOf(retryFailure.getMessage());
                                    }
                                }
                            }
                            // When every candidate fails, the last error is rethrown and turned
                            // into the "could not open the port" message by the outer catch.
                            if (result == null) {
                                throw new IOException(lastError);
                            }
                            String ipResponse = LauncherUtils.soapRequest(
                                    controlUrl,
                                    serviceType,
                                    "GetExternalIPAddress",
                                    "");
                            java.util.regex.Matcher ipMatcher = java.util.regex.Pattern
                                    .compile("<NewExternalIPAddress>\\s*(.*?)\\s*</NewExternalIPAddress>")
                                    .matcher(ipResponse);
                            // A missing or empty address leaves publicAddress null.
                            if (!ipMatcher.find() || ipMatcher.group(1).isEmpty()) {
                                message = "O roteador não disse o endereço da internet.";
                            } else {
                                String externalIp = ipMatcher.group(1);
                                boolean privateOrNatRange = false;
                                // Anything that is not four dot-separated parts, or whose first
                                // two parts do not parse, counts as public.
                                String[] ipOctets = externalIp.split("\\.");
                                if (ipOctets.length == 4) {
                                    try {
                                        int first = Integer.parseInt(ipOctets[0]);
                                        int second = Integer.parseInt(ipOctets[1]);
                                        privateOrNatRange =
                                                first == 10
                                                        || (first == 172 && second >= 16 && second <= 31)
                                                        || (first == 192 && second == 168)
                                                        // CGNAT, the usual shared address range.
                                                        || (first == 100 && second >= 64 && second <= 127)
                                                        // Loopback and link-local.
                                                        || first == 127
                                                        || (first == 169 && second == 254);
                                    } catch (NumberFormatException ignored) {}
                                }
                                if (privateOrNatRange) {
                                    message = "A sua internet usa um endereço compartilhado ("
                                            + externalIp + "): de fora ninguém consegue entrar. Use o Tailscale.";
                                } else {
                                    // The port is only appended when it isn't the default one.
                                    publicAddress = (!result.equals("47600"))
                                            ? externalIp + ":" + result
                                            : externalIp;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any IOException from discovery, description fetch, mapping or the address
                    // query ends up here, with its message appended.
                    message = "Não consegui abrir a porta no roteador (" + e.getMessage() + ").";
                }
                // On every path handled here, exactly one of publicAddress and message is
                // non-null. post delivers the result on the panel's UI thread.
                panel.post(new UpnpStatusUpdater(panel, publicAddress, message));
                return;
            }
        }
    }
}
