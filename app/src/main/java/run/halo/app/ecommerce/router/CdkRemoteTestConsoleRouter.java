/*
 * Exposes a console POST route that reads a CDK delivery configuration from the request body,
 * hands it to CdkRemoteTestService and answers 200 with that service's result as the body. The
 * route belongs to the console API group, and the springdoc builder documents the request and
 * response types so generated clients see them.
 */
package run.halo.app.ecommerce.router;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.delivery.CdkRemoteTestService;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;
import run.halo.app.extension.GroupVersion;

/**
 * Console endpoint that tries a remote CDK server configuration.
 */
@Component
@RequiredArgsConstructor
class CdkRemoteTestConsoleRouter implements CustomEndpoint {

    private final CdkRemoteTestService cdkRemoteTestService;

    @Override
    public GroupVersion groupVersion() {
        // Console group and version under which this route is registered, separate from the public
        // group used by the payment callback.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .POST("/cdk-remote-tests", this::test,
                builder -> builder.operationId("TestCdkRemoteServer")
                    .tag("EcommerceCdkConsole")
                    .description("Call a remote CDK server with mock data and check its answer.")
                    .requestBody(requestBodyBuilder().implementation(CdkDeliveryConfig.class))
                    .response(responseBuilder().implementation(CdkRemoteTestResponse.class)))
            .build();
    }

    private Mono<ServerResponse> test(ServerRequest request) {
        // An empty body makes this Mono empty, so the handler emits no response at all; an error
        // from the test service is passed on unchanged as the handler's error.
        return request.bodyToMono(CdkDeliveryConfig.class)
            .flatMap(cdkRemoteTestService::test)
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }
}
