/*
 * Lists a sales channel's enabled payment methods for public clients. Each method is kept only
 * when the provider bean named by its provider field reports support for the current request's
 * platform. Each kept method is then mapped to its public response.
 */
package run.halo.app.ecommerce.service;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;

@Service
@RequiredArgsConstructor
public class PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;

    /**
     * Providers by bean name, which PaymentMethod.provider holds.
     */
    private final Map<String, PaymentMethodProvider> providers;

    /**
     * The channel's enabled methods whose provider supports the requesting platform.
     */
    public Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange) {
        return paymentMethodRepository.findEnabledBySalesChannelId(salesChannelId)
            .filterWhen(method -> {
                var provider = providers.get(method.getProvider());
                // A method whose provider name matches no bean is dropped instead of failing.
                // Because platformSupported gets the exchange, the same channel can yield
                // different lists to different requests.
                return provider == null ? Mono.just(false) : provider.platformSupported(exchange);
            })
            .map(PaymentMethodPublicResponse::from);
    }
}
