/*
 * Holds the mini program's auth provider map, home banner list and quick entry list. normalize
 * turns a null setting or null collections into empty ones. sortedBanners and sortedQuickEntries
 * drop items without a title or image URL, rebuild the rest with a defaulted link type and
 * priority, and order them from highest priority down.
 */
package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.StringUtils;

/**
 * 小程序配置模型。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MiniProgramSetting {

    public static final String GROUP = "miniProgram";

    @Schema(description = "小程序认证配置")
    private Map<String, MiniProgramAuthConfig.ProviderConfig> providers;

    @Schema(description = "小程序首页横幅轮播图")
    private List<Banner> banners;

    @Schema(description = "小程序首页快捷入口")
    private List<QuickEntry> quickEntries;

    /**
     * Every collection is an immutable empty one, so callers can iterate without null checks but
     * cannot add to the returned lists or map.
     */
    public static MiniProgramSetting defaultSetting() {
        return MiniProgramSetting.builder()
            .providers(Map.of())
            .banners(List.of())
            .quickEntries(List.of())
            .build();
    }

    /**
     * Reuses the input's own collections when present instead of copying them; only null fields
     * become empty immutable ones. Items inside the lists are not filtered or sorted here.
     */
    public static MiniProgramSetting normalize(MiniProgramSetting setting) {
        if (setting == null) {
            return defaultSetting();
        }
        return MiniProgramSetting.builder()
            .providers(Objects.requireNonNullElse(setting.getProviders(), Map.of()))
            .banners(Objects.isNull(setting.getBanners()) ? List.of() : setting.getBanners())
            .quickEntries(Objects.isNull(setting.getQuickEntries()) ? List.of() : setting.getQuickEntries())
            .build();
    }

    /**
     * Computed on each call and never stored back, so the banners field itself stays unfiltered
     * and in input order.
     */
    public List<Banner> sortedBanners() {
        return sanitizeBannerList(this.banners);
    }

    public List<QuickEntry> sortedQuickEntries() {
        return sanitizeQuickEntryList(this.quickEntries);
    }

    /**
     * Filters before sanitizing, so items with a blank title or image URL are discarded rather
     * than rebuilt; list elements themselves must be non-null.
     */
    private static List<Banner> sanitizeBannerList(List<Banner> banners) {
        if (banners == null) {
            return List.of();
        }
        return banners.stream()
            .filter(item -> StringUtils.hasText(item.getTitle()))
            .filter(item -> StringUtils.hasText(item.getImageUrl()))
            .map(MiniProgramSetting::sanitizeBanner)
            .sorted(Comparator.comparingInt(Banner::priorityOrDefault).reversed())
            .toList();
    }

    /**
     * Same rules as the banner list: a blank title or image URL drops the entry, and the rest are
     * rebuilt and ordered by descending priority.
     */
    private static List<QuickEntry> sanitizeQuickEntryList(List<QuickEntry> quickEntries) {
        if (Objects.isNull(quickEntries)) {
            return List.of();
        }
        return quickEntries.stream()
            .filter(item -> StringUtils.hasText(item.getTitle()))
            .filter(item -> StringUtils.hasText(item.getImageUrl()))
            .map(MiniProgramSetting::sanitizeQuickEntry)
            .sorted(Comparator.comparingInt(QuickEntry::priorityOrDefault).reversed())
            .toList();
    }

    /**
     * Builds a new Banner instead of changing the input. A missing link type becomes NONE, and
     * under NONE any link value is set to null; a null priority is stored as 0.
     */
    private static Banner sanitizeBanner(Banner banner) {
        var linkType = Objects.isNull(banner.getLinkType()) ? LinkType.NONE : banner.getLinkType();
        return Banner.builder()
            .title(banner.getTitle())
            .description(banner.getDescription())
            .imageUrl(banner.getImageUrl())
            .linkType(linkType)
            .linkValue(linkType.equals(LinkType.NONE) ? null : banner.getLinkValue())
            .priority(banner.priorityOrDefault())
            .build();
    }

    /**
     * Same defaults as sanitizeBanner; QuickEntry has no description to carry over.
     */
    private static QuickEntry sanitizeQuickEntry(QuickEntry quickEntry) {
        var linkType = Objects.isNull(quickEntry.getLinkType()) ? LinkType.NONE : quickEntry.getLinkType();
        return QuickEntry.builder()
            .title(quickEntry.getTitle())
            .imageUrl(quickEntry.getImageUrl())
            .linkType(linkType)
            .linkValue(linkType.equals(LinkType.NONE) ? null : quickEntry.getLinkValue())
            .priority(quickEntry.priorityOrDefault())
            .build();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Banner {
        @Schema(description = "主标题")
        private String title;

        @Schema(description = "副标题")
        private String description;

        @Schema(description = "Banner 图片地址")
        private String imageUrl;

        @Schema(description = "跳转类型")
        private LinkType linkType;

        @Schema(description = "跳转值")
        private String linkValue;

        @Schema(description = "排序值，越大越靠前")
        private Integer priority;

        /**
         * A missing priority counts as 0, so such items sort after any positive priority and
         * before any negative one.
         */
        int priorityOrDefault() {
            return Objects.isNull(priority) ? 0 : priority;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class QuickEntry {
        @Schema(description = "入口标题")
        private String title;

        @Schema(description = "入口图片地址")
        private String imageUrl;

        @Schema(description = "跳转类型")
        private LinkType linkType;

        @Schema(description = "跳转值")
        private String linkValue;

        @Schema(description = "排序值，越大越靠前")
        private Integer priority;

        int priorityOrDefault() {
            return Objects.isNull(priority) ? 0 : priority;
        }
    }

    public enum LinkType {
        NONE("none"),
        PRODUCT("product"),
        CATEGORY("category");

        private final String value;

        LinkType(String value) {
            this.value = value;
        }

        /**
         * Serializes the constant as its lowercase string, the same form fromValue accepts.
         */
        @JsonValue
        public String getValue() {
            return value;
        }

        @JsonCreator
        public static LinkType fromValue(String value) {
            // Null or blank input maps to NONE instead of failing; an unknown value such as "page"
            // throws IllegalArgumentException.
            if (!StringUtils.hasText(value)) {
                return NONE;
            }
            // Matching ignores case, so "Product" yields PRODUCT, and Locale.ROOT keeps this
            // independent of the default locale.
            var normalizedValue = value.toLowerCase(Locale.ROOT);
            for (var type : values()) {
                if (type.value.equals(normalizedValue)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported link type: " + value);
        }
    }
}
