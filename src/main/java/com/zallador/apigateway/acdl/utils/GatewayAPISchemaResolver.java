package com.zallador.apigateway.acdl.utils;

import static com.zallador.apigateway.acdl.utils.ACDLUtils.isEmpty;
import static com.zallador.apigateway.acdl.utils.ACDLUtils.isNotEmpty;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.RestAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/********************
 * Utility class that maps the restAPI schema references, and builds a JsonNode tree for the schema. 
 * This tree is populated by substituting the parent model properties with their reference values.
 * 
 * Also, the class checks for circular references and maps them with their parent reference key;
 * the tree would ignore substituting parent model properties for these child references.
 * 
 **********************************/
public class GatewayAPISchemaResolver {
	
	/**
	 * Replaced with a fresh map at the start of each call, and only used under the class lock.
	 */
	private static Map<String, JsonNode> schemaMap = new HashMap<>();	
	private static Map<String, Set<String>> circularReferenceMap = new HashMap<>();	
	private static ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Returns null when the API has no definitions. Otherwise it returns the map built for this
	 * call, whose nodes have been rewritten in place.
	 */
	public static synchronized Map<String, JsonNode> mapSchemaReferences(RestAPI restAPI) throws IOException {
		schemaMap = new HashMap<>();
		circularReferenceMap = new HashMap<>();
		Map<String, Model> definitions = restAPI.getDefinitions();
		if(isEmpty(definitions)) {
			return null;
		}
		//Populate definitions as schema nodes in map to enable fetching referenced values
		for(Entry<String, Model> entry : definitions.entrySet()) {
			// All definitions are converted before any substitution, so every lookup sees the full
			// set.
			JsonNode node = mapper.valueToTree(entry.getValue());
			schemaMap.put(entry.getKey(), node);
		}		
		
		//Check for circular references in schema
		List<String> visitedNodes = new ArrayList<>();
		// Cycle detection must run on the unmodified trees: after substitution, findValues would
		// also reach $ref values inside embedded schemas.
		for(Entry<String, JsonNode> entry : schemaMap.entrySet()) {
			// For example, if A refers to B and B refers to A, then A gets {B} and B gets {A}. A
			// self-referencing A gets {A}.
			Set<String> circularRefKeys = new HashSet<>();
			checkForCircularReferences(entry.getKey(), entry.getKey(), circularRefKeys, visitedNodes);
			// The visited list is reset for each root, so every definition is searched from
			// scratch.
			visitedNodes.clear();
			if(!circularRefKeys.isEmpty()) {
				circularReferenceMap.put(entry.getKey(), circularRefKeys);
			}
		}
		
		// Substituted nodes are shared, not copied, so a later rewrite of a definition shows up
		// everywhere it was embedded.
		for(Entry<String, JsonNode> entry : schemaMap.entrySet()) {
			parseModelProperties(entry.getKey(), entry.getValue());
			parseAllOfReferences(entry.getKey(), entry.getValue());
		}
		
		return schemaMap;
	}
	
	/****************
	 * Checks if array model property is of type $ref; and substitutes the parent object with the schema referenced by it.
	 * 
	 * @param refKeyToCompare
	 * @param arrayObject
	 ************************/
	public static synchronized void parseArrayProperty(String refKeyToCompare, JsonNode arrayObject) {
		JsonNode jsonNode = arrayObject.get("items");
		// textValue is null for non-text nodes, so "type" must be the JSON string "array".
		if(checkPropertyValue(arrayObject, "type", "array") && jsonNode!=null) {
				JsonNode itemsObject = jsonNode;
				parseRefProperty(refKeyToCompare, arrayObject, "items", itemsObject);
		}	
	}
	
	/*************
	 * Parses the OpenAPI schema property, and checks if it contains $ref value
	 * 
	 * @param refKey
	 * @param objectNode
	 **********************/
	private static void parseModelProperties(String refKey, JsonNode objectNode) {
		JsonNode propertiesNode = objectNode.get("properties");
		if(propertiesNode==null) {
			return;
		}
		Iterator<Entry<String, JsonNode>> fields = propertiesNode.fields();
		while(fields.hasNext()) {
			Entry<String, JsonNode> entry = fields.next();
			JsonNode fieldValue = entry.getValue();
			// Replacing the value of an existing key is not a structural change, so the fields
			// iterator stays valid.
			parseRefProperty(refKey, propertiesNode, entry.getKey(), fieldValue);
			//If schema model property is of type array, then check for $ref in its items property
			parseArrayProperty(refKey, fieldValue);
		}
	}
	
