/*
 * Models a GraphQL schema definition, with its directives, operation type definitions, description
 * and comments, and converts it to and from the graphql-java SchemaDefinition node. eject builds a
 * new node from this model and drops disabled operation types unless the options include them.
 * inject fills the model from a node and replaces each list only when the node supplies one. The
 * lookup by name searches the operation type list in order.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import graphql.language.OperationTypeDefinition;
import graphql.language.SchemaDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class GqlSchemaDefinition extends GqlAbstractDescribedNode implements GqlSDLDefinition, GqlDirectivesContainer {

	private static final long serialVersionUID = -1771895560547574195L;

	@ApiModelProperty(value = "List of directives")
	private List<GqlDirective> directives;

	@ApiModelProperty(value = "List of operation type definitions")
	private List<GqlOperationTypeDefinition> operationTypeDefinitions;

	public GqlSchemaDefinition() {
	}

	public GqlSchemaDefinition(GqlDescription description, List<GqlComment> comments, List<GqlDirective> directives,
			List<GqlOperationTypeDefinition> operationTypeDefinitions) {
		super(description, comments);
		this.directives = directives;
		this.operationTypeDefinitions = operationTypeDefinitions;
	}

	@Override
	public List<GqlDirective> getDirectives() {
		return directives;
	}

	public void setDirectives(List<GqlDirective> directives) {
		this.directives = directives;
	}

	public List<GqlOperationTypeDefinition> getOperationTypeDefinitions() {
		return operationTypeDefinitions;
	}

	public void setOperationTypeDefinitions(List<GqlOperationTypeDefinition> operationTypeDefinitions) {
		this.operationTypeDefinitions = operationTypeDefinitions;
	}

	@JsonIgnore
	public GqlOperationTypeDefinition getOperationTypeDefinition(String name) {
		// Matches names ignoring case and returns the first hit, or null when nothing matches, so
		// "Query" finds an entry named "query". The operation type list must be set before this
		// call, since the stream is opened on it directly.
		Optional<GqlOperationTypeDefinition> result = this.operationTypeDefinitions.stream()
				.filter(d -> d.getName().equalsIgnoreCase(name)).findFirst();

		return result.orElse(null);
	}

	@Override public String toString() {
		return "GqlSchemaDefinition{" + "directives=" + directives + ", operationTypeDefinitions="
				+ operationTypeDefinitions + ", description=" + description + ", comments=" + comments + '}';
	}

	@Override
	public SchemaDefinition eject(GqlModelEjector.Options options) {

		// A null operation type list becomes an empty list, so the builder never receives null.
		List<OperationTypeDefinition> operationTypeDefinitionz = Collections.emptyList();

		if (operationTypeDefinitions != null) {
			// An entry is kept when the options include disabled entries or when the entry itself
			// is enabled; with three entries, one of them disabled, and includeDisabled false, two
			// are ejected in list order.
			operationTypeDefinitionz = operationTypeDefinitions.stream()
					.filter(def -> options.isIncludeDisabled() || def.isEnabled()).map(def -> def.eject(options))
					.collect(Collectors.toList());
		}

		return SchemaDefinition.newSchemaDefinition().directives(ejectDirectives(options))
				.operationTypeDefinitions(operationTypeDefinitionz).description(ejectDescription(options))
				.comments(ejectComments(options)).build();
	}

	@Override public void inject(Object object) {

		// Input of any other type is ignored and leaves this object unchanged.
		if (!(object instanceof SchemaDefinition)) {
			return;
		}

		SchemaDefinition guest = (SchemaDefinition) object;

		// Comments and description are taken over through the inherited helpers before the lists
		// are handled.
		injectComments(guest);
		injectDescription(guest);

		// Each list is replaced only when the guest supplies one, so a null list on the guest
		// keeps the current value. Guest order is preserved.
		if (guest.getDirectives() != null) {

			// Existing directives are discarded, not merged with the guest's, and each guest
			// directive is wrapped in a new GqlDirective.
			this.directives = new ArrayList<>();
			guest.getDirectives().forEach(directive -> {
				GqlDirective gqlDirective = new GqlDirective();
				gqlDirective.inject(directive);
				this.directives.add(gqlDirective);
			});
		}

		if (guest.getOperationTypeDefinitions() != null) {

			this.operationTypeDefinitions = new ArrayList<>();
			// Each entry gets its own new model object, filled from the guest entry.
			guest.getOperationTypeDefinitions().forEach(otd -> {
				GqlOperationTypeDefinition gqlOtd = new GqlOperationTypeDefinition();
				gqlOtd.inject(otd);
				this.operationTypeDefinitions.add(gqlOtd);
			});
		}
	}
}
