/*
 * An extension kind carrying a map of string values, filed in the store under the kind Secret.
 */
package run.halo.app.extension;

import java.util.Map;

import lombok.Data;

@Data
public class Secret implements Extension {

    private Metadata metadata;

    private Map<String, String> stringData;
}
