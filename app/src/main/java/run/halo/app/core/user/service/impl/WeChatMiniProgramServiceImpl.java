/*
 * Calls the WeChat mini program server API for two operations: exchanging a login code for an
 * openid session, and exchanging a phone code for the user's phone number. Both first read the
 * WEIXIN config from the config provider and fail with 503 when it is disabled or lacks an app id
 * or secret. The phone lookup also needs an access token, which is shared per app id and secret
 * through an atomically swapped cache entry until shortly before it expires. Each reply is read as
 * a JSON string, parsed into a response record, and its error fields are turned into 400 errors.
 */
package run.halo.app.core.user.service.impl;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.security.authentication.mp.MiniProgramAuthConfigProvider;
import run.halo.app.security.authentication.mp.MiniProgramProvider;

import tools.jackson.databind.json.JsonMapper;

@Service
class WeChatMiniProgramServiceImpl implements WeChatMiniProgramService {

    /**
     * Used as the base URL only when the halo.mp.weixin.api-base-url property is not set.
     */
    private static final String WEIXIN_API_BASE_URL = "https://api.weixin.qq.com";

    /**
     * Not final so that setWebClient can replace the client built in the constructor.
     */
    private WebClient webClient;

    private final MiniProgramAuthConfigProvider configProvider;

    private final JsonMapper mapper = JsonMapper.shared();

    /**
     * Holds at most one token entry, for the credentials used most recently; a request with other
     * credentials replaces it.
     */
    private final AtomicReference<CachedTokenEntry> tokenCacheRef = new AtomicReference<>();

    /**
     * Ties a cached token Mono to the credentials it was fetched with, so a change of app id or
     * secret never reuses a stale token.
     */
    private record CachedTokenEntry(String appId, String appSecret, Mono<String> tokenMono) {
        /**
         * Both stored values passed validateResolvedConfig's text checks, so calling equals on
         * them cannot hit null.
         */
        boolean matches(String appId, String appSecret) {
            return this.appId.equals(appId) && this.appSecret.equals(appSecret);
        }
    }

    public WeChatMiniProgramServiceImpl(MiniProgramAuthConfigProvider configProvider,
        @Value("${halo.mp.weixin.api-base-url:" + WEIXIN_API_BASE_URL + "}") String apiBaseUrl) {
        this.configProvider = configProvider;
        this.webClient = WebClient.builder()
            .baseUrl(apiBaseUrl)
            .build();
    }

    /**
     * Replaces the HTTP client; a null client is rejected with IllegalArgumentException.
     */
    void setWebClient(WebClient webClient) {
        Assert.notNull(webClient, "WebClient must not be null");
        this.webClient = webClient;
    }

    @Override
    public Mono<Session> exchangeCode(String code) {
        // If the config provider completes empty, the whole call completes empty and no request is
        // sent.
        return getResolvedConfig(MiniProgramProvider.WEIXIN)
            .flatMap(this::validateResolvedConfig)
            .flatMap(config -> doExchangeCode(code, config.appId(), config.appSecret()));
    }

    @Override
    public Mono<PhoneNumber> getPhoneNumber(String code) {
        // The token is requested only after the config passes validation, and the phone call only
        // after the token arrives.
        return getResolvedConfig(MiniProgramProvider.WEIXIN)
            .flatMap(this::validateResolvedConfig)
            .flatMap(config -> getAccessToken(config.appId(), config.appSecret())
                .flatMap(accessToken -> doGetPhoneNumber(code, accessToken))
            );
    }

    private Mono<MiniProgramAuthConfigProvider.ResolvedConfig> getResolvedConfig(
        MiniProgramProvider provider) {
        return configProvider.getConfig(provider);
    }

