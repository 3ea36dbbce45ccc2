// Stand-in for the call backend, which is not on this machine: a small HTTP server that takes the app's
// POST to BASE/reject, prints id, rejectToken and connectionID, and answers 200, or 400 when one is
// missing. Run with the JDK alone: java stubs/CallBackend.java [port]; the port defaults to the one of
// center_call_backend_url in src/main/res/values/strings.xml.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallBackend {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/reject", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder missing = new StringBuilder();
            for (String key : new String[] {"id", "rejectToken", "connectionID"}) {
                Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
                if (value.find()) {
                    System.out.println("reject " + key + ": " + value.group(1));
                } else {
                    missing.append(' ').append(key);
                }
            }
            boolean ok = "POST".equals(exchange.getRequestMethod()) && missing.length() == 0;
            byte[] reply = (ok ? "rejected" : "missing:" + missing).getBytes(StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " /reject -> " + (ok ? 200 : 400));
            exchange.sendResponseHeaders(ok ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("Call backend stand-in listening on http://localhost:" + port);
    }
}
