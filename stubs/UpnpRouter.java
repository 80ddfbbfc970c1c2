/*
 * Stand-in for the home router (a device, not rebuilt here). Start:
 *   java stubs/UpnpRouter.java EXTERNAL_ADDRESS [TAKEN_PORT]
 * It answers SSDP M-SEARCH on 127.0.0.1:1900 with a LOCATION, serves a description with a
 * WANIPConnection service and a relative controlURL, and handles AddPortMapping (it keeps the
 * mappings; an external port that another client holds answers UPnP error 718),
 * DeletePortMapping and GetExternalIPAddress (EXTERNAL_ADDRESS). TAKEN_PORT starts out held by
 * another client.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpRouter {
    static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    static final Map<String, String> mappings = new HashMap<>();
    static String externalAddress;

    public static void main(String[] args) throws IOException {
        externalAddress = args.length > 0 ? args[0] : "";
        if (args.length > 1) mappings.put(args[1] + "/TCP", "outro-cliente");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        String location = "http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml";
        http.createContext("/rootDesc.xml", exchange -> reply(exchange, 200, "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:Layer3Forwarding:1</serviceType>"
                + "<controlURL>/ctl/L3F</controlURL></service>"
                + "<service><serviceType>" + SERVICE + "</serviceType><controlURL>/ctl/IPConn</controlURL></service>"
                + "</serviceList></device></root>"));
        http.createContext("/ctl/IPConn", UpnpRouter::control);
        http.start();
        try (DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(loopback, 1900))) {
            System.out.println("router " + location);
            byte[] buffer = new byte[2048];
            for (;;) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                Matcher target = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
                if (!request.startsWith("M-SEARCH") || !target.find()) continue;
                // Echoes whatever ST the search names, unlike a real device, which answers only
                // for targets it offers.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: " + target.group(1)
                        + "\r\nUSN: uuid:stand-in-router::" + target.group(1) + "\r\nEXT:\r\nLOCATION: "
                        + location + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        }
    }

    static synchronized void control(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replaceAll(".*#|\"", "");
        String key = argument(body, "NewExternalPort") + "/" + argument(body, "NewProtocol");
        String client = argument(body, "NewInternalClient");
        String out = "";
        switch (action) {
            case "AddPortMapping":
                String holder = mappings.get(key);
                if (holder != null && !holder.equals(client)) {
                    fault(exchange, 718, "ConflictInMappingEntry");
                    return;
                }
                // Only records which client holds the port, keyed by external port and protocol.
                // The internal port and lease duration are ignored, and no traffic is forwarded,
                // unlike a real router.
                mappings.put(key, client);
                break;
            case "DeletePortMapping":
                if (mappings.remove(key) == null) {
                    fault(exchange, 714, "NoSuchEntryInArray");
                    return;
                }
                break;
            case "GetExternalIPAddress":
                out = "<NewExternalIPAddress>" + externalAddress + "</NewExternalIPAddress>";
                break;
            default:
                fault(exchange, 401, "Invalid Action");
                return;
        }
        System.out.println(action + " " + key + " " + client);
        reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                + action + "Response xmlns:u=\"" + SERVICE + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    static String argument(String body, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    static void fault(HttpExchange exchange, int code, String description) throws IOException {
        System.out.println("error " + code);
        reply(exchange, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
