/*
 * Keeps an entity's methods in one of two forms: a list of method names, where a leading "-" marks
 * a disabled method, or a case-insensitive map from name to parameters. While no map exists, a
 * method with no or empty parameters goes into the name list. The first method that has parameters
 * turns the names gathered so far into the map, and after that every method goes into the map.
 * setMethodStatus updates whichever form is present. Properties are likewise kept as a name list
 * that getPropertiesMap rebuilds into a map, and navigation properties are a name-to-EntitySet
 * map.
 */
package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntityType implements Serializable {

	private static final long serialVersionUID = 4187078440179900308L;
	private static final String DISABLE_CHAR = "-";
	private Map<String, Object> properties;
	private List<String> props;
	private Map<String, EntitySet> navigationProperties;
	private TreeMap<String, MethodParameters> methods;
	private List<String> mIDs;
	
	public Map<String, MethodParameters> getMethods() {
		return methods;
	}

	/**
	 * The given map is not stored; each entry goes through addMethod, so a map whose parameters
	 * are all empty ends up as a name list.
	 */
	public void setMethods(Map<String, MethodParameters> methods) {
		if (methods != null) {
			methods.entrySet().forEach(m -> addMethod(m.getKey(), m.getValue()));
		}
	}

	
	public List<String> getmIDs() {
		return mIDs;
	}

	public void setmIDs(List<String> mIDs) {
		this.mIDs = mIDs;
	}

	public void addMethod(String methodName, MethodParameters parameters){
		// If the supplied parameters is empty or is null then
		// we will create array of mIds instead of key -> value pair
		if(methods == null){
			if(parameters == null || parameters.hasNoValues()){
				addMethodId(methodName);
				return;
			}else{
				// Converts the names gathered so far, e.g. ["GET", "-POST"] becomes GET and POST
				// (POST disabled), then drops the list so only one form is active.
				methods = getMethodsFromIds();
				mIDs = null;
			}
		}
		// Once in map form every later method is put here, replacing any entry with the same key.
		methods.put(methodName, parameters);
	}
	
	public void addMethod(String methodName){
		addMethod(methodName, new MethodParameters());
	}
	
	/**
	 * Sets the enabled status of the given method. 
	 * 
	 * @param methodName
	 *            the method name
	 * @param isMethodEnabled
	 *            whether the method is enabled
	 */
	public void setMethodStatus(String methodName, boolean isMethodEnabled) {
		if (methods != null) {
			MethodParameters param = methods.get(methodName);
			if (param != null) {
				param.setEnabled(isMethodEnabled);
				
			}
		}
		if (mIDs != null) {
			for (int i = 0; i < mIDs.size(); i++) {
				String name = mIDs.get(i);
				// The stripped name is used only for matching; the original entry is what gets
				// replaced.
				String rawName = isDisabled(name) ? name.substring(DISABLE_CHAR.length()) : name;

				// Names compare ignoring case and the disable prefix, and only a state change
				// rewrites the entry, e.g. ["GET", "POST"] with ("post", false) becomes ["GET",
				// "-POST"]; the loop stops after the first rewrite.
				if (rawName.equalsIgnoreCase(methodName)) {
					if (!isDisabled(name) && !isMethodEnabled) {
						mIDs.set(i, disableMethod(name));
						break;
					} else if (isDisabled(name) && isMethodEnabled) {
						mIDs.set(i, rawName);
						break;
					}
				}
			}
		}
	}
	
	private boolean isDisabled(String methodName) {
		return methodName.startsWith(DISABLE_CHAR);
	}
	
	private String disableMethod(String methodName) {
		return DISABLE_CHAR + methodName;
	}

	/**
	 * When IDs are present, this returns a new map with empty parameters (a disabled ID such as
	 * "-GET" gives the key "GET", marked disabled), and changes to it are not kept. Otherwise it
	 * returns the live map, or a new empty case-insensitive map.
	 */
	@JsonIgnore
	public TreeMap<String, MethodParameters> getEntityMethods() {
		if(mIDs != null) {
			return getMethodsFromIds();
		} 
		return methods != null ? methods : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}
	
	private void addMethodId(String methodName) {
		if(mIDs == null) {
			mIDs = new ArrayList<>();
		}
		
		// Exact, case-sensitive check, so a name already listed is not added twice.
		if(!mIDs.contains(methodName)) {
			mIDs.add(methodName);
		}
	}
	
	private TreeMap<String, MethodParameters> getMethodsFromIds(){
		TreeMap<String, MethodParameters> methods = new TreeMap<String, MethodParameters>(String.CASE_INSENSITIVE_ORDER);
		if(mIDs != null) {
			mIDs.forEach(methodName -> {
				MethodParameters params = new  MethodParameters();
				if (isDisabled(methodName)) {
					params.setEnabled(false);
					methods.put(methodName.substring(DISABLE_CHAR.length()), params);
				} else {
					methods.put(methodName, params);
				}
			});
		}
		return methods;
	}
	
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Only the keys are kept, added to the name list; the values are dropped.
	 */
	public void setProperties(Map<String, Object> properties) {
        if ( properties != null ) {
            for ( Map.Entry<String, Object> propEntry : properties.entrySet() ) {
                addProperty(propEntry.getKey());
            }
        }
	}

	@JsonIgnore
	public Map<String, Object> getPropertiesMap() {
		if(props != null) {
	    	// Keeps the list order and pairs each name with a new FunctionImport.
	    	Map<String, Object> convertedProperties = new LinkedHashMap<String, Object>();
	    	props.forEach(propertyName -> convertedProperties.put(propertyName, new FunctionImport()));
	    	return convertedProperties;
		} else {
			return properties;
		}
	}
	
	public List<String> getProps() {
		return props;
	}

	public void setProps(List<String> props) {
		this.props = props;
	}

	public void addProperty(String name) {
		if(props == null) {
			props = new ArrayList<>();
		}
		
		if(!props.contains(name)) {
			props.add(name);
		}
	}
	
	public Map<String, EntitySet> getNavigationProperties() {
		return navigationProperties;
	}

	public void setNavigationProperties(Map<String, EntitySet> navigationProperties) {
		this.navigationProperties = navigationProperties;
	}
	
	public void addNavigationProperty(String name, EntitySet property) {
		if(navigationProperties == null) {
			navigationProperties = new LinkedHashMap<>();
		}
		
		// A repeated name replaces the earlier entry, keeping its original position.
		navigationProperties.put(name, property);
	}

	@Override
	public String toString(){
		return "EntityType - NavProps: "+navigationProperties+", methods: "+methods+", mIDs: "+mIDs;
	}
}
