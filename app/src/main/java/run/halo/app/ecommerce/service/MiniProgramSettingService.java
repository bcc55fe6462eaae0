/*
 * Declares one reactive lookup that yields the mini-program setting.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.MiniProgramSetting;

/**
 * Service for mini-program settings.
 */
public interface MiniProgramSettingService {

    Mono<MiniProgramSetting> getSetting();

}
