/*
 * Builds the filter used when listing extensions by chaining conditions into one predicate.
 */
package run.halo.app.extension;

import run.halo.app.extension.index.query.Query;

/**
 * Conditions an extension must all meet to be listed.
 */
public record ListOptions(Query query) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Starts by matching everything, so a builder with nothing added lists every extension.
         */
        private Query query = extension -> true;

        public Builder andQuery(Query other) {
            // The current chain is captured before reassignment, so the new lambda wraps it
            // instead of calling itself. Conditions run in the order added and stop at the first
            // miss.
            var current = query;
            query = extension -> current.matches(extension) && other.matches(extension);
            return this;
        }

        public ListOptions build() {
            return new ListOptions(query);
        }
    }
}
