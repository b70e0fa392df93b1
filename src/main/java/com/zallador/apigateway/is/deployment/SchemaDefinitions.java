/*
 * Collects XML schemas that Swagger paths reference through a vendor extension, loads each file's
 * text through JarFilesExtractor and stores it as a string schema model keyed by file name. It
 * also records a map from each path to that file name, and getSchemaDefinitionsFromSwagger fills
 * both maps that the getters expose.
 */
package com.zallador.apigateway.is.deployment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;

import io.swagger.models.Path;
import io.swagger.models.Swagger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SchemaDefinitions {
	
	private static final String VENDOR_EXT_ZALLADOR_IMPORT_XML_SCHEMA = "x-zallador-import-xml-schema";
	
	private Map<String, Model> definitionsMap = new HashMap<>();
	private Map<String, String> pathSchemaMap = new HashMap<>();
	
	public void getSchemaDefinitionsFromSwagger(Swagger swagger, JarFilesExtractor jarBytes) throws IOException {
		
		ObjectMapper mapper = new ObjectMapper();
		
		for (Map.Entry<String, Path> pathEntry : swagger.getPaths().entrySet()) {
			Path path = pathEntry.getValue();
			
			Map<String, Object> vendorExt = path.getVendorExtensions();
			Object xmlSchema = vendorExt.get(VENDOR_EXT_ZALLADOR_IMPORT_XML_SCHEMA);
			@SuppressWarnings("unchecked")
			Map<String,String> importSchemaMap = mapper.convertValue(xmlSchema, Map.class);
			if (importSchemaMap != null) {
				String location = importSchemaMap.get("location");
				// Leading "../" segments are stripped before lookup, so "../../xsd/a.xsd" is read
				// as "xsd/a.xsd" and stored as "a.xsd". Two paths with the same file name share
				// one definition entry, and the later content wins.
				while (location.startsWith("../")) {
					location= location.substring(3);
				}
				String xsdFileContent = jarBytes.getFileContentAsString(location);
				StringSchemaModel stringSchemaModel = new StringSchemaModel();				
				stringSchemaModel.setSchema(xsdFileContent);
				String xsdName = location.substring(location.lastIndexOf('/')+1);
				definitionsMap.put(xsdName, stringSchemaModel);
				pathSchemaMap.put(pathEntry.getKey(), xsdName);
			}
			// The extension is removed from every path, so the passed Swagger object no longer
			// carries it after this call.
			vendorExt.remove(VENDOR_EXT_ZALLADOR_IMPORT_XML_SCHEMA);
		}
	}
	
	public Map<String, Model> getDefinitionsMap() {
		return definitionsMap;
	}
	
	public Map<String, String> getPathSchemaMap() {
		return pathSchemaMap;
	}

}
