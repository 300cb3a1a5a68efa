/*
 * Stand-in for the mothership, the central server that nodes register with (not to be had here).
 * Run: java stubs/Mothership.java [port], on localhost, port 8080 by default. It prints each request,
 * keeps registrations (POST /api/node, JSON uri, type, root) by uri and the last heartbeat
 * (PUT /api/node/heartbeat/<id>) by id, and answers 200; any other request gets 404.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class Mothership {
    private static final Pattern URI = Pattern.compile("\"uri\"\\s*:\\s*\"([^\"]*)\"");
    private static final String HEARTBEAT = "/api/node/heartbeat/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String> registrations = new ConcurrentHashMap<>();
        Map<String, Instant> heartbeats = new ConcurrentHashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/node", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes());
            System.out.println(Instant.now() + " " + method + " " + path + " " + body);

            int status = 404;
            Matcher uri = URI.matcher(body);
            if (method.equals("POST") && path.equals("/api/node") && uri.find()) {
                registrations.put(uri.group(1), body);
                System.out.println("  nodes registered: " + registrations.keySet());
                status = 200;
            }
            else if (method.equals("PUT") && path.startsWith(HEARTBEAT)) {
                System.out.println("  heartbeat before: " + heartbeats.put(path.substring(HEARTBEAT.length()), Instant.now()));
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Mothership stand-in on http://localhost:" + port + "/api/node");
    }
}
