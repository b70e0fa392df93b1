/*
 * Identifies one package-and-folder target on an integration server, with a deletion mark and a
 * string-to-string map tied to it. Package and folder are final and are set only through the
 * Jackson creator constructor. Equality and hashing use only those two values, so the mark and the
 * map never affect membership in a set or map.
 */
package com.zallador.apigateway.api.model.publishApi.integrationServer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PackageFolderPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String packageName;

	private final String folderName;
	
	private boolean markedAsDeleted;
	
	/**
	 * Starts as an empty HashMap rather than null; the setter replaces it with whatever map is
	 * passed, null included.
	 */
	private Map<String, String> apiDescriptorNSNameMap = new HashMap<>();
	
	@JsonCreator
	public PackageFolderPair(
			@JsonProperty("packageName") String packageName,
			@JsonProperty("folderName") String folderName) {
		this.packageName = packageName;
		this.folderName = folderName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getFolderName() {
		return folderName;
	}
	
	public Map<String, String> getApiDescriptorNSNameMap() {
		return apiDescriptorNSNameMap;
	}
	
	public void setApiDescriptorNSNameMap(Map<String, String> apiDescriptorNSNameMap) {
		this.apiDescriptorNSNameMap = apiDescriptorNSNameMap;
	}
	
	public boolean isMarkedAsDeleted() {
		return markedAsDeleted;
	}
	
	public void setMarkedAsDeleted(boolean markedAsDeleted) {
		this.markedAsDeleted = markedAsDeleted;
	}
	

	@Override
	public int hashCode() {
		// Swapped values collide: ("a","b") and ("b","a") get the same hash but are not equal.
		// Both names must be non-null, or this method and equals throw.
		return packageName.hashCode() ^ folderName.hashCode();
	}

	@Override
	public boolean equals(Object other) {

		if (other == null) {
			return false;
		} else if (getClass() != other.getClass()) {
			return false;
		}
		PackageFolderPair otherPair = (PackageFolderPair) other;
		return packageName.equals(otherPair.getPackageName())
				&& folderName.equals(otherPair.getFolderName());
	}
}
