package run.halo.app.extension;

import java.time.Instant;

import lombok.Data;

@Data
public class Metadata {

    private String name;

    /**
     * Prefix of a name that the store completes with a random suffix when name is blank.
     */
    private String generateName;

    private Instant creationTimestamp;

    private Instant deletionTimestamp;
}
