/*
 * Holds an API group and version, parsed from a "group/version" string.
 */
package run.halo.app.extension;

public record GroupVersion(String group, String version) {

    /**
     * Parses "group/version", e.g. "mp.api.ecommerce.halo.run/v1alpha1".
     */
    public static GroupVersion parseAPIVersion(String apiVersion) {
        var index = apiVersion.lastIndexOf('/');
        // Rejects text with no slash, a leading slash or a trailing slash. Splitting at the last
        // slash lets the group hold slashes: "a/b/v1" gives group "a/b" and version "v1".
        if (index <= 0 || index == apiVersion.length() - 1) {
            throw new IllegalArgumentException("Invalid API version: " + apiVersion);
        }
        return new GroupVersion(apiVersion.substring(0, index), apiVersion.substring(index + 1));
    }
}
