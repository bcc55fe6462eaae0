package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the WeChat mini-program server API, which can't be reached here. It serves the
 * three calls the program makes, for the one app whose id and secret it is started with:
 * <ul>
 *   <li>GET /sns/jscode2session: a login code "person.nonce" gives that person's openid, the same
 *   for all of their codes, and their unionid, the same in every app; each code works once.</li>
 *   <li>GET /cgi-bin/token: the app's credentials give an access token.</li>
 *   <li>POST /wxa/business/getuserphonenumber: with a token it issued, a phone code
 *   "countryCode-number" gives that phone.</li>
 * </ul>
 * Wrong credentials, tokens or codes are answered with errcode and errmsg.
 * Start: {@code java -cp stubs/target/stubs-1.0.0.jar stubs.WeChatApiStub PORT APP_ID APP_SECRET}
 */
public final class WeChatApiStub {

    private static final Pattern LOGIN_CODE = Pattern.compile("(\\w+)\\.\\w+");

    private static final Pattern PHONE_CODE = Pattern.compile("(\\d{1,4})-(\\d{5,15})");

    private static final Pattern JSON_CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    private final String appId;

    private final String appSecret;

    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    private WeChatApiStub(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public static HttpServer start(int port, String appId, String appSecret) throws IOException {
        var stub = new WeChatApiStub(appId, appSecret);
        var server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sns/jscode2session", exchange ->
            StubHttp.reply(exchange, 200, stub.codeToSession(StubHttp.query(exchange))));
        server.createContext("/cgi-bin/token", exchange ->
            StubHttp.reply(exchange, 200, stub.accessToken(StubHttp.query(exchange))));
        server.createContext("/wxa/business/getuserphonenumber", exchange ->
            StubHttp.reply(exchange, 200,
                stub.phoneNumber(StubHttp.query(exchange), StubHttp.body(exchange))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        var server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("WeChat API stand-in on port " + server.getAddress().getPort());
    }

    private String codeToSession(Map<String, String> query) {
        if (!"authorization_code".equals(query.get("grant_type")) || !credentialsMatch(query)) {
            return error(40125, "invalid appid or appsecret");
        }
        var code = query.getOrDefault("js_code", "");
        var matcher = LOGIN_CODE.matcher(code);
        if (!matcher.matches()) {
            return error(40029, "invalid code");
        }
        if (!usedCodes.add(code)) {
            return error(40163, "code been used");
        }
        return "{\"openid\":\"o" + hash(appId + ":" + matcher.group(1)) + "\",\"unionid\":\"u"
            + hash(matcher.group(1)) + "\",\"session_key\":\"" + hash(code) + "\"}";
    }

    private String accessToken(Map<String, String> query) {
        if (!"client_credential".equals(query.get("grant_type")) || !credentialsMatch(query)) {
            return error(40125, "invalid appid or appsecret");
        }
        var token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.add(token);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
    }

    private String phoneNumber(Map<String, String> query, String body) {
        if (!accessTokens.contains(query.get("access_token"))) {
            return error(40001, "invalid credential, access_token is invalid");
        }
        var codeMatcher = JSON_CODE.matcher(body);
        var phoneMatcher = PHONE_CODE.matcher(codeMatcher.find() ? codeMatcher.group(1) : "");
        if (!phoneMatcher.matches()) {
            return error(40029, "invalid code");
        }
        var countryCode = phoneMatcher.group(1);
        var number = phoneMatcher.group(2);
        return "{\"errcode\":0,\"errmsg\":\"ok\",\"phone_info\":{\"phoneNumber\":\"+" + countryCode
            + number + "\",\"purePhoneNumber\":\"" + number + "\",\"countryCode\":\""
            + countryCode + "\"}}";
    }

    private boolean credentialsMatch(Map<String, String> query) {
        return appId.equals(query.get("appid")) && appSecret.equals(query.get("secret"));
    }

    private static String error(int code, String message) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}";
    }

    private static String hash(String text) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
