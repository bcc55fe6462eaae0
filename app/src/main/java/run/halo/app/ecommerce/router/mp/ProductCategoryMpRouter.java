/*
 * Returns product categories to mini-program clients, either as a tree or as a flat list,
 * depending on the optional tree query parameter. The handler puts off reading the parameter until
 * the body is subscribed, then streams whichever ProductCategoryService listing applies.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class ProductCategoryMpRouter implements CustomEndpoint {

  private final ProductCategoryService categoryService;

  @Override
  public GroupVersion groupVersion() {
    return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
  }

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    var tag = "EcommerceProductCategoryMp";
    return SpringdocRouteBuilder.route()
        .GET("/product-categories", this::listCategories,
            builder -> builder.operationId("MpListProductCategories")
                .tag(tag)
                .description("List product categories for mini-program.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("tree")
                    .description("Whether to return categories in a tree structure. Default is true.")
                    .required(false)
                    .implementation(Boolean.class)
                )
                .response(responseBuilder()
                    .implementationArray(ProductCategoryResponse.class)
                ))
        .build();
  }

  private Mono<ServerResponse> listCategories(ServerRequest request) {
    // Flux.defer moves the parameter read and the choice of service call to subscription time, so
    // no listing starts while the response is only being assembled.
    Flux<ProductCategoryResponse> categories = Flux.defer(() -> {
      // An absent parameter means a tree. Boolean.parseBoolean accepts "true" in any letter case
      // and treats every other value as false, so tree=TRUE gives the tree while tree=1 or
      // tree=yes gives the flat list.
      Boolean tree = request.queryParam("tree")
          .map(Boolean::parseBoolean)
          .orElse(true);
      // orElse always supplies a value, so tree is never null here and unboxing cannot fail.
      if (tree) {
        return categoryService.listTree();
      }
      return categoryService.listAll();
    });
    // The element type is given explicitly, so the encoder writes each emitted item as a
    // ProductCategoryResponse.
    return ServerResponse.ok().body(categories, ProductCategoryResponse.class);
  }
}
