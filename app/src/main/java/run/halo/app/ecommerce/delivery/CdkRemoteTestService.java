package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;

/**
 * Calls a remote CDK server with mock data and reports whether its answer is usable.
 */
public interface CdkRemoteTestService {

    Mono<CdkRemoteTestResponse> test(CdkDeliveryConfig config);
}
