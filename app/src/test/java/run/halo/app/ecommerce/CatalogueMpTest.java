/*
 * Integration tests of the mini-program catalogue endpoints against the seeded data, with direct
 * ProductUcService calls for the query rules and a render of the theme home page. The expected
 * names, counts and orders all come from seed.sql, so changing the seed changes these checks.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import run.halo.app.AbstractAppTest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.ecommerce.service.ProductUcService.ProductUcQuery;

/**
 * Shop settings, home content, payment methods, categories, products,
 * and the theme's product list.
 */
class CatalogueMpTest extends AbstractAppTest {

    @Autowired
    ProductUcService productUcService;

    @Test
    void shopSettingsAndHomeContent() {
        // The titles are compared as whole lists, so their order counts. The first quick entry
        // must leave linkValue out of its JSON.
        webClient.get().uri(MP + "/ecommerceconfigs/shop").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.name").isEqualTo("Demo Shop");
        webClient.get().uri(MP + "/banners").exchange().expectBody()
            .jsonPath("$[*].title").isEqualTo(List.of("Top sale", "New games"));
        webClient.get().uri(MP + "/quick-entries").exchange().expectBody()
            .jsonPath("$[*].title").isEqualTo(List.of("Reader", "Books"))
            .jsonPath("$[0].linkValue").doesNotExist();
    }

    @Test
    void paymentMethodsOfTheRequestsChannel() {
        // Without X-Sales-Channel only Bank transfer is listed. With "web", Cash is added after
        // it, so the list depends on that header.
        webClient.get().uri(MP + "/payment-methods").exchange().expectBody()
            .jsonPath("$[*].name").isEqualTo(List.of("Bank transfer"));
        webClient.get().uri(MP + "/payment-methods").header("X-Sales-Channel", "web").exchange()
            .expectBody().jsonPath("$[*].name").isEqualTo(List.of("Bank transfer", "Cash"));
    }

    @Test
    void categoriesAsTreeOrFlat() {
        // The tree has two roots, and the first reaches at least three levels down. The flat form
        // lists all four categories.
        webClient.get().uri(MP + "/product-categories").exchange().expectBody()
            .jsonPath("$[*].name").isEqualTo(List.of("Digital", "Books"))
            .jsonPath("$[0].children[0].children[0].name").isEqualTo("Console games");
        webClient.get().uri(MP + "/product-categories?tree=false").exchange().expectBody()
            .jsonPath("$.length()").isEqualTo(4);
        // Filter options for category id 1 start with a subCategory entry offering the single
        // label Games.
        webClient.get().uri(MP + "/products/filter-options?categoryId=1").exchange().expectBody()
            .jsonPath("$[0].key").isEqualTo("subCategory")
            .jsonPath("$[0].options[*].label").isEqualTo(List.of("Games"));
    }

    @Test
    void productListDetailAndMissingProduct() {
        // With one item per page, items holds just the product on the requested page, while total
        // still counts all three. page comes back as the value sent.
        webClient.get().uri(MP + "/products?sort=minPrice,desc&page=2&size=1").exchange()
            .expectBody()
            .jsonPath("$.total").isEqualTo(3)
            .jsonPath("$.page").isEqualTo(2)
            .jsonPath("$.items[*].title").isEqualTo(List.of("Novel box"));
        // Variants and images are included only on request. The image URLs come back in stored
        // order, and no content field appears here.
        webClient.get().uri(MP + "/products/1?includeVariants=true&includeImages=true").exchange()
            .expectBody()
            .jsonPath("$.images").isEqualTo(List.of("https://example.com/card-front.png",
                "https://example.com/card-back.png"))
            .jsonPath("$.variants.length()").isEqualTo(2)
            .jsonPath("$.content").doesNotExist();
        // A missing product answers 404 with the problem detail "Product not found".
        webClient.get().uri(MP + "/products/4").exchange().expectStatus().isNotFound()
            .expectBody().jsonPath("$.detail").isEqualTo("Product not found");
    }

    @Test
    void queryRules() {
        // The keyword "CARD" matches "Game card", so matching ignores case.
        assertThat(titles(ProductUcQuery.builder().keyword("CARD").build()))
            .containsExactly("Game card");
        assertThat(titles(ProductUcQuery.builder().categoryId(1L).build()))
            .containsExactly("Game card", "E-book reader");
        // Bounds of 50 to 100 keep both products, but moving each bound one cent inward keeps
        // neither. The bounds are inclusive, and the seeded prices sit on them.
        assertThat(titles(ProductUcQuery.builder().minPrice(new BigDecimal("50"))
            .maxPrice(new BigDecimal("100")).build()))
            .containsExactly("Game card", "E-book reader");
        assertThat(titles(ProductUcQuery.builder().minPrice(new BigDecimal("50.01"))
            .maxPrice(new BigDecimal("99.99")).build())).isEmpty();
        assertThat(titles(ProductUcQuery.builder().keyword("draft").build())).isEmpty();
    }

    @Test
    void themeListsProductsThroughTheFinder() {
        // "Page 2 of 3, 3 products" means three products match "E" with one shown per page.
        var html = webClient.get().uri("/?keyword=E&page=2&size=1").exchange()
            .expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
        assertThat(html).contains("Page 2 of 3, 3 products");
        // Splitting on the marker gives one piece more than there are product cards, so size 2
        // means exactly one card.
        assertThat(html.split("class=\"product\"")).hasSize(2);
        // The upper-case keyword still finds Novel box, and Game card is filtered out.
        assertThat(webClient.get().uri("/?keyword=BOX").exchange()
            .expectBody(String.class).returnResult().getResponseBody())
            .contains("Novel box").doesNotContain("Game card");
    }

    private List<String> titles(ProductUcQuery query) {
        // Sorting by id fixes the order that containsExactly checks, over the first ten matches.
        return productUcService.query(query, PageRequest.of(0, 10, Sort.by("id"))).block()
            .getContent().stream().map(ProductResponse::title).toList();
    }
}
