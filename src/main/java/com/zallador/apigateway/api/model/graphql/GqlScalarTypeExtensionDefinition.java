/*
 * Variant of the scalar model for a scalar type extension, reusing the inherited fields and
 * inject.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.ScalarTypeExtensionDefinition;

public class GqlScalarTypeExtensionDefinition extends GqlScalarTypeDefinition {

	private static final long serialVersionUID = 7430109198777618507L;

	/**
	 * No description is passed to the builder, so ejecting drops it.
	 */
	@Override
	public ScalarTypeExtensionDefinition eject(GqlModelEjector.Options options) {
		return ScalarTypeExtensionDefinition.newScalarTypeExtensionDefinition()
				.name(getName())
				.directives(ejectDirectives(options))
				.comments(ejectComments(options))
				.build();
	}
}
