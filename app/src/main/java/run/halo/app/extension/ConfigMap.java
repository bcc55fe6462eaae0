package run.halo.app.extension;

import java.util.Map;

import lombok.Data;

/**
 * Settings: one JSON document per group, keyed by the group name.
 */
@Data
public class ConfigMap implements Extension {

    private Metadata metadata;

    private Map<String, Object> data;
}