    private Mono<MiniProgramAuthConfigProvider.ResolvedConfig> validateResolvedConfig(
        MiniProgramAuthConfigProvider.ResolvedConfig config) {
        // The enabled flag is checked first, so a disabled config reports "not enabled" even when
        // its credentials are blank.
        if (!config.enabled()) {
            return Mono.error(new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                "WeChat mini program login is not enabled."));
        }
        if (!StringUtils.hasText(config.appId()) || !StringUtils.hasText(config.appSecret())) {
            return Mono.error(new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                "WeChat mini program login is not configured."));
        }
        return Mono.just(config);
    }

    /**
     * Any failure of the HTTP call or the JSON parsing becomes a 400; because onErrorMap sits
     * before flatMap, the 400 errors raised from the parsed reply are not wrapped a second time.
     */
    private Mono<Session> doExchangeCode(String code, String appId, String appSecret) {
        return webClient.get()
            .uri(uriBuilder -> uriBuilder
                .path("/sns/jscode2session")
                .queryParam("appid", appId)
                .queryParam("secret", appSecret)
                .queryParam("js_code", code)
                .queryParam("grant_type", "authorization_code")
                .build())
            .retrieve()
            .bodyToMono(String.class)
            .map(json -> mapper.readValue(json, CodeToSessionResponse.class))
            .onErrorMap(ex -> new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Failed to exchange WeChat mini program code.", ex))
            .flatMap(response -> {
                // Here any errcode in the reply counts as failure, including zero.
                if (response.errcode() != null) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "WeChat mini program login failed: " + response.errmsg()));
                }
                // Only openid is required; unionId and sessionKey are passed on as they came and
                // may be null.
                if (!StringUtils.hasText(response.openid())) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "WeChat mini program login failed: missing openid."));
                }
                var session = Session.builder()
                    .openId(response.openid())
                    .unionId(response.unionid())
                    .sessionKey(response.session_key())
                    .build();
                return Mono.just(session);
            });
    }

    private Mono<String> getAccessToken(String appId, String appSecret) {
        // Reuse the cached token for the same credentials, otherwise swap in a new entry atomically
        return Mono.defer(() -> {
            // Retries until this caller either finds an entry for the same credentials or installs
            // its own, so concurrent callers converge on one shared token Mono.
            while (true) {
                var entry = tokenCacheRef.get();
                if (entry != null && entry.matches(appId, appSecret)) {
                    return entry.tokenMono();
                }
                // Building the entry sends no request, because the WebClient call runs only when
                // the Mono is subscribed; an entry that loses the race below is simply dropped.
                var newEntry = new CachedTokenEntry(appId, appSecret,
                    createAccessTokenMono(appId, appSecret));
                // Compares by reference with the entry read above; if another thread swapped in an
                // entry meanwhile, the loop reads again and may reuse that one.
                if (tokenCacheRef.compareAndSet(entry, newEntry)) {
                    return newEntry.tokenMono();
                }
            }
        });
    }

    private Mono<String> createAccessTokenMono(String appId, String appSecret) {
        // Keep the token until shortly before it expires; errors and empty results are not cached
        return fetchAccessToken(appId, appSecret)
            .cache(response -> {
                // A reply without expires_in is treated as 7200 seconds.
                var expiresIn = response.expires_in() != null ? response.expires_in() : 7200;
                // Keeps the token 300 seconds less than its lifetime, but never less than 60
                // seconds: 7200 gives 6900, while 200 gives max(-100, 60) = 60.
                return Duration.ofSeconds(Math.max(expiresIn - 300, 60));
            }, error -> Duration.ZERO, () -> Duration.ZERO)
            .map(AccessTokenResponse::access_token);
    }

    /**
     * Errors come in two layers: transport or parse failures become one 400, and an errcode or a
     * blank access_token in a parsed reply becomes another.
     */
    private Mono<AccessTokenResponse> fetchAccessToken(String appId, String appSecret) {
        return webClient.get()
            .uri(uriBuilder -> uriBuilder
                .path("/cgi-bin/token")
                .queryParam("grant_type", "client_credential")
                .queryParam("appid", appId)
                .queryParam("secret", appSecret)
                .build())
            .retrieve()
            .bodyToMono(String.class)
            .map(json -> mapper.readValue(json, AccessTokenResponse.class))
            .onErrorMap(ex -> new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Failed to obtain WeChat mini program access token.", ex))
            .flatMap(response -> {
                if (response.errcode() != null) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "WeChat mini program access token failed: " + response.errmsg()));
                }
                if (!StringUtils.hasText(response.access_token())) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "WeChat mini program access token failed: missing access_token."));
                }
                return Mono.just(response);
            });
    }

    /**
     * Sends the phone code as the JSON body {"code": ...}, with the access token as a query
     * parameter.
     */
    private Mono<PhoneNumber> doGetPhoneNumber(String code, String accessToken) {
        return webClient.post()
            .uri(uriBuilder -> uriBuilder
                .path("/wxa/business/getuserphonenumber")
                .queryParam("access_token", accessToken)
                .build())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(mapper.createObjectNode().put("code", code))
            .retrieve()
            .bodyToMono(String.class)
            .map(json -> mapper.readValue(json, PhoneNumberResponse.class))
            .onErrorMap(ex -> new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Failed to obtain WeChat mini program phone number.", ex))
            .flatMap(response -> {
                // Unlike the login exchange, an errcode of zero is accepted here as success.
                if (response.errcode() != null && response.errcode() != 0) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "WeChat mini program phone number failed: " + response.errmsg()));
                }
                // A missing phone_info block and a blank purePhoneNumber are both rejected; the
                // other two phone fields may be null.
                if (response.phone_info() == null
                    || !StringUtils.hasText(response.phone_info().purePhoneNumber())) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "WeChat mini program phone number failed: missing phone number."));
                }
                return Mono.just(PhoneNumber.builder()
                    .phoneNumber(response.phone_info().phoneNumber())
                    .purePhoneNumber(response.phone_info().purePhoneNumber())
                    .countryCode(response.phone_info().countryCode())
                    .build());
            });
    }

    /**
     * Component names are the JSON property names the parser binds to, which is why they keep the
     * reply's spelling.
     */
    record CodeToSessionResponse(
        String openid,
        String unionid,
        String session_key,
        Integer errcode,
        String errmsg) {
    }

    record AccessTokenResponse(
        String access_token,
        Integer expires_in,
        Integer errcode,
        String errmsg) {
    }

    record PhoneNumberResponse(
        Integer errcode,
        String errmsg,
        PhoneInfo phone_info) {
    }

    /**
     * Nested phone_info object of the phone number reply, mapped field by field onto PhoneNumber.
     */
    record PhoneInfo(
        String phoneNumber,
        String purePhoneNumber,
        String countryCode) {
    }
}
