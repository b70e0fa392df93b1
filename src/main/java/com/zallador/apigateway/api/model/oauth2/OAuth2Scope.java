package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an OAuth2 scope. The various accepted values for that particular scope are represented in a list.
 * An instance of scope details is referenced by the name of the scope.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName="gateway_{0}", typeName="oauth2scopes")
@JsonDeserialize(builder = OAuth2Scope.Builder.class)
public class OAuth2Scope extends OAuth2Entity
{
	@Id
	private final String id;
	private final String name;
	private final String description;
	/**
	 * Holds a copy of the values given at construction and is never null. getValues returns this
	 * same list, so changes made through it change this scope.
	 */
	private final List<String> values = new ArrayList<>();
	private final ApiScope apiScope;

	/**
	 * Creates a new scope with the given name, description and list of values. The name is also used as the id.
	 * 
	 * @param name The name of the scope
	 * @param description A description of the scope.
	 * @param values A {@link List} of values that the scope unlocks.
	 */
	public OAuth2Scope(String name, String description, List<String> values, ApiScope apiScope) {
		// Uses the name as the id, with no primary node and shell set to false.
		this(name, name, description, values, apiScope, null, false);
	}
	
	/**
	 * primaryNode and shell are fields inherited from OAuth2Entity and are set here, after the
	 * fields declared in this class.
	 */
	public OAuth2Scope(String id, String name, String description, List<String> values, ApiScope apiScope, GatewayEntity.DistributedValue.Node primaryNode, boolean isShell) {
		this.name = name;
		this.id = id;
		this.description = description;
		// A null list leaves the scope with no values. A non-null list is copied, so later changes
		// to the argument do not reach this scope.
		if (values != null)
		{
			this.values.addAll(values);
		}
		this.apiScope = apiScope;
		this.primaryNode = primaryNode;
		this.shell = isShell;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public List<String> getValues()
	{
		return values;
	}

	public ApiScope getApiScope(){
		return apiScope;
	}

	/**
	 * Returns the stored id. It equals the name unless the full constructor or the builder was
	 * given a different id.
	 */
	@Override
	@JsonIgnore
	public String getEntityId()
	{
		return id;
	}

	/**
	 * A builder for the {@link OAuth2Scope} class.
	 */
	@JsonPOJOBuilder
	public static class Builder
	{
		private String id;
		private String name;
		private String description;
		private List<String> values = new ArrayList<>();
		private ApiScope apiScope;
		private GatewayEntity.DistributedValue.Node primaryNode;
		private boolean shell;

		public Builder withId(String id){
			this.id = id;
			return this;
		}

		public Builder withName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder withDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Builder withValues(List<String> values)
		{
			// Null keeps the values already set. Any other list, including an empty one, replaces
			// them.
			if (values != null)
			{
				this.values.clear();
				this.values.addAll(values);
			}
			return this;
		}

		public Builder withApiScope(ApiScope apiScope)
		{
			this.apiScope = apiScope;
			return this;
		}

		public Builder withPrimaryNode(GatewayEntity.DistributedValue.Node primaryNode)
		{
			this.primaryNode = primaryNode;
			return this;
		}

		public Builder withShell(boolean shell)
		{
			this.shell = shell;
			return this;
		}

		public OAuth2Scope build()
		{
			// the scope name serves as id when none is given
			if (id == null){
				id = name;
			}
			return new OAuth2Scope(id, name, description, values, apiScope, primaryNode, shell);
		}
	}

	/**
	 * Deserialized through its builder. Any of the three fields stays null when it is absent from
	 * the input.
	 */
	@JsonDeserialize(builder = ApiScope.Builder.class)
	public static class ApiScope
	{
		private final String name;
		private final String desc;
		private final String oAuth2ScopeName;

		public ApiScope(String name, String desc, String oAuth2ScopeName){
			this.name = name;
			this.desc = desc;
			this.oAuth2ScopeName = oAuth2ScopeName;
		}

		public String getName(){
			return name;
		}

		public String getDesc(){
			return desc;
		}
		
		public String getoAuth2ScopeName(){
			return oAuth2ScopeName;
		}

		@JsonPOJOBuilder
		public static class Builder
		{
			private String name;
			private String desc;
			private String oAuth2ScopeName;

			public Builder withName(String name)
			{
				this.name = name;
				return this;
			}

			public Builder withDesc(String desc)
			{
				this.desc = desc;
				return this;
			}

			public Builder withoAuth2ScopeName(String oAuth2ScopeName){
				this.oAuth2ScopeName = oAuth2ScopeName;
				return this;
			}

			public ApiScope build()
			{
				return new ApiScope(name, desc, oAuth2ScopeName);
			}
		}

	}

}
