/*
 * Describes a named solution that groups gateway scopes under an id, a name and a description,
 * stored in an index whose name pattern is given by the Document annotation. Jackson builds it
 * from JSON through the nested Builder and skips properties it does not know. The builder makes
 * sure each built Solution has a non-empty id, and getEntityId exposes that same id for the
 * GatewayEntity contract without writing it to JSON a second time.
 */
package com.zallador.apigateway.api.model.solution;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown=true)
@Document(indexName = "gateway_{0}", typeName = "solutions")
@JsonDeserialize(builder = Solution.Builder.class)
public class Solution implements GatewayEntity {
	@Id
	private final String id;
	private final String name;
	private final String description;
	/**
	 * The constructor fills this from its argument, so a null argument leaves an empty list, and
	 * callers get this same list back from getScopes.
	 */
	private final List<GatewayScope> scopes = new ArrayList<>();
	
	public Solution(final String id,
					final String name,
					final String description,
					final Collection<GatewayScope> scopes) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		if(scopes != null) {
			this.scopes.addAll(scopes);
		}
		
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public List<GatewayScope> getScopes() {
		return scopes;
	}

	@Override
	@JsonIgnore
	public String getEntityId() {
		return id;
	}


	@JsonIgnoreProperties(ignoreUnknown=true)
	@JsonPOJOBuilder
	public static class Builder {
		private String id;
		private String name;
		private String description;
		private List<GatewayScope> scopes = new ArrayList<>();
		private Set<String> authStrategies = new HashSet<>();

		public Builder() {}
		
		public Builder withId(final String id) {
			this.id = id;
			return this;
		}
		
		public Builder withName(final String name) {
			this.name = name;
			return this;
		}
		
		public Builder withDescription(final String description) {
			this.description = description;
			return this;
		}
		
		/**
		 * Adds to the scopes already held rather than replacing them, so two calls with [a] and
		 * [b] give [a, b]; a null argument changes nothing.
		 */
		public Builder withScopes(final Collection<GatewayScope> scopes) {
			if(scopes == null) {
				return this;
			}
			this.scopes.addAll(scopes);
			return this;
		}

		public Builder withAuthStrategies(final Collection<String> authStrategies) {
			if(authStrategies == null) {
				return this;
			}
			this.authStrategies.addAll(authStrategies);
			return this;
		}
		
		
		public Solution build() {
			// The generated id is written back into the builder, so a second build() on the same
			// builder gets the same id; an id such as "abc" is kept, while null or "" is replaced
			// by a random UUID string.
			if (id == null || id.isEmpty()) {
				id = UUID.randomUUID().toString();
			}
			final Solution solution = new Solution(id, name, description, scopes);
			return solution;
		}
	}
}
