package app.coop;

import android.app.ActivityManager;
import android.content.Context;

import com.naruto.port.NarutoActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utilidades auxiliares do LauncherActivity, em métodos "static" puros:
 * leitura/escrita do {@code alien.ini}, perfis de qualidade, escrita do
 * arquivo de configuração do jogo e as ações da tela de configurações
 * (backup do save via ZIP, Port Forwarding via UPnP/SOAP).
 */
public abstract class LauncherUtils {
    public static final String[] QUALITY_LABELS = {"FRACO", "M\u00c9DIO", "FORTE"};
    public static final String[] RESOLUTION_LABELS = {"360p", "540p", "720p", "1080p"};
    // Tamanho de render de cada opção de RESOLUTION_LABELS
    public static final String[] RENDER_SIZES = {"640x360", "960x544", "1280x720", "1280x720"};
    public static final String[] FRAME_RATES = {"30", "45", "60", "auto"};
    public static final String[] AA_LABELS = {"Off", "FXAA", "FXAA+"};
    public static final String[] AA_VALUES = {"off", "fxaa", "fxaa_hq"};
    public static final String[] UPSCALING_LABELS = {"Normal", "FSR", "CAS"};
    public static final String[] UPSCALING_VALUES = {"bilinear", "fsr", "cas"};
    // Id de idioma do jogo para cada opção de LANGUAGE_LABELS
    public static final int[] LANGUAGE_IDS = {1, 9, 5, 4, 3, 6};
    public static final String[] LANGUAGE_LABELS = {"EN", "PT", "ES", "FR", "DE", "IT"};

    /**
     * Converte as opções {@code ui_*} do {@code alien.ini} nas chaves que
     * o motor lê e as grava no mesmo arquivo; {@code false} quando a gravação falha.
     */
    public static boolean writeConfig(String gameDirectory, Context context) {
        // Every index is clamped before use, so a stale or hand-edited alien.ini can never index
        // past the label arrays. For example, ui_resolution = 9 becomes 3.
        int resolution = clamp(getIntSetting(context, "ui_resolution", 2),
                RESOLUTION_LABELS.length - 1);
        // ui_screen is only a 0/1 toggle, so anything above 1 becomes 1.
        int screen = clamp(getIntSetting(context, "ui_screen", 0), 1);
        int antialiasing = clamp(getIntSetting(context, "ui_aa", 1),
                AA_LABELS.length - 1);
        int upscaling = clamp(getIntSetting(context, "ui_upscaling", 0),
                UPSCALING_LABELS.length - 1);
        int frameRate = clamp(getIntSetting(context, "ui_fps", 2),
                FRAME_RATES.length - 1);
        // getIntSetting rereads alien.ini on every call, so each of these lines is a separate file
        // read.
        boolean showStats = getIntSetting(context, "ui_stats", 0) != 0;
        boolean performance = getIntSetting(context, "ui_performance", 0) != 0;
        boolean coop = getIntSetting(context, "ui_coop", 0) != 0;
        int coopQuality = clamp(getIntSetting(context, "ui_coop_quality", 1), 1);
        LinkedHashMap<String, String> settings = new LinkedHashMap<>();
        settings.put("game_directory", gameDirectory != null ? gameDirectory : "");
        settings.put("render_size", RENDER_SIZES[resolution]);
        settings.put("resolution_scale", "1");
        settings.put("stretch", screen != 0 ? "1" : "0");
        settings.put("shading_rate", "off");
        settings.put("shadow_blur", "1");
        // 1080p força FXAA HQ e FSR, ignorando as escolhas de AA e upscaling.
        boolean maximumQuality = resolution == RESOLUTION_LABELS.length - 1;
        settings.put("antialiasing", maximumQuality ? "fxaa_hq" : AA_VALUES[antialiasing]);
        settings.put("upscaling", maximumQuality ? "fsr" : UPSCALING_VALUES[upscaling]);
        settings.put("show_stats", showStats ? "1" : "0");
        settings.put("coop", coop ? "1" : "0");
        settings.put("coop_quality", String.valueOf(coopQuality));
        // Idioma: índice da UI convertido para o id de idioma do jogo.
        settings.put("language", String.valueOf(LANGUAGE_IDS[clamp(
                getIntSetting(context, "ui_language", getDefaultLanguageIndex()),
                LANGUAGE_IDS.length - 1)]));
        settings.put("skip_intro_movie", "0");
        settings.put("ultra_quality", "0");
        settings.put("frame_rate", FRAME_RATES[frameRate]);
        settings.put("bloom", "1");
        settings.put("shadow_map", "0");
        settings.put("fp16", "0");
        // This must stay after the maximumQuality writes so it can replace them. 720p and 1080p
        // both drop to RENDER_SIZES[1]; 360p is kept.
        if (performance) {
            // Modo desempenho: no máximo 540p, sem AA e sem upscaling.
            if (resolution > 1)
                settings.put("render_size", RENDER_SIZES[1]);
            settings.put("antialiasing", "off");
            settings.put("upscaling", "bilinear");
        }
        settings.put("env.NARUTO_PASS_BARRIERS", "0");
        // Perfil baixo reduz os limites do cache de texturas para 96/192.
        boolean lowTextureCaches = getIntSetting(context, "ui_profile", 1) == 0;
        settings.put("xenia.texture_cache_memory_limit_soft",
                lowTextureCaches ? "96" : "160");
        settings.put("xenia.texture_cache_memory_limit_hard",
                lowTextureCaches ? "192" : "320");
        settings.put("env.NARUTO_GPU_DRIVER_DIR", "");
        settings.put("env.NARUTO_GPU_DRIVER_LIBRARY", "");
        settings.put("env.NARUTO_NATIVE_LIBRARY_DIR",
                context.getApplicationInfo().nativeLibraryDir);
        // Escrita mesclada: as demais chaves do alien.ini são preservadas.
        boolean saved = saveSettings(context, settings);

        // commit() writes synchronously, so the stretch flag is stored before this method returns.
        context.getSharedPreferences("naruto", Context.MODE_PRIVATE).edit()
                .putBoolean("stretch", screen != 0).commit();
        return saved;
    }

