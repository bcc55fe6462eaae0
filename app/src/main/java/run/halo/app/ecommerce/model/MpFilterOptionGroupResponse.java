/*
 * Response shape for one group of filter choices: a key, a label and a type, plus its list of
 * label/value options, with Lombok generating accessors, constructors and builders.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MpFilterOptionGroupResponse {

    @Schema(description = "筛选项唯一标识")
    private String key;

    @Schema(description = "筛选项分组名称")
    private String label;

    @Schema(description = "筛选类型")
    private String type;

    @Schema(description = "可选项列表")
    private List<Option> options;

    /**
     * Static nested, so options can be built and deserialized without an enclosing group instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Option {

        @Schema(description = "选项名称")
        private String label;

        @Schema(description = "选项值")
        private String value;
    }
}
