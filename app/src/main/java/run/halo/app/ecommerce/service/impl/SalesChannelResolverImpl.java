/*
 * Picks the sales channel for a request. The code taken from the request by the interface's static
 * helper is looked up in the repository, and the default channel fills in when there is no code or
 * no match.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelResolver;

@Service
@RequiredArgsConstructor
class SalesChannelResolverImpl implements SalesChannelResolver {

    private final SalesChannelRepository salesChannelRepository;

    /**
     * The channel the header names, or the default one when it names none or an unknown one.
     */
    @Override
    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        // justOrEmpty turns a null code into an empty Mono, skipping the lookup. defer keeps the
        // default-channel query from being built unless it is needed.
        return Mono.justOrEmpty(SalesChannelResolver.resolveSalesChannelCode(exchange))
            .flatMap(salesChannelRepository::findByCode)
            .switchIfEmpty(Mono.defer(this::getDefaultChannel));
    }

    @Override
    public Mono<SalesChannel> getDefaultChannel() {
        // Empty when no channel is flagged default, so resolve can end empty too.
        return salesChannelRepository.findFirstByIsDefaultTrue();
    }
}
