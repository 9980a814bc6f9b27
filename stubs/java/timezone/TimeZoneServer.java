/*
 * Stand-in for the time-zone web service (api.timezonedb.com), which can't be reached here: an
 * HTTP server on this machine answering GET /v2/get-time-zone?...&by=zone&zone=Z with JSON whose
 * "formatted" is zone Z's current time as yyyy-MM-dd HH:mm:ss. The app's http calls reach it
 * through the JVM's proxy settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package timezone;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeZoneServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/get-time-zone", exchange -> {
            String zone = "UTC";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("zone=")) zone = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(zone));
            byte[] body = ("{\"status\":\"OK\",\"zoneName\":\"" + zone + "\",\"formatted\":\""
                    + format.format(new Date()) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
