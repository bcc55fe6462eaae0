package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * children is filled in a tree listing only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductCategoryResponse {

    private Long id;

    private Long parentId;

    private String name;

    private List<ProductCategoryResponse> children;
}
