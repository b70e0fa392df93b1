/*
 * Body of one Elasticsearch alias action, naming the index or indices and the alias or aliases it
 * affects. Instances are made through a self-typed builder, so subclass builders keep their own
 * type across chained with-calls.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Null fields are left out of the JSON, so only the index and alias forms that were set appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AliasAction {

    protected String index;
    protected List<String> indices;
    protected String alias;
    protected List<String> aliases;

    public String getIndex() {

        return index;
    }

    public List<String> getIndices() {

        return indices;
    }

    public String getAlias() {

        return alias;
    }

    public List<String> getAliases() {

        return aliases;
    }

    public AliasAction(AliasActionBuilder<?> builder) {
        this.alias = builder.alias;
        this.aliases = builder.aliases;
        this.index = builder.index;
        this.indices = builder.indices;
    }

    /**
     * T is the concrete builder type, and each with-method returns getThis(), so a chain such as
     * new AddAliasActionBuilder().withIndex("i").withWriteIndex(true) still compiles.
     */
    public static abstract class AliasActionBuilder<T extends AliasActionBuilder<T>> {
        private String index;
        private List<String> indices;
        private String alias;
        private List<String> aliases;

        public abstract T getThis();

        public T withIndex(String index) {
            this.index = index;
            return getThis();
        }

        public T withIndices(List<String> indices) {
            this.indices = indices;
            return getThis();
        }

        public T withAlias(String alias) {
            this.alias = alias;
            return getThis();
        }

        public T withAliases(List<String> aliases) {
            this.aliases = aliases;
            return getThis();
        }

        /**
         * Returns a plain AliasAction; subclass builders override this to return their own action
         * type.
         */
        public AliasAction build() {
            AliasAction aliasAction = new AliasAction(this);
            aliasAction.alias = this.alias;
            aliasAction.index = this.index;
            aliasAction.aliases = this.aliases;
            aliasAction.indices = this.indices;
            return aliasAction;
        }
    }
}
