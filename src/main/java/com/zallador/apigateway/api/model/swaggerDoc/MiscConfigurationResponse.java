/*
 * Holds miscellaneous gateway settings as five text values: gateway timeout, log level, whether
 * logs are stored, log storage type and storage interval.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "Configuration", description = "This defines the various miscellaneous settings required for the API Gateway.")
public class MiscConfigurationResponse {

	/**
	 * Every setting is a string with no parsing or checking here, so units and allowed values are
	 * left to the code that fills and reads them.
	 */
	private String gateway_timeout;
	private String log_level;
	private String store_log;
	private String log_storage_type;
	private String log_storage_interval;

	/**
	 * Accessor names keep the underscores of the fields, so bean-style property names derived from
	 * them are gateway_timeout, log_level and so on.
	 */
	public String getGateway_timeout() {
		return gateway_timeout;
	}

	public void setGateway_timeout(String gateway_timeout) {
		this.gateway_timeout = gateway_timeout;
	}

	public String getLog_level() {
		return log_level;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	public String getStore_log() {
		return store_log;
	}

	public void setStore_log(String store_log) {
		this.store_log = store_log;
	}

	public String getLog_storage_type() {
		return log_storage_type;
	}

	public void setLog_storage_type(String log_storage_type) {
		this.log_storage_type = log_storage_type;
	}

	public String getLog_storage_interval() {
		return log_storage_interval;
	}

	public void setLog_storage_interval(String log_storage_interval) {
		this.log_storage_interval = log_storage_interval;
	}

}
