/*
 * Holds the JSON payload of each component check under its own key, plus one overall status
 * string. Every setter folds the given result's state into status through checkSuccess before
 * storing the payload, so the status reflects every result set so far, and a null result fails
 * with a NullPointerException. Getters wrap each payload in a HealthResponseKeyValuePair under its
 * JSON key; a section never set yields a pair with a null value.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

public class HealthResponse {

	public static final String STATUS_KEY_NAME = "status";
	/**
	 * Starts green; a response that receives no results reports green.
	 */
	private String status = HealthState.GREEN.getName();
	private Object ui;
	private Object kibana;
	private Object elasticSearch;
	private Object is;
	private Object terracotta;
	private Object clusterHealth;
	private Object runtime;
	private Object destinations;
	private Object authServers;
	private Object externalAccounts;

	public String getStatus() {
		return status;
	}

	/**
	 * The key is fixed per section, e.g. cluster health is exposed as "cluster" and external
	 * accounts as "external_accounts".
	 */
	public HealthResponseKeyValuePair getUi() {
		return new HealthResponseKeyValuePair("ui", this.ui);
	}

	public void setUi(HealthResult uhHealth) {
		checkSuccess(uhHealth);
		this.ui = uhHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getKibana() {
		return new HealthResponseKeyValuePair("kibana", this.kibana);
	}

	public void setKibana(HealthResult khHealth) {
		checkSuccess(khHealth);
		this.kibana = khHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getElasticSearch() {
		return new HealthResponseKeyValuePair("elasticsearch", this.elasticSearch);
	}

	public void setElasticSearch(HealthResult esHealth) {
		checkSuccess(esHealth);
		this.elasticSearch = esHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getIs() {
		return new HealthResponseKeyValuePair("is", this.is);
	}

	public void setIs(HealthResult isHealth) {
		checkSuccess(isHealth);
		this.is = isHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getTerracotta() {
		return new HealthResponseKeyValuePair("terracotta", this.terracotta);
	}

	public void setTerracotta(HealthResult tcHealth) {
		checkSuccess(tcHealth);
		this.terracotta = tcHealth.getJsonPayload();
	}

	public void setRuntimeHealth(HealthResult rtHealth) {
		checkSuccess(rtHealth);
		this.runtime = rtHealth.getJsonPayload();
	}

	public void setClusterHealth(HealthResult clusterHealth) {
		checkSuccess(clusterHealth);
		this.clusterHealth = clusterHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getClusterHealth() {
		return new HealthResponseKeyValuePair("cluster", this.clusterHealth);
	}

	public HealthResponseKeyValuePair getRuntimeHealth() {
		return new HealthResponseKeyValuePair("runtime", this.runtime);
	}

	public HealthResponseKeyValuePair getDestinations() {
		return new HealthResponseKeyValuePair("destinations", this.destinations);
	}

	public void setDestinations(HealthResult dhHealth) {
		checkSuccess(dhHealth);
		this.destinations = dhHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getAuthServers() {
		return new HealthResponseKeyValuePair("auth_servers", this.authServers);
	}

	public void setAuthServers(HealthResult asHealth) {
		checkSuccess(asHealth);
		this.authServers = asHealth.getJsonPayload();
	}

	public HealthResponseKeyValuePair getExternalAccounts() {
		return new HealthResponseKeyValuePair("external_accounts", this.externalAccounts);
	}

	public void setExternalAccounts(HealthResult eaHealth) {
		checkSuccess(eaHealth);
		this.externalAccounts = eaHealth.getJsonPayload();
	}

	/**
	 * Converts the status string to a state, combines it with the result's state and stores the
	 * name back, so the status only worsens: green then yellow gives yellow, and a later red stays
	 * red even after a further green result.
	 */
	private void checkSuccess(HealthResult healthResult) {
		HealthState finalState = HealthState.getState(status);
		finalState = HealthState.computeState(finalState, healthResult.getState());
		status = HealthState.getState(finalState);
	}

}
