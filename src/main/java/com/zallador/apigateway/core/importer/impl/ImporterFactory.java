package com.zallador.apigateway.core.importer.impl;

import com.zallador.apigateway.core.importer.Importer;

import java.util.HashMap;

public class ImporterFactory {
  public static final String BEAN_NAME = "importerFactory";
  /**
   * Importers are created once at class load and shared by every caller. All keys are lowercase.
   */
  private static HashMap<String, Importer> importerMap = new HashMap<String, Importer>();

  static {

    importerMap.put("swagger", new SwaggerImporter());
    importerMap.put("openapi", new OpenAPIImporter());
    importerMap.put("raml", new RAMLImporter());
    importerMap.put("wsdl", new WSDLImporter());
    importerMap.put("apigateway", new GatewayImporter());
    importerMap.put("websocket", new WebsocketImporter());
    importerMap.put("odata", new ODataImporter());
    importerMap.put("graphql", new GraphQLImporter());

  }

  public ImporterFactory() {
  }

  /**
   * Gets the importer Object based on the API Definition File type.
   *
   * @param apiDefinitionType the API Definition Type
   * @return the importer Object
   */
  public Importer getImporter(String apiDefinitionType) {
    // A blank type selects the API Gateway importer. The trimmed value is used only for this
    // check.
    if (apiDefinitionType == null || "".equals(apiDefinitionType.trim())) {
      // Default to the API Gateway importer
      apiDefinitionType = "apigateway";
    }
    // The lookup is neither trimmed nor locale-fixed, so " swagger " or an unknown type returns
    // null.
    return importerMap.get(apiDefinitionType.toLowerCase());
  }
}
