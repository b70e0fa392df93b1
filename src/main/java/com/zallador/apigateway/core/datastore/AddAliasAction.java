/*
 * An alias "add" action that can also mark the index as the alias's write index, built through a
 * builder that extends the shared alias builder.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AddAliasAction extends AliasAction {

    /**
     * Serialised as "is_write_index"; being a primitive, it is always written and defaults to
     * false.
     */
    @JsonProperty("is_write_index")
    protected boolean writeIndex;

    public boolean isWriteIndex() {

        return writeIndex;
    }

    protected AddAliasAction(AddAliasActionBuilder builder) {
        super(builder);
        writeIndex = builder.writeIndex;
    }

    public static class AddAliasActionBuilder extends AliasActionBuilder<AddAliasActionBuilder> {
        private boolean writeIndex;

        @Override
        public AddAliasActionBuilder getThis() {

            return this;
        }

        public AddAliasActionBuilder withWriteIndex(boolean writeIndex) {
            this.writeIndex = writeIndex;
            return this;
        }

        @Override
        public AddAliasAction build() {
            return new AddAliasAction(this);
        }
    }
}
