package com.zallador.apigateway.api.model.graphql;

/**
 * This interface defines eject method to be implemented by all graphql elements
 */

public interface GqlModelEjector {
    /**
     * This method will map from gqlDSL to GraphQL DSL model
     *
     * @param options preprocesing options
     * @return GraphQL DSL model object
     */

    Object eject(Options options);

    /**
     * This class defines flags used during model conversion.
     */
    final class Options {
        private final boolean includeDisabled;
        private final boolean includeCustomScalar;

        private Options(boolean includeDisabled, boolean includeCustomScalar) {
            this.includeDisabled = includeDisabled;
            this.includeCustomScalar = includeCustomScalar;
        }

        public boolean isIncludeDisabled() {
            return includeDisabled;
        }

        public boolean isIncludeCustomScalar() {
            return includeCustomScalar;
        }

        /**
         * By default, disabled elements are left out and custom scalars are kept.
         */
        public static Options defaultOptions() {
            return new Options(false, true);
        }

        public Options includeDisabled(boolean flag) {
            return new Options(flag, includeCustomScalar);
        }

        public Options includeCustomScalar(boolean flag) {
            return new Options(includeDisabled, flag);
        }
    }
}