    /**
     * Bounds a value to 0..max, assuming max >= 0. For example, clamp(-2, 3) is 0 and clamp(7, 3)
     * is 3.
     */
    public static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /** Estima o perfil do aparelho (0 baixo, 1 médio, 2 alto) pela RAM
     *  total e pelo maior clock máximo entre as CPUs. */
    public static int detectPerformanceTier(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (manager != null)
            manager.getMemoryInfo(memory);
        // totalMem is in bytes. Without an ActivityManager it stays 0, which yields tier 0.
        double totalGiB = memory.totalMem / (1024d * 1024d * 1024d);
        double maximumClockMHz = 0;
        for (int cpu = 0; cpu < 16; cpu++) {
            try (BufferedReader reader = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu" + cpu +
                            "/cpufreq/cpuinfo_max_freq"))) {
                // cpuinfo_max_freq is in kHz. For example, 2841600 becomes 2841.6 MHz.
                maximumClockMHz = Math.max(maximumClockMHz,
                        Double.parseDouble(reader.readLine().trim()) / 1_000d);
            } catch (IOException | RuntimeException ignored) {
                // Núcleo sem frequência legível: ignorado.
            }
        }
        // Clock 0 significa que nenhum núcleo pôde ser lido.
        if (totalGiB < 4.5 || (maximumClockMHz > 0 && maximumClockMHz < 2200
                && totalGiB < 8))
            return 0;
        // Example: 8 GiB with a 2800 MHz peak gives tier 2, and so does 6 GiB with a 3100 MHz
        // peak. 6 GiB at 2500 MHz gives tier 1.
        if ((maximumClockMHz >= 3000 && totalGiB >= 5.5)
                || (totalGiB >= 6.8 && (maximumClockMHz == 0 || maximumClockMHz >= 2700)))
            return 2;
        return 1;
    }

    // ─── UPnP / SSDP + SOAP ───

    /** Procura o gateway UPnP da rede local via SSDP e devolve a URL de
     *  descrição que oferece WANIPConnection ou WANPPPConnection, ou
     *  {@code null} se nenhum responder. */
    public static String discoverGatewayUrl() throws IOException {
        final String[] searchTargets = {
                "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
                "upnp:rootdevice"};
        try (DatagramSocket socket = new DatagramSocket()) {
            // Each receive waits at most 1.2 s, so a quiet gap that long ends the round before its
            // 2.5 s deadline.
            socket.setSoTimeout(1200);
            InetAddress group = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"));
            // Duas rodadas de busca, cada uma ouvindo respostas por até 2,5 s.
            for (int attempt = 0; attempt < 2; attempt++) {
                for (String searchTarget : searchTargets) {
                    String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
                            "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + searchTarget + "\r\n\r\n";
                    byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
                    // Both search targets are sent before listening, so replies to either request
                    // land in the same receive loop.
                    socket.send(new DatagramPacket(bytes, bytes.length, group, 1900));
                }
                byte[] receiveBuffer = new byte[2048];
                long deadline = System.currentTimeMillis() + 2500;
                while (System.currentTimeMillis() < deadline) {
                    DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException ignored) {
                        break;
                    }
                    String response = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                    // SSDP headers are case-insensitive, hence the (?im) flags. Only the first
                    // Location header of a reply is used.
                    Matcher matcher = Pattern.compile("(?im)^location:\\s*(\\S+)").matcher(response);
                    if (matcher.find()) {
                        String candidate = matcher.group(1);
                        try {
                            // The first reply whose description names a WAN connection service
                            // wins. An unreachable or failing candidate is skipped.
                            if (fetchUrl(candidate).contains("WANIPConnection") ||
                                    fetchUrl(candidate).contains("WANPPPConnection"))
                                return candidate;
                        } catch (IOException ignored) { /* tente o próximo */ }
                    }
                }
            }
        }
        return null;
    }

    /** Pede o mapeamento de porta ao roteador: tenta concessão 0 e, se o
     *  roteador recusar, repete com 86400 s. */
    public static void addPortMapping(String controlUrl, String serviceType, String arguments)
            throws IOException {
        // In UPnP, a lease of 0 asks for a permanent mapping. Any IOException, including a plain
        // network error, triggers the second attempt with a 24 h (86400 s) lease.
        try {
            soapRequest(controlUrl, serviceType, "AddPortMapping",
                    arguments + "<NewLeaseDuration>0</NewLeaseDuration>");
        } catch (IOException refused) {
            soapRequest(controlUrl, serviceType, "AddPortMapping",
                    arguments + "<NewLeaseDuration>86400</NewLeaseDuration>");
        }
    }

    /** Envia uma ação SOAP ao roteador e devolve o corpo da resposta. */
    public static String soapRequest(String controlUrl, String serviceType, String action,
                                     String arguments) throws IOException {
        // action, serviceType and arguments are concatenated unescaped, so callers must pass XML
        // that is already well-formed.
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                + action + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action
                + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(4000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        try {
            // On a non-2xx status, the UPnP errorCode from the fault body is preferred over the
            // HTTP status. For example, the message reads "roteador recusou: 718" instead of
            // "500".
            if (connection.getResponseCode() / 100 != 2) {
                String error;
                try (InputStream errorStream = connection.getErrorStream()) {
                    error = errorStream == null ? "" : readFully(errorStream);
                }
                // The pattern matches <errorCode> only without a namespace prefix. Otherwise the
                // HTTP status is reported.
                Matcher matcher = Pattern.compile("<errorCode>(\\d+)</errorCode>").matcher(error);
                throw new IOException("roteador recusou: "
                        + (matcher.find() ? matcher.group(1) : connection.getResponseCode()));
            }
            try (InputStream in = connection.getInputStream()) {
                return readFully(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String fetchUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            return readFully(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until read() returns 0 or -1, then decodes the whole body as UTF-8.
     */
    public static String readFully(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) > 0; )
            out.write(buffer, 0, read);
        return out.toString("UTF-8");
    }

    /**
     * The returned index follows LANGUAGE_LABELS order. Any unlisted locale falls back to EN.
     */
    public static int getDefaultLanguageIndex() {
        switch (Locale.getDefault().getLanguage()) {
            case "pt": return 1; case "es": return 2; case "fr": return 3;
            case "de": return 4; case "it": return 5;
            default: return 0;
        }
    }

    /** Valores {@code ui_*} de um perfil: 0 baixo, 1 médio, 2 alto. */
    public static LinkedHashMap<String, String> buildProfile(int level) {
        LinkedHashMap<String, String> settings = new LinkedHashMap<>();
        settings.put("ui_profile", String.valueOf(level));
        // ui_fps 3 is "auto" in FRAME_RATES and 2 is "60". ui_profile 0 also lowers the texture
        // cache limits in writeConfig.
        if (level == 0) {
            settings.put("ui_resolution", "1"); // 540p
            settings.put("ui_fps", "3");
            settings.put("ui_aa", "0");
            settings.put("ui_upscaling", "0");
            settings.put("ui_performance", "1");
            settings.put("ui_coop_quality", "0");
        } else if (level == 1) {
            settings.put("ui_resolution", "2"); // 720p
            settings.put("ui_fps", "3");
            settings.put("ui_aa", "1"); // FXAA
            settings.put("ui_upscaling", "0");
            settings.put("ui_performance", "0");
            settings.put("ui_coop_quality", "0");
        } else {
            settings.put("ui_resolution", "2"); // 720p
            settings.put("ui_fps", "2"); // 60 FPS
            settings.put("ui_aa", "1"); // FXAA
            settings.put("ui_upscaling", "0");
            settings.put("ui_performance", "0");
            settings.put("ui_coop_quality", "1");
        }
        return settings;
    }

    /** Lê o {@code alien.ini} (linhas {@code chave = valor}). */
    public static LinkedHashMap<String, String> loadSettings(Context context) {
        LinkedHashMap<String, String> settings = new LinkedHashMap<>();
        File externalFilesDir = context.getExternalFilesDir(null);
        File iniFile = externalFilesDir != null ?
                new File(externalFilesDir, "alien.ini") : null;
        if (iniFile == null || !iniFile.isFile()) return settings;
        try (BufferedReader reader = new BufferedReader(new FileReader(iniFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The split happens at the first '=', so a value may itself contain '='. Lines
                // without '=', or starting with it, are skipped.
                int separator = line.indexOf('=');
                // When a key repeats, the last value wins.
                if (separator > 0)
                    settings.put(line.substring(0, separator).trim(),
                            line.substring(separator + 1).trim());
            }
        } catch (IOException ignored) {
            // Arquivo ilegível = sem configurações ainda
        }
        return settings;
    }

    public static int getIntSetting(Context context, String key, int fallback) {
        // A missing key makes parseInt(null) throw NumberFormatException, so absent and malformed
        // values both return the fallback.
        try { return Integer.parseInt(loadSettings(context).get(key)); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    public static void saveIntSetting(Context context, String key, int value) {
        LinkedHashMap<String, String> patch = new LinkedHashMap<>();
        patch.put(key, String.valueOf(value));
        saveSettings(context, patch);
    }

    /** Mescla o patch no {@code alien.ini}: tira as linhas das chaves do
     *  patch, preserva as demais e grava o patch no fim. Formato de saída:
     *  {@code chave = valor}. {@code false} só quando a gravação falha. */
    public static synchronized boolean saveSettings(Context context, LinkedHashMap<String, String> patch) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File iniFile = externalFilesDir != null ?
                new File(externalFilesDir, "alien.ini") : null;
        // Without external storage nothing is written, silently.
        if (iniFile == null) return true;
        ArrayList<String> lines = new ArrayList<String>();
        if (iniFile.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(iniFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Chaves substituídas saem da posição atual: o patch
                    // é regravado inteiro no fim, na ordem natural
                    int separator = line.indexOf('=');
                    String key = separator > 0 ? line.substring(0, separator).trim() : null;
                    if (key == null || !patch.containsKey(key)) lines.add(line);
                }
            } catch (IOException brokenIniBecomesFresh) {
                // If the file cannot be read, its old lines are dropped and only the patch is
                // written.
                lines.clear();
            }
        }
        // Patch keys are appended in the patch's iteration order, after all preserved lines.
        for (Map.Entry<String, String> entry : patch.entrySet())
            lines.add(entry.getKey() + " = " + entry.getValue());
        try (Writer writer = new FileWriter(iniFile)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException notSaved) {
            // Falha de escrita: configurações não gravadas, e quem chama fica sabendo
            return false;
        }
        return true;
    }

    // ─── Backup/restauração do save ──────────────────────────────────
    // Só os .bin do slot de save entram.
    private final static String SLOT_PATTERN = "[0-9A-F]{8}\\.bin";
    // Tamanho máximo aceito para um .bin na importação
    private final static int SAVE_MAX = 4096;

    /** ZIP dos saves de {@code data/profile}; {@code null} quando não há
     *  saves ainda. */
    public static File exportProfileZip(Context context) throws IOException {
        File externalFilesDir = context.getExternalFilesDir(null);
        File directory = externalFilesDir != null ?
                new File(externalFilesDir, "data/profile") : null;
        File[] slots = directory != null ? directory.listFiles(new SaveFileFilter()) : null;
        if (slots == null || slots.length == 0) return null;
        // Any earlier export at this path is overwritten.
        File output = new File(context.getExternalFilesDir(null), "alien-progresso.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            byte[] buffer = new byte[4096];
            for (File slot : slots) {
                // Entries carry only the bare file name, which importProfileZip's SLOT_PATTERN
                // check expects.
                zip.putNextEntry(new ZipEntry(slot.getName()));
                try (InputStream in = new FileInputStream(slot)) {
                    for (int read; (read = in.read(buffer)) > 0; )
                        zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
        return output;
    }

    /** Restaura os saves de um ZIP: só nomes {@code [0-9A-F]{8}.bin} com
     *  até SAVE_MAX bytes entram. Se algum entrar, a pasta profile é
     *  esvaziada antes da gravação; em erro de leitura nenhum bin é tocado.
     *  Devolve quantos saves foram restaurados. */
    public static int importProfileZip(NarutoActivity activity, InputStream input) throws IOException {
        File externalFilesDir = activity.getExternalFilesDir(null);
        File directory = externalFilesDir != null ?
                new File(externalFilesDir, "data/profile") : null;
        // Returns 0 when external storage is unavailable.
        if (directory == null) return 0;
        LinkedHashMap<String, byte[]> slots = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // The pattern has no path separators, so entries inside folders in the ZIP are
                // ignored and names cannot escape the profile directory.
                if (!name.matches(SLOT_PATTERN)) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = zip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    // Reading stops as soon as the entry exceeds SAVE_MAX, so an oversized entry
                    // is never fully buffered and is then dropped.
                    if (out.size() > SAVE_MAX) break;
                }
                // If a name repeats, the later entry replaces the earlier one.
                if (out.size() <= SAVE_MAX) slots.put(name, out.toByteArray());
            }
        }
        // Everything is read into memory before any deletion, so a ZIP with no valid slot, or a
        // read error, leaves the profile folder as it was.
        if (slots.isEmpty()) return 0;
        directory.mkdirs();
        File[] active = directory.listFiles();
        // Every file in the folder is deleted, not just files matching SLOT_PATTERN.
        if (active != null) for (File old : active) old.delete();
        for (Map.Entry<String, byte[]> slot : slots.entrySet())
            try (FileOutputStream out = new FileOutputStream(new File(directory, slot.getKey())))
            {
                out.write(slot.getValue());
            }
        // This is the number of distinct slot names written.
        return slots.size();
    }
}
