/*
 * Serves GET / by rendering the "index" template on a bounded elastic thread. The model is built
 * per request from Finder beans, the query map and a custom evaluation context. That context wraps
 * each method resolver, so every method a template calls passes its result through awaiting(),
 * which blocks until reactive results arrive.
 */
package run.halo.app.theme;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.expression.MethodExecutor;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.TypedValue;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.ISpringWebFluxTemplateEngine;
import org.thymeleaf.spring6.expression.ThymeleafEvaluationContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.theme.finders.Finder;

/**
 * Renders the theme's index template. Templates reach every finder under its name and the query
 * parameters as "query"; a method that answers a Mono or Flux gives its value or list, since
 * rendering runs off the event loop and may wait.
 */
@Configuration
class ThemeConfig {

    @Bean
    RouterFunction<ServerResponse> themeRoute(ApplicationContext applicationContext,
        ISpringWebFluxTemplateEngine templateEngine) {
        // fromCallable defers the whole render so subscribeOn can move it, blocking calls
        // included, off the request thread.
        return RouterFunctions.route(RequestPredicates.GET("/"), request -> Mono.fromCallable(() -> {
                // Bean names become template variable names.
                var variables = new HashMap<String, Object>(
                    applicationContext.getBeansWithAnnotation(Finder.class));
                // Only the first value of each parameter is kept, so ?page=2&page=3 gives page
                // "2".
                variables.put("query", request.queryParams().toSingleValueMap());
                // Under Thymeleaf's reserved variable name, this context replaces the default one
                // for the template's expressions.
                variables.put(
                    ThymeleafEvaluationContext.THYMELEAF_EVALUATION_CONTEXT_CONTEXT_VARIABLE_NAME,
                    awaitingEvaluationContext(applicationContext));
                // The page is rendered to one String in full before the response is built.
                return templateEngine.process("index", new Context(Locale.getDefault(), variables));
            })
            .subscribeOn(Schedulers.boundedElastic())
            .flatMap(html -> ServerResponse.ok().contentType(MediaType.TEXT_HTML).bodyValue(html)));
    }

    private static ThymeleafEvaluationContext awaitingEvaluationContext(
        ApplicationContext applicationContext) {
        // The null argument is the conversion service, left to the context's own default.
        var evaluationContext = new ThymeleafEvaluationContext(applicationContext, null);
        // Each existing resolver keeps its position and its own lookup. Only the executor it finds
        // is wrapped, and a null stays null so the next resolver gets its turn.
        evaluationContext.setMethodResolvers(evaluationContext.getMethodResolvers().stream()
            .map(resolver -> (MethodResolver) (context, target, name, argumentTypes) -> {
                var executor = resolver.resolve(context, target, name, argumentTypes);
                return executor == null ? null : awaiting(executor);
            })
            .toList());
        return evaluationContext;
    }

    private static MethodExecutor awaiting(MethodExecutor executor) {
        return (context, target, arguments) -> {
            // A Mono yields its value, or null when empty. A Flux is collected into a List, empty
            // if it emits nothing. Any other result passes through unchanged. The blocks have no
            // timeout.
            var result = executor.execute(context, target, arguments);
            if (result.getValue() instanceof Mono<?> mono) {
                return new TypedValue(mono.block());
            }
            return result.getValue() instanceof Flux<?> flux
                ? new TypedValue(flux.collectList().block()) : result;
        };
    }
}
