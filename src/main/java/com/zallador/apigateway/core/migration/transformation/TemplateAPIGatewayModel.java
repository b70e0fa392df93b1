/*
 * Holds the services and inputs a FreeMarker policy transformation may need, passed to templates
 * as a model: a password manager, a data store client, tenant information, a transformation
 * helper, a list of dependency JSON nodes and a parent policy payload. Instances come only from
 * Builder, whose fluent setters collect values and whose build call hands them to the private
 * constructor. The model itself offers getters and no setters.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.core.datastore.IDataStoreClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.security.IPasswordManager;

import freemarker.template.TemplateModel;

import java.util.List;

public final class TemplateAPIGatewayModel implements TemplateModel{

	private IPasswordManager passwordManager;
	private IDataStoreClient esClient;
	private TenantInfoProvider tenantInfoProvider;
	private IPolicyTransformationHelper policyTransformationHelper;
	private List<JsonNode> dependencylist;
	private String parentPolicyPayload;
	
	/**
	 * Copies every builder field as is; a value never given to the builder is null here, so any
	 * getter may return null.
	 */
	private TemplateAPIGatewayModel(final Builder builder) {
		this.passwordManager = builder.passwordManager;
		this.policyTransformationHelper = builder.policyTransformationHelper;
		this.dependencylist = builder.dependencyList;
		this.parentPolicyPayload = builder.parentPolicyPayload;
		this.esClient= builder.esClient;
		this.tenantInfoProvider = builder.tenantInfoProvider;
	}

	public IPasswordManager getPasswordManager() {
		return passwordManager;
	}
	public IPolicyTransformationHelper getPolicyTransformationHelper() {
		return policyTransformationHelper;
	}
	public List<JsonNode> getDependencylist() {
		return dependencylist;
	}
	public String getParentPolicyPayload() {
		return parentPolicyPayload;
	}
	
	public IDataStoreClient getEsClient()
	{
		return this.esClient;
	}
	public TenantInfoProvider getTenantInfoProvider() {
		return tenantInfoProvider;
	}

	/**
	 * Each with method stores one value and returns the same builder, so calls chain in any order;
	 * calling one twice keeps the last value.
	 */
	public static final class Builder{

		private IPasswordManager passwordManager;
		private IPolicyTransformationHelper policyTransformationHelper;
		private List<JsonNode> dependencyList;
		private String parentPolicyPayload;
		private IDataStoreClient esClient;
		private TenantInfoProvider tenantInfoProvider;

		public Builder withPasswordManager(final IPasswordManager passwordManager) {
			this.passwordManager = passwordManager;
			return this;
		}

		public Builder withPolicyTransformationHelper(final IPolicyTransformationHelper policyTransformationHelper) {
			this.policyTransformationHelper = policyTransformationHelper;
			return this;
		}

		public Builder withDependencyList(final List<JsonNode> dependencyList) {
			this.dependencyList = dependencyList;
			return this;
		}
		
		public Builder withParentPolicyPayload(final String parentPolicyPayload) {
			this.parentPolicyPayload = parentPolicyPayload;
			return this;
		}
		
		public Builder withDataStoreClient(final IDataStoreClient esClient) {
		this.esClient =esClient;
			return this;
		}
		
		public Builder withTenantInfoProvider(final TenantInfoProvider tenantInfoProvider) {
			this.tenantInfoProvider =tenantInfoProvider;
				return this;
		}

		/**
		 * Each call creates a new model from the builder's current values, so one builder can
		 * produce several models. The List given to withDependencyList is shared by reference, not
		 * copied.
		 */
		public TemplateAPIGatewayModel build() {
			return new TemplateAPIGatewayModel(this);
		}
	}
}
