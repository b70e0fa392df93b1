/*
 * Alias action with no fields beyond the shared index and alias ones; its builder's build returns
 * a DeleteAliasAction.
 */
package com.zallador.apigateway.core.datastore;

public class DeleteAliasAction extends AliasAction {

    public DeleteAliasAction(DeleteAliasActionBuilder builder) {
        super(builder);
    }

    public static class DeleteAliasActionBuilder extends AliasActionBuilder<DeleteAliasActionBuilder> {
        @Override
        public DeleteAliasActionBuilder getThis() {

            return this;
        }

        @Override
        public DeleteAliasAction build() {

            return new DeleteAliasAction(this);
        }
    }
}
