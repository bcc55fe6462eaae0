package run.halo.app.theme;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.ISpringWebFluxTemplateEngine;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.theme.finders.Finder;

/**
 * Renders the theme's index template. Templates reach every finder under its name and the query
 * parameters as "query".
 */
@Configuration
class ThemeConfig {

    @Bean
    RouterFunction<ServerResponse> themeRoute(ApplicationContext applicationContext,
        ISpringWebFluxTemplateEngine templateEngine) {
        return RouterFunctions.route(RequestPredicates.GET("/"), request -> Mono.fromCallable(() -> {
                var variables = new HashMap<String, Object>();
                applicationContext.getBeansWithAnnotation(Finder.class)
                    .forEach((name, finder) -> variables.put(name, awaitingResults(finder)));
                variables.put("query", request.queryParams().toSingleValueMap());
                return templateEngine.process("index", new Context(Locale.getDefault(), variables));
            })
            .subscribeOn(Schedulers.boundedElastic())
            .flatMap(html -> ServerResponse.ok().contentType(MediaType.TEXT_HTML).bodyValue(html)));
    }

    /**
     * The finder as seen by templates: a Mono result is waited for, a Flux is collected to a
     * list. Rendering runs off the event loop, so waiting is allowed.
     */
    private static Object awaitingResults(Object finder) {
        return Proxy.newProxyInstance(finder.getClass().getClassLoader(),
            ClassUtils.getAllInterfaces(finder), (proxy, method, args) -> {
                Object result;
                try {
                    result = method.invoke(finder, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof Mono<?> mono) {
                    return mono.block();
                }
                return result instanceof Flux<?> flux ? flux.collectList().block() : result;
            });
    }
}
