/*
 * Exposes one read-only GET route that returns the shop configuration to mini-program clients. On
 * each request the handler fetches the setting from ShopService, converts it with
 * ShopSetting.toUcResponse and writes the result as the JSON body.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ShopSetting;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.extension.GroupVersion;

/**
 * Mini-program ecommerce config endpoints.
 * <p>
 * Provides public shop configuration for mini-program clients.
 */
@Component
@RequiredArgsConstructor
class EcommerceConfigMpRouter implements CustomEndpoint {

  private final ShopService shopService;

  @Override
  public GroupVersion groupVersion() {
    return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
  }

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    var tag = "EcommerceConfigMp";
    // The builder only documents the response as JSON of type ShopSetting. The body actually sent
    // is whatever toUcResponse returns.
    return SpringdocRouteBuilder.route()
        .GET("/ecommerceconfigs/shop", this::getShopConfig,
            builder -> builder.operationId("MpGetPublicShopConfig")
                .description("Get public shop config for mini-program.")
                .tag(tag)
                .response(responseBuilder()
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE))
                    .implementation(ShopSetting.class)))
        .build();
  }

  private Mono<ServerResponse> getShopConfig(ServerRequest request) {
    // The request is not read, so every caller gets the same configuration. If getShopConfig emits
    // nothing, map and flatMap never run and no ok response is built.
    return shopService.getShopConfig()
        .map(ShopSetting::toUcResponse)
        .flatMap(shopConfig -> ServerResponse.ok().bodyValue(shopConfig));
  }
}
