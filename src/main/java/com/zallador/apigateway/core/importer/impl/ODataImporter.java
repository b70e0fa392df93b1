/*
 * Builds an ODataGatewayAPI description of an OData service from an ImporterContext. parse either
 * takes an inline metadata definition from the context or fetches the service document and the
 * metadata document over HTTP from a service root. If the metadata request fails but the
 * service-root response contains an EDMX namespace, that response is used as the metadata instead.
 * The metadata is analyzed into entity-container data, which fills the ODataAPI definition before
 * the gateway API is given its name, versions and description.
 */
package com.zallador.apigateway.core.importer.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.parser.ODataAnalyzer;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import io.swagger.models.auth.AuthorizationValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ODataImporter extends AbstractAPIImporter {

  /**
   * Namespace URIs of the two EDMX formats; a response containing either one is treated as a
   * metadata document.
   */
  private static final String HTTP_SCHEMAS_DOCS_OASIS_OPEN_ORG_ODATA_NS_EDMX =
      "http://docs.oasis-open.org/odata/ns/edmx";
  private static final String HTTP_SCHEMAS_MICROSOFT_COM_ADO_2007_06_EDMX =
      "http://schemas.microsoft.com/ado/2007/06/edmx";

  private static LogUtils log = new LogUtils(ODataImporter.class,
      ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

  private static final PGLogger logger = log.getLogger();

  private static final String ACCEPT_XML = "application/xml";
  private static final String ACCEPT_JSON = "application/json";
  /**
   * Passed to FileUtil with each request to name what the fetched content was expected to be.
   */
  private static final String INVALID_SERVICE_DOCUMENT = "a valid OData service document";
  private static final String INVALID_METADATA_DOCUMENT = "a valid OData metadata document";
  private static final String INVALID_URL = "a valid URL";

  @Override
  public ODataGatewayAPI parse(ImporterContext importerContext) throws Exception {

    logger.debugString("Creating API Definition from importerContext");
    String serviceRoot = null;
    ODataAPI apiDef = null;
    String metaDataDocument = null;
    String serviceDocument = null;
    String url = importerContext.getUrl();
    // The denied-IP check runs before either branch, including when a definition is supplied
    // inline.
    if (BaseCommonUtils.isIPDenied(url)) {
      log.logAndThrowException("0001.0152", new Object[]{url}, "info", "badRequest");
    }
    // An inline definition is taken as the metadata document, and the service document comes from
    // the context. serviceRoot stays null, so the name falls back to the context name or
    // "ODataService".
    if (importerContext.getApiDefinition() != null) {
      apiDef = new ODataAPI(url);
      serviceDocument = importerContext.getServiceDocument();
      metaDataDocument = importerContext.getApiDefinition();
    } else {
      serviceRoot = getAsURL(importerContext);
      AuthorizationValue authValue = importerContext.getAuthorizationValue();
      String authHeaderValue = (authValue != null) ? authValue.getValue() : null;
      // A $metadata URL is reduced to its service root
      if (serviceRoot.endsWith("$metadata")) {
        serviceRoot = serviceRoot.substring(0, serviceRoot.indexOf("$metadata"));
      }
      // Redirects are resolved first, so the service root, and the metadata URL derived from it,
      // point to the final location.
      serviceRoot = FileUtil.handleUrlRedirect(serviceRoot, authHeaderValue, log,
          importerContext.getOperation(), ACCEPT_JSON, INVALID_URL);
      apiDef = new ODataAPI(serviceRoot);
      // The service document is requested as JSON, while the metadata below is requested as XML.
      serviceDocument = FileUtil.getUrlContent(serviceRoot, authHeaderValue, log,
          importerContext.getOperation(), ACCEPT_JSON, INVALID_SERVICE_DOCUMENT);
      logger.traceString("OData service document: " + serviceDocument);
      try {
        metaDataDocument = FileUtil.getUrlContent(apiDef.getMetadataURL(), authHeaderValue, log,
            importerContext.getOperation(), ACCEPT_XML, INVALID_METADATA_DOCUMENT);
        logger.debugString("Service root to create Odata API : ");
        logger.traceString(serviceRoot);
      } catch (Exception e) {
        // When the metadata request fails but the service root already returned EDMX, that
        // response becomes the metadata and the service document is left empty; any other failure
        // is rethrown unchanged.
        logger.traceString("Metadata exception: " + e + ", isMetadata: " + isMetadata(serviceDocument));
        if (isMetadata(serviceDocument)) {
          metaDataDocument = serviceDocument;
          serviceDocument = "";
        } else {
          throw e;
        }
      }
    }
    apiDef.setServiceDocument(serviceDocument);
    logger.traceString(serviceDocument);
    apiDef.setMetaDataDocument(metaDataDocument);
    logger.traceString(metaDataDocument);

    // This runs before the gateway API is created, so metadata without entity sets aborts the
    // import here.
    setODataDetails(apiDef, metaDataDocument, importerContext);

    //Create gateway API
    ODataGatewayAPI api = new ODataGatewayAPI();
    api.setId(importerContext.getApiId());
    api.setApiDefinition(apiDef);
    // The name comes from the context first, then from the last service-root path segment, then
    // from a fixed default.
    setApiName(importerContext, serviceRoot, api);
    getAsAPI(importerContext, apiDef, api);

    api.setType(ServiceType.ODATA.name());
    setVersions(importerContext, apiDef, api);
    setDescription(importerContext, apiDef, api);
    // The finished API is serialized only for tracing, but a serialization failure would still
    // propagate out of parse.
    logger.traceString(new ObjectMapper().writeValueAsString(api));
    return api;
  }

  /**
   * Detection is a plain substring match on either EDMX namespace URI.
   */
  private boolean isMetadata(String serviceDocument) {
    if (serviceDocument == null) {
      return false;
    }
    return serviceDocument.contains(HTTP_SCHEMAS_MICROSOFT_COM_ADO_2007_06_EDMX) ||
            serviceDocument.contains(HTTP_SCHEMAS_DOCS_OASIS_OPEN_ORG_ODATA_NS_EDMX);
  }

  private void setApiName(ImporterContext importerContext, String serviceRoot,
      ODataGatewayAPI api) throws URISyntaxException {
    String apiName = importerContext.getApiName();
    if (apiName == null) {
      apiName = getAPINameFromServiceRootUrl(serviceRoot);
    }

    if (apiName == null) {
      apiName = "ODataService";
    }

    // The resolved name is written back, so the context holds it after this call.
    importerContext.setApiName(apiName);
    api.setApiName(apiName);
  }

  private void setODataDetails(ODataAPI apiDef, String metaDataDocument,
      ImporterContext importerContext) throws Exception {
    ODataAnalyzer odataAnalyzer = new ODataAnalyzer(apiDef.getMetadataURL(), metaDataDocument);
    EdmEntityContainerData edm = odataAnalyzer.analyze();
    logger.traceString(() -> "OData EDM: " + edm);
    // Metadata that yields no entity sets is rejected as invalid OData content.
    if (edm.getEntitySets().isEmpty()) {
      throwInvalidInputException(null, importerContext.getOperation(), "OData", "content");
    }

    // Fills apiDef before getAsAPI receives it.
    edm.generateAPIValues(apiDef);
    // The version is read from the analyzer after analyze has run on the metadata.
    apiDef.setODataVersion(odataAnalyzer.getODataVersion());
  }

  // The last path segment of the service root becomes the API name
  private String getAPINameFromServiceRootUrl(String serviceRoot) throws URISyntaxException {
    if (serviceRoot == null) {
      return null;
    }

    URI serviceRootUri = new URI(serviceRoot);
    String uriPath = serviceRootUri.getPath();
    List<String> uriPathSegments = new ArrayList<>(Arrays.asList(uriPath.split("/")));
    uriPathSegments.removeIf(String::isEmpty);
    if (uriPathSegments.isEmpty()) {
      return null;
    }

    return uriPathSegments.get(uriPathSegments.size() - 1);
  }

}
