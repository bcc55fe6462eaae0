package run.halo.app.ecommerce.service;

import java.util.Optional;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.entity.SalesChannel.SalesChannelCode;

/**
 * Service for resolving the current sales channel based on request context.
 */
public interface SalesChannelResolver {

    /**
     * Resolve the sales channel for the current request.
     *
     * @param exchange the server web exchange
     * @return the resolved sales channel
     */
    Mono<SalesChannel> resolve(ServerWebExchange exchange);

    /**
     * Get the default sales channel.
     *
     * @return the default sales channel
     */
    Mono<SalesChannel> getDefaultChannel();

    /**
     * Request header read by resolveSalesChannelCode to pick the channel.
     */
    String HEADER_SALES_CHANNEL = "X-Sales-Channel";

    /**
     * The header value is trimmed and upper-cased before the enum lookup, so matching ignores
     * case. A missing header or a value naming no constant yields empty instead of throwing.
     */
    static Optional<SalesChannelCode> resolveSalesChannelCode(
        ServerWebExchange exchange) {
        var salesChannelCode = exchange.getRequest().getHeaders()
            .getFirst(SalesChannelResolver.HEADER_SALES_CHANNEL);
        return Optional.ofNullable(salesChannelCode)
            .map(String::trim)
            .flatMap(headerValue -> {
                try {
                    return Optional.of(SalesChannelCode.valueOf(headerValue.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    return Optional.empty();
                }
            });
    }
}
