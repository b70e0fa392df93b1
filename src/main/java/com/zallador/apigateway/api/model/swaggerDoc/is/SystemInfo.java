/*
 * Binds a JSON object of host details to seven text fields, and stores unknown keys in a side map
 * that is written back out on serialization. The named keys use dots and brackets, null fields are
 * omitted, and the named keys are written in a fixed order.
 */
package com.zallador.apigateway.api.model.swaggerDoc.is;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(value={"CPU.type","Hostname","OS.Service.Pack","HW.memory[GB]","OS.Name","OS.Release","CPU.cores"})
public class SystemInfo {

	// A key such as "CPU.type" is one flat name, not a path into nested objects, so input must
	// carry it literally as a top-level key.
	@JsonProperty("CPU.type")
	private String cPUType;

	@JsonProperty("Hostname")
	private String hostname;

	@JsonProperty("OS.Service.Pack")
	private String oSServicePack;

	// Memory and core count are kept as strings; this class does no numeric parsing or range
	// checking, so callers needing numbers must convert and handle bad text themselves.
	@JsonProperty("HW.memory[GB]")
	private String hWMemoryGB;

	@JsonProperty("OS.Name")
	private String oSName;

	@JsonProperty("OS.Release")
	private String oSRelease;

	@JsonProperty("CPU.cores")
	private String cPUCores;

	// Excluded from normal binding and created eagerly; entries reach it only through
	// setAdditionalProperty and leave through getAdditionalProperties.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * @return
	 *     The cPUType
	 */
	@JsonProperty("CPU.type")
	public String getCPUType() {
		return cPUType;
	}

	/**
	 * 
	 * @param cPUType
	 *     The CPU.type
	 */
	@JsonProperty("CPU.type")
	public void setCPUType(String cPUType) {
		this.cPUType = cPUType;
	}

	/**
	 * 
	 * @return
	 *     The hostname
	 */
	@JsonProperty("Hostname")
	public String getHostname() {
		return hostname;
	}

	/**
	 * 
	 * @param hostname
	 *     The Hostname
	 */
	@JsonProperty("Hostname")
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * 
	 * @return
	 *     The oSServicePack
	 */
	@JsonProperty("OS.Service.Pack")
	public String getOSServicePack() {
		return oSServicePack;
	}

	/**
	 * 
	 * @param oSServicePack
	 *     The OS.Service.Pack
	 */
	@JsonProperty("OS.Service.Pack")
	public void setOSServicePack(String oSServicePack) {
		this.oSServicePack = oSServicePack;
	}

	/**
	 * 
	 * @return
	 *     The hWMemoryGB
	 */
	@JsonProperty("HW.memory[GB]")
	public String getHWMemoryGB() {
		return hWMemoryGB;
	}

	/**
	 * 
	 * @param hWMemoryGB
	 *     The HW.memory[GB]
	 */
	@JsonProperty("HW.memory[GB]")
	public void setHWMemoryGB(String hWMemoryGB) {
		this.hWMemoryGB = hWMemoryGB;
	}

	/**
	 * 
	 * @return
	 *     The oSName
	 */
	@JsonProperty("OS.Name")
	public String getOSName() {
		return oSName;
	}

	/**
	 * 
	 * @param oSName
	 *     The OS.Name
	 */
	@JsonProperty("OS.Name")
	public void setOSName(String oSName) {
		this.oSName = oSName;
	}

	/**
	 * 
	 * @return
	 *     The oSRelease
	 */
	@JsonProperty("OS.Release")
	public String getOSRelease() {
		return oSRelease;
	}

	/**
	 * 
	 * @param oSRelease
	 *     The OS.Release
	 */
	@JsonProperty("OS.Release")
	public void setOSRelease(String oSRelease) {
		this.oSRelease = oSRelease;
	}

	/**
	 * 
	 * @return
	 *     The cPUCores
	 */
	@JsonProperty("CPU.cores")
	public String getCPUCores() {
		return cPUCores;
	}

	/**
	 * 
	 * @param cPUCores
	 *     The CPU.cores
	 */
	@JsonProperty("CPU.cores")
	public void setCPUCores(String cPUCores) {
		this.cPUCores = cPUCores;
	}

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	// Collects each incoming key not listed above, for example "OS.Arch", overwriting any earlier
	// value for the same key.
	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}
}
