package run.halo.app.extension;

/**
 * A document kept in the extension store, named by its metadata. Its kind is its simple class
 * name.
 */
public interface Extension {

    Metadata getMetadata();

    void setMetadata(Metadata metadata);
}
