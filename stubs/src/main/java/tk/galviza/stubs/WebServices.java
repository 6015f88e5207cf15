/*
 * Stand-in for the two web services that galviZa Core calls, not the real ones, on a loopback port that the
 * plug-in's settings galviza.profiles.url and galviza.updates.url are pointed at: Mojang's profile look-up
 * (/users/profiles/minecraft/NAME), answered from the players that the stand-in server has seen, and galviZa's
 * update feed (/api/v1/versions), served from the data file stubs/versions.json (-Dgalviza.stubs.versions=FILE).
 */
package tk.galviza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

final class WebServices {
    private static final String PROFILES = "/users/profiles/minecraft/";

    static HttpServer start(ConsoleServer server) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(PROFILES, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PROFILES.length());
            UUID uuid = server.seen(name);
            if (uuid == null) {
                answer(exchange, 404, "");
            } else {
                // Echoes the name as it was asked for, while Mojang answers with the account's own
                // capitalisation.
                answer(exchange, 200, String.format("{\"id\": \"%s\", \"name\": \"%s\"}", uuid.toString().replace("-", ""), name));
            }
        });
        http.createContext("/api/v1/versions", exchange -> answer(exchange, 200,
                Files.readString(Path.of(System.getProperty("galviza.stubs.versions", "stubs/versions.json")))));
        http.start();
        String base = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
        System.setProperty("galviza.profiles.url", base);
        System.setProperty("galviza.updates.url", base);
        return http;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
