/*
 * Exposes the shop's settings group, read through the ecommerce config fetcher and bound to
 * ShopSetting.
 */
package run.halo.app.ecommerce.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.model.ShopSetting;

@Service
@RequiredArgsConstructor
public class ShopService {

    private final EcommerceConfigFetcher configFetcher;

    /**
     * The shop settings group; empty when it was never set.
     */
    public Mono<ShopSetting> getShopConfig() {
        // No default is supplied here, so callers handle the empty result themselves.
        return configFetcher.fetch(ShopSetting.GROUP, ShopSetting.class);
    }
}
