/* Stand-in for the app maker's push server (_App.server), which is not served: it keeps the push tokens
 * that the app registers with POST token/<appId>/set (form fields os, token, language), one registration
 * per token and app, prints each and answers 200.
 * Start: java stubs/push-server/PushServer.java PORT (listens on 127.0.0.1) */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

    /* "appId token" -> the form fields of its latest registration */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    public final HttpServer http;

    public PushServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/token/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); /* "", token, appId, set */
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && path.length == 4 && path[3].equals("set")) {
            Map<String, String> form = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            registrations.put(path[2] + " " + form.get("token"), form);
            System.out.println("registered " + path[2] + " " + form);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new PushServer(Integer.parseInt(args[0]));
        System.out.println("push server on 127.0.0.1:" + args[0]);
    }
}
