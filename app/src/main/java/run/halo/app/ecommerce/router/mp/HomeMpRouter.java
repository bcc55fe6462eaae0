/*
 * Serves the mini-program home page with two read-only GET routes, one for banners and one for
 * quick entries. On every request, both handlers load the same MiniProgramSetting through
 * MiniProgramSettingService and return one list from it. Each list comes from the setting's own
 * sorted accessor, so the ordering rules live in MiniProgramSetting, not in this router.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.MiniProgramSetting;
import run.halo.app.ecommerce.service.MiniProgramSettingService;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class HomeMpRouter implements CustomEndpoint {

  private final MiniProgramSettingService miniProgramSettingService;

  @Override
  public GroupVersion groupVersion() {
    return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
  }

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    var tag = "EcommerceHomeMp";
    // The two routes are documented as arrays of the nested Banner and QuickEntry types. Neither
    // route takes parameters.
    return SpringdocRouteBuilder.route()
        .GET("/banners", this::listBanners,
            builder -> builder.operationId("MpListBanners")
                .description("List configured banners for mini-program home page.")
                .tag(tag)
                .response(responseBuilder()
                    .implementationArray(MiniProgramSetting.Banner.class)
                ))
        .GET("/quick-entries", this::listQuickEntries,
            builder -> builder.operationId("MpListQuickEntries")
                .description("List configured quick entries for mini-program home page.")
                .tag(tag)
                .response(responseBuilder()
                    .implementationArray(MiniProgramSetting.QuickEntry.class)
                ))
        .build();
  }

  private Mono<ServerResponse> listBanners(ServerRequest request) {
    // The request is ignored, so every caller receives the same sorted banner list. If getSetting
    // emits nothing, no ok response is built.
    return miniProgramSettingService.getSetting()
        .map(MiniProgramSetting::sortedBanners)
        .flatMap(banners -> ServerResponse.ok().bodyValue(banners));
  }

  private Mono<ServerResponse> listQuickEntries(ServerRequest request) {
    // Follows the same flow as listBanners and differs only in which sorted list it takes from the
    // setting.
    return miniProgramSettingService.getSetting()
        .map(MiniProgramSetting::sortedQuickEntries)
        .flatMap(quickEntries -> ServerResponse.ok().bodyValue(quickEntries));
  }
}
