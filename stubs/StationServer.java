/*
 * Stand-in for the station server behind https://station.example, which can't be had here. Run it
 * from the project's root as: java stubs/StationServer.java FOLDER
 * It serves HTTPS on 127.0.0.1:443 with the self-signed certificate for station.example in
 * stubs/station.p12. A GET answers with the file under FOLDER that the path names, or 404; a POST
 * answers with the body it received.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        char[] password = "station".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/station.p12")) {
            store.load(input, password);
        }
        KeyManagerFactory keys
                = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Serving " + folder + " on https://station.example (127.0.0.1:443)");
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        byte[] data;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            data = exchange.getRequestBody().readAllBytes();
        } else {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                data = Files.readAllBytes(file);
            } else {
                data = "not found".getBytes();
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }
}
