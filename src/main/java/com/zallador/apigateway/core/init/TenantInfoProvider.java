/*
 * Holds the gateway's tenant id. init fills it from the Elasticsearch configuration's tenant name,
 * and it is read back in lower case.
 */
package com.zallador.apigateway.core.init;

import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.apache.commons.configuration.ConfigurationException;
import org.springframework.util.StringUtils;

public class TenantInfoProvider {

	public static final String BEAN_NAME = "tenantInfoProvider";

	private String tenantId;

	/**
	 * Throws IllegalStateException while the id is null or empty, so init or setTenantId must run
	 * first. A stored "TenantA" is returned as "tenanta", lowercased with the default locale.
	 */
	public String getTenantId() {
		if (StringUtils.isEmpty(this.tenantId)) {
			throw new IllegalStateException("tenantId cannot be empty");
		}
		return this.tenantId.toLowerCase();
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Replaces any id set earlier through setTenantId.
	 */
	public void init() throws URISyntaxException, FileNotFoundException, MalformedURLException, ConfigurationException,
			UnsupportedEncodingException {
		this.setTenantId(ElasticSearchConfiguration.getTenantName());
	}

}
