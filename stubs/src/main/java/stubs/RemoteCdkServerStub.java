package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Stand-in for a merchant's remote CDK server. A POST with the bearer token it was started with
 * is answered with a JSON array of fresh, unique CDKs (code, secret, capacity 1), as many as the
 * request's orderItem.quantity; a wrong or missing token gets 401.
 * Start: {@code java -cp stubs/target/stubs-1.0.0.jar stubs.RemoteCdkServerStub PORT TOKEN}
 */
public final class RemoteCdkServerStub {

    private static final Pattern QUANTITY = Pattern.compile("\"quantity\"\\s*:\\s*(\\d+)");

    private static final AtomicLong SERIAL = new AtomicLong();

    private RemoteCdkServerStub() {
    }

    public static HttpServer start(int port, String token) throws IOException {
        var server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            var body = StubHttp.body(exchange);
            if (!"POST".equals(exchange.getRequestMethod())) {
                StubHttp.reply(exchange, 405, "{\"message\":\"POST only\"}");
                return;
            }
            if (!("Bearer " + token).equals(
                exchange.getRequestHeaders().getFirst("Authorization"))) {
                StubHttp.reply(exchange, 401, "{\"message\":\"invalid token\"}");
                return;
            }
            var matcher = QUANTITY.matcher(body);
            var quantity = matcher.find() ? Integer.parseInt(matcher.group(1)) : 1;
            var cdks = new StringBuilder("[");
            for (var i = 0; i < quantity; i++) {
                cdks.append(i == 0 ? "" : ",")
                    .append("{\"code\":\"CDK-").append(SERIAL.incrementAndGet()).append('-')
                    .append(UUID.randomUUID().toString(), 0, 8)
                    .append("\",\"secret\":\"").append(UUID.randomUUID().toString(), 0, 8)
                    .append("\",\"capacity\":1}");
            }
            StubHttp.reply(exchange, 200, cdks.append(']').toString());
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        var server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Remote CDK server stand-in on port " + server.getAddress().getPort());
    }
}
