/*
 * Models a GraphQL scalar type definition (name, directives, plus the description and comments
 * held by the parent) and converts it both ways: eject builds a graphql-java ScalarTypeDefinition,
 * and inject copies one back into this model.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.ScalarTypeDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

public class GqlScalarTypeDefinition extends GqlAbstractDescribedNode implements GqlTypeDefinition {

	private static final long serialVersionUID = 5491281298333138081L;

	@ApiModelProperty(value = "Name of the scalar type definition")
	private String name;

	@ApiModelProperty(value = "List of directives")
	private List<GqlDirective> directives;

	public GqlScalarTypeDefinition() {
	}

	public GqlScalarTypeDefinition(GqlDescription description,
								   List<GqlComment> comments,
								   String name,
								   List<GqlDirective> directives) {
		super(description, comments);
		this.name = name;
		this.directives = directives;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public List<GqlDirective> getDirectives() {
		return directives;
	}

	public void setDirectives(List<GqlDirective> directives) {
		this.directives = directives;
	}

	@Override
	public String toString() {
		return "GqlScalarTypeDefinition{" +
				"name='" + name + '\'' +
				", directives=" + directives +
				", description=" + description +
				", comments=" + comments +
				'}';
	}

	/**
	 * Directives, description and comments all go through the parent's eject helpers with the same
	 * options, so their conversion is shared with other described nodes.
	 */
	@Override
	public ScalarTypeDefinition eject(GqlModelEjector.Options options) {
		return ScalarTypeDefinition.newScalarTypeDefinition()
				.name(name)
				.directives(ejectDirectives(options))
				.description(ejectDescription(options))
				.comments(ejectComments(options))
				.build();
	}

	/**
	 * An object that is not a ScalarTypeDefinition, null included, is ignored and leaves this
	 * model unchanged; otherwise the name is overwritten even when the source name is null.
	 */
	@Override
	public void inject(Object object) {

		if (!(object instanceof ScalarTypeDefinition)) {
			return;
		}

		ScalarTypeDefinition guest = (ScalarTypeDefinition) object;

		injectComments(guest);
		injectDescription(guest);

		//other attributes
		this.setName(guest.getName());
		// Directives are reset to a fresh list before injectDirectives runs; a source with no
		// directive list leaves the existing directives in place.
		if (guest.getDirectives() != null) {
			this.directives = new ArrayList<>();
			this.injectDirectives(guest);
		}
	}
}
