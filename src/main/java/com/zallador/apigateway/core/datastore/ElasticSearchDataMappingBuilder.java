/*
 * Creates a tenant's Elasticsearch index from a DataMapping description, but only when no index of
 * that name exists yet. The index name pattern is filled in with the tenant name, and the mapping
 * is turned into a JSON request body with one properties block per type. Failures from the client
 * are rethrown as unchecked exceptions.
 */
package com.zallador.apigateway.core.datastore;

import com.zallador.apigateway.core.datastore.mappers.DataMapping;

import java.io.IOException;
import java.text.MessageFormat;

import org.json.JSONObject;

public class ElasticSearchDataMappingBuilder {
	private ElasticsearchClient esClient = null;
	private String tenantName = null; 
	public ElasticSearchDataMappingBuilder(ElasticsearchClient esClient, String tenantName) {
		super();
		this.esClient = esClient;
		this.tenantName = tenantName;
	}
	
	public void createIndex(DataMapping.IndexMapping indexMapping) {
		// The tenant name fills placeholder {0} of the pattern, so a pattern "audit_{0}" with
		// tenant "acme" gives "audit_acme".
		String indexName = MessageFormat.format(indexMapping.getIndexName(), this.tenantName);
		
		// An existing index is left as it is, so a changed mapping is not applied to it.
		if (!ElasticSearchUtils.checkIndexAlreadyExists(esClient, indexName)) {
			try {
				esClient.createIndex(indexName, null, convertToJSON(indexMapping));
			} catch (IOException e) {
				throw new RuntimeException("Failed to create index " + indexName, e);
			}
		}
	}
	
	private String convertToJSON(DataMapping.IndexMapping indexMapping) {
		JSONObject source = new JSONObject();
		JSONObject mappings = new JSONObject();
		source.put("mappings", mappings);
		
		for (DataMapping.TypeMapping type : indexMapping.getTypes()) {
			JSONObject typeSource = new JSONObject();
			JSONObject propertySource = new JSONObject();
			typeSource.put("properties", propertySource);
			
			for(DataMapping.FieldMapping profileField : type.getFields()) {
				// A field with type "keyword" becomes {"f":{"type":"keyword"}} under properties,
				// and a repeated field name replaces the earlier entry.
				propertySource.put(profileField.getName(), new JSONObject().put("type", profileField.getType()));
			}
			mappings.put(type.getName(), typeSource);
		}
		
		return source.toString();
	}
}
