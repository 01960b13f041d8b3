// Stand-in for the capture guard's remote config server: serves on this machine, at
// /mcs_config.xml, the XML file that CaptureSafer.fetchConfig reads (version, ssid and
// packageName elements). assets/config.json's mcs_config_url points at it.
// Run: java -cp target/classes mcs.ConfigServer [port] [file]
package mcs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ConfigServer {
    public static final int PORT = 18765;

    private ConfigServer() {
    }

    public static HttpServer start(int port, File xml) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mcs_config.xml", exchange -> {
            byte[] body = Files.readAllBytes(xml.toPath());
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File xml = new File(args.length > 1 ? args[1] : "stubs/mcs/mcs_config.xml");
        start(port, xml);
        System.out.println("Serving " + xml + " at http://localhost:" + port + "/mcs_config.xml");
    }
}
