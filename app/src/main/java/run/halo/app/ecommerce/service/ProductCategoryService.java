/*
 * Reads product categories from the repository and returns them either flat, sorted by id, or as a
 * tree built in memory. listTree reuses listAll and links each response to its children through
 * the parent id.
 */
package run.halo.app.ecommerce.service;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;

@Service
@RequiredArgsConstructor
public class ProductCategoryService {

    private final ProductCategoryRepository categoryRepository;

    /**
     * Every category, flat, by id.
     */
    public Flux<ProductCategoryResponse> listAll() {
        // Children stays null in the flat list; only listTree fills it.
        return categoryRepository.findAll(Sort.by("id"))
            .map(category -> new ProductCategoryResponse(category.getId(),
                category.getParentId(), category.getName(), null));
    }

    /**
     * The root categories, each with its children nested.
     */
    public Flux<ProductCategoryResponse> listTree() {
        return listAll().collectList().flatMapMany(categories -> {
            // Only categories with a parent are grouped, so a root is never anyone's child. Since
            // the source is sorted by id, each child list keeps id order.
            var childrenByParent = categories.stream()
                .filter(category -> category.getParentId() != null)
                .collect(Collectors.groupingBy(ProductCategoryResponse::getParentId));
            // Every category gets a list, empty for leaves, so clients see an empty array rather
            // than null. The responses are shared objects, so all nested levels are filled in this
            // one pass.
            categories.forEach(category -> category.setChildren(
                childrenByParent.getOrDefault(category.getId(), List.of())));
            // A category whose parent id names no existing category is in no child list and is not
            // a root, so it drops out of the tree.
            return Flux.fromStream(categories.stream()
                .filter(category -> Objects.isNull(category.getParentId())));
        });
    }
}
