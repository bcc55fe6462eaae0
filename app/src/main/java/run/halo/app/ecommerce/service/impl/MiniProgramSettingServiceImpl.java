/*
 * Supplies the mini program settings from their config group. They are normalized when present and
 * replaced by the built-in default when the group is absent.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.model.MiniProgramSetting;
import run.halo.app.ecommerce.service.MiniProgramSettingService;

@Service
@RequiredArgsConstructor
class MiniProgramSettingServiceImpl implements MiniProgramSettingService {

    private final EcommerceConfigFetcher configFetcher;

    @Override
    public Mono<MiniProgramSetting> getSetting() {
        // defaultIfEmpty comes after map, so the default is returned as built and never passes
        // through normalize.
        return configFetcher.fetch(MiniProgramSetting.GROUP, MiniProgramSetting.class)
            .map(MiniProgramSetting::normalize)
            .defaultIfEmpty(MiniProgramSetting.defaultSetting());
    }
}
