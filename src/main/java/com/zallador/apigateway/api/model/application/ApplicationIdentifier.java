/*
 * Describes one application identifier of a given IdentifierType that carries lists of values
 * grouped under names. Values arrive in two forms: a single old-style name/values pair assembled
 * by setName and setValues, and any number of named pairs added via addNamedValues or
 * setNamedValues. Readers merge both, always placing the old-style pair first. setKey keeps the
 * string key and the enum type in step.
 */
package com.zallador.apigateway.api.model.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationIdentifier implements Serializable{

	private static final long serialVersionUID = 1L;

	@JsonIgnore
	protected IdentifierType type;

	@ApiModelProperty(name = "id", value = "unique identifier of the application identifier")
	private String id = "";

	@ApiModelProperty(name = "key", value = "identifier type")
	private String key = "";
	
	@ApiModelProperty(name = "name", value = "name of the identifier")
	private String swaggerName = "";
	
	@ApiModelProperty(name = "value", value = "list of identifier values")
	private List<String> swaggerValue = Collections.emptyList();

	@ApiModelProperty(hidden=true)
	@JsonIgnore
	private NamedPair oldWayNameValue;

	@ApiModelProperty(hidden=true)
	protected List<NamedPair> namedValues = new ArrayList<>();

	public ApplicationIdentifier(IdentifierType type) {
		this.type = type;
		// Stores the enum's name as the key, so passing it back to setKey restores the same type;
		// a null type throws here.
		this.key = type.name();
	}

	public ApplicationIdentifier() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		if(key != null){
			// An unknown name makes valueOf throw IllegalArgumentException. A null key clears key
			// but leaves type unchanged.
			this.type = IdentifierType.valueOf(key);
		}
	}

	public void addNamedValues(List<NamedPair> namedValues){
		// A null list is ignored; duplicate pairs are kept.
		if(namedValues == null){
			return;
		}
		this.namedValues.addAll(namedValues);
	}

	public List<NamedPair> getNamedValues(){
		// A fresh list is built on each call, so changes to it do not reach this identifier.
		List<NamedPair> result =new ArrayList<>();
		// Handle the old way of sending the identifiers
		if(oldWayNameValue != null){
			result.add(this.oldWayNameValue);
		}
		result.addAll(this.namedValues);
		return result;
	}

	@JsonIgnore
	public List<String> getAllValues(){
		List<String> result =new ArrayList<>();
		// Handle the old way of sending the identifiers
		if(oldWayNameValue != null && oldWayNameValue.getValues() != null ) {
			result.addAll(oldWayNameValue.getValues());
		}
		result.addAll(this.namedValues.stream().filter(value -> value.getValues() != null)
				.flatMap(value -> value.getValues().stream())
				.collect(Collectors.toList()));
		return result;
	}

	public void setName(String name) {
		// Rebuilds the old-style pair keeping any earlier values, so setName and setValues can be
		// called in either order.
		if (oldWayNameValue != null) {
			this.oldWayNameValue = new NamedPair(name, this.oldWayNameValue.values);
		} else {
			this.oldWayNameValue = new NamedPair(name, null);
		}
	}

	public void setValues(List<String> values) {
		// Handle the old way of sending the identifiers
		if (oldWayNameValue != null) {
			this.oldWayNameValue = new NamedPair(oldWayNameValue.name, values);
		} else {
			this.oldWayNameValue = new NamedPair(null, values);
		}
	}

	public void setType(IdentifierType type) {
		this.type = type;
	}

	public IdentifierType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "ApplicationIdentifier{" +
				"type=" + type +
				", id='" + id + '\'' +
				", key='" + key + '\'' +
				", oldWayNameValue=" + oldWayNameValue +
				", namedValues=" + namedValues +
				'}';
	}

	public void setNamedValues(String name, String[] values) {
		// Null values are ignored. Arrays.asList gives a fixed-size list backed by the caller's
		// array.
		if(values == null){
			return;
		}
		namedValues.add(new NamedPair(name, Arrays.asList(values)));
	}
	
	public String getSwaggerName() {
		return swaggerName;
	}

	public void setSwaggerName(String swaggerName) {
		this.swaggerName = swaggerName;
	}

	public List<String> getSwaggerValue() {
		return swaggerValue;
	}

	public void setSwaggerValue(List<String> swaggerValue) {
		this.swaggerValue = swaggerValue;
	}

	/**
	 * A name with its list of values. The values list may be null, and readers in this file check
	 * for that.
	 */
	public static class NamedPair implements Serializable {

		private static final long serialVersionUID = -1012528922706381143L;

		private String name;
		private List<String> values;

		@SuppressWarnings("unused")
		public NamedPair(){}

		public NamedPair(String name, List<String> values){
			this.name = name;
			this.values = values;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValues(List<String> values) {
			this.values = values;
		}

		public String getName(){
			return name;
		}

		public List<String>getValues() {
			return values;
		}

		@Override
		public String toString(){
			return "NamedPair{" +
					"name='" + name + '\'' +
					", values=" + values +
					'}';
		}
	}

}