	/***************
	 * If the OpenAPI model reference key has allOf property; 
	 * this method substitutes the referenced schema as the value of allOf property.
	 * 
	 * @param refKey
	 * @param refNode
	 *****************************/
	private static void parseAllOfReferences(String refKey, JsonNode refNode) {
		JsonNode allOfNode = refNode.get("allOf");
		if(allOfNode==null) {
			return;
		}
		// allOf is rebuilt. $ref entries become their resolved schema, and entries with properties
		// are kept after their own refs are resolved. Anything else, including unresolved or
		// circular refs, is dropped.
		ArrayNode arrayNode = mapper.createArrayNode();
		Iterator<JsonNode> iterator = allOfNode.iterator();
		while(iterator.hasNext()) {
			JsonNode node = iterator.next();
			if(node.has("$ref")) {
				JsonNode propertyObject = parseRefProperty(refKey, null, null, node);
				if(propertyObject!=null) {
					arrayNode.add(propertyObject);
				}
			} else if(node.has("properties")) {
				parseModelProperties(refKey, node);
				arrayNode.add(node);
			}		
		}
		((ObjectNode) refNode).set("allOf", arrayNode);
	}
	
	/**
	 * Method that builds the schema's JsonNode tree.
	 * It substitutes the schema model property, which has $ref with its actual schema.
	 * 
	 * @param refKeyToCompare
	 * @param parentObject
	 * @param refObjectKey
	 * @param refObject
	 * @return
	 */
	private static JsonNode parseRefProperty(String refKeyToCompare, JsonNode parentObject, String refObjectKey, JsonNode refObject) {
		JsonNode jsonNode = refObject.get("$ref");
		if(jsonNode!=null) {
			String refKey = jsonNode.textValue();
			// Local refs lose the "#/definitions/" prefix; any other ref text is looked up
			// unchanged.
			if(refKey.startsWith("#/definitions/")) {
				refKey = refKey.substring("#/definitions/".length());
			}
			JsonNode object = schemaMap.get(refKey);
			
			Set<String> circularRefSet = circularReferenceMap.get(refKey);
			// Substitution is refused when refKeyToCompare closes a cycle with the referenced
			// definition. This keeps the tree finite, and the $ref node then stays in place.
			boolean canSubstituteObject = isEmpty(circularRefSet)? true : !circularRefSet.contains(refKeyToCompare);
			if(canSubstituteObject) {
				// With no parent, as for allOf entries, the resolved node is only returned.
				if(parentObject != null && object != null) {
					((ObjectNode) parentObject).set(refObjectKey, object);
				}
				return object;
			}
			return null;
		}		
		return null;		
	}
	
	private static boolean checkPropertyValue(JsonNode object, String propertyKey, String propertyValue) {
		if(object == null || isEmpty(propertyKey)) {
			return false;
		}
		JsonNode node = object.get(propertyKey);
		if(node==null || !propertyValue.equals(node.textValue())) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Checks whether the given reference node is circular, that is referring back to one of its parent values.
	 * @param keyToCheck
	 * @param parentKey
	 * @param circularRefKeys
	 * @param visitedNodes
	 */
	private static void checkForCircularReferences(String keyToCheck, String parentKey, Set<String> circularRefKeys, List<String> visitedNodes) {
		JsonNode jsonNode = schemaMap.get(parentKey);
		if(jsonNode == null) {
			return;
		}
		// findValues collects $ref at any depth, including inside properties, items and allOf.
		List<JsonNode> values = jsonNode.findValues("$ref");
		visitedNodes.add(parentKey);
		List<String> refKeys = getRefKeys(values);
		if(isNotEmpty(refKeys)) {
			for(String refKey : refKeys) {
				// A reference back to the root marks the current node as one that closes a cycle.
				if(refKey.equals(keyToCheck)) {
					circularRefKeys.add(parentKey);
				}
				else if(!visitedNodes.contains(refKey)) {
					checkForCircularReferences(keyToCheck, refKey, circularRefKeys, visitedNodes);
				}				
			}
		}
	}
	
	/**
	 * Returns null for an empty input. Refs outside "#/definitions/" are left out.
	 */
	private static List<String> getRefKeys(List<JsonNode> refNodes) {
		List<String> list = null;
		if(isNotEmpty(refNodes)) {
			list = new ArrayList<>();
			for(JsonNode node : refNodes) {
				String refValue = node.textValue();
				String refKey = null;
				if(refValue.startsWith("#/definitions/")) {
					refKey = refValue.substring("#/definitions/".length());
					list.add(refKey);
				}
			}
			
		}
		return list;
	}

}
