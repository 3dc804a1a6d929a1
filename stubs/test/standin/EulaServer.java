// Stand-in for the publisher's EULA server, on this machine: it answers the consent and EULA
// requests with the documents under stubs/eula/<pname>/, 404 for a package it doesn't hold, and
// prints each request's query.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EulaServer {
    public static final List<String> queries = new CopyOnWriteArrayList<>();

    /** Starts the server once for this JVM and points the "eula.server" setting at it. */
    public static synchronized void ensureStarted() throws IOException {
        if (System.getProperty("eula.server") != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/eula/confirmation_page/get_eula_confirmation_page.php", exchange -> answer(exchange, "consent.html"));
        server.createContext("/eula/confirmation_page/get_eula2.php", exchange -> answer(exchange, "eula.txt"));
        server.start();
        System.setProperty("eula.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, String document) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("EULA server: " + exchange.getRequestURI().getPath() + "?" + query);
        queries.add(query);
        String pname = "";
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith("pname=")) {
                pname = pair.substring("pname=".length());
            }
        }
        Path file = Paths.get("stubs", "eula", pname, document);
        if (pname.isEmpty() || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
