/*
 * Picks a client address for a reactive request, preferring proxy headers over the connection's
 * peer address.
 */
package run.halo.app.infra.utils;

import java.util.Optional;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.StringUtils;

public final class IpAddressUtils {

    private IpAddressUtils() {
    }

    /**
     * The first address of X-Forwarded-For, else X-Real-IP, else the peer's address.
     */
    public static String getClientIp(ServerHttpRequest request) {
        var headers = request.getHeaders();
        var forwardedFor = headers.getFirst("X-Forwarded-For");
        if (StringUtils.hasText(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        var realIp = headers.getFirst("X-Real-IP");
        if (StringUtils.hasText(realIp)) {
            return realIp.trim();
        }
        // With no peer address known, the result is the literal "unknown", never null.
        return Optional.ofNullable(request.getRemoteAddress())
            .map(address -> address.getAddress().getHostAddress())
            .orElse("unknown");
    }
}
