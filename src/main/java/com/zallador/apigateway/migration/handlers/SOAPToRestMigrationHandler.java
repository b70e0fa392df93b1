/*
 * Updates every stored SOAP API so its SOAP-to-REST settings use schema-based transformation
 * according to the "extended" configuration's type conversion flag. execute first reads that
 * configuration document by id and parses its typeConvertorEnabled property. It then searches the
 * apis type for SOAP service types, fills in default SOAPToRestConfigurations where none is set,
 * and writes each API back. Finally it refreshes the index so the updates are visible to searches.
 * A failed write marks the status failed and rethrows, leaving APIs updated before it in place.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.handlers.scope.ScopeUtils;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SOAPToRestMigrationHandler extends Handler
{
  static Logger logger = LogManager.getLogger(SOAPToRestMigrationHandler.class);
  static String type_configuration = "configurations";
  static String type_apis = "apis";
  private boolean enabled;

   @Override public boolean isHandlerEnabled()
   {
      return enabled;
   }

   @Override public void setHandlerEnabled(boolean handlerEnabled)
   {
      enabled = handlerEnabled;
   }

   @Override public void execute(StatusTracker status, MigrationContext context)
         throws Exception
   {
        ArrayList<String> ids = new ArrayList<>();
        ids.add("extended");
        // An ids query for the single document "extended" in the configurations type.
        GatewayQuery.IdsQuery configurationQuery = (GatewayQuery.IdsQuery) new GatewayQuery.IdsQuery.IdsQueryBuilder().withType(type_configuration)
                .withIds(ids).build();
        GatewayQuery.RootQuery.RootQueryBuilder<Configuration> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder();
        GatewayQuery.RootQuery<Configuration> rootQuery = rootQueryBuilder.withQuery((GatewayQuery.BaseQuery) configurationQuery).build();
        List<Configuration> configurations = MigrationHandlersUtil.searchESDocuments(context, type_configuration,
                rootQuery, Configuration.class);

        // Stays true only when no "extended" configuration is found; once one is found, its
        // property decides.
        boolean isTypeConversionEnabled = true;
        for (Configuration configuration : configurations) {
            String configId = configuration.getConfigId();
            if("extended".equalsIgnoreCase(configId)) {
                Map<String, Object> properties = configuration.getProperties();
                // The property must be stored as a string, or this cast throws ClassCastException.
                String isTypeConversionEnabledString = (String)properties.get("pg#!soapToRest#!typeConvertorEnabled");
                // parseBoolean yields true only for "true" in any letter case; a missing property
                // (null) or any other text gives false.
                isTypeConversionEnabled = Boolean.parseBoolean(isTypeConversionEnabledString);
                break;
            }
        }

        // A scope limited to SOAP builds a bool query on service type, so only SOAP APIs are
        // fetched.
        Scope scope = new Scope();
        List<ServiceType> serviceType = new ArrayList<>();
        serviceType.add(ServiceType.SOAP);
        scope.setApplicableAPITypes(serviceType);
        String gatewayESIndex = "gateway_" + context.getDestESIndex();
        GatewayQuery.RootQuery<BaseGatewayAPI> apiRootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery((GatewayQuery.BaseQuery) ScopeUtils.getServiceTypeBoolQuery(scope)).build();
        List<BaseGatewayAPI> apis = MigrationHandlersUtil.searchESDocuments(context, type_apis, apiRootQuery, BaseGatewayAPI.class);

        for(BaseGatewayAPI api: apis) {
           API apiDefinition = api.getApiDefinition();
           // Only SOAP definitions carry SOAP-to-REST settings; other definitions are skipped.
           if((Object) apiDefinition instanceof SOAPAPI) {
              SOAPAPI soapapi = (SOAPAPI) (Object) apiDefinition;
              SOAPToRestConfigurations soapToRestConfigurations = soapapi.getSoapToRestConfigurations();
              // APIs without settings get the defaults first, so the flag below can be set on
              // them.
              if(soapToRestConfigurations == null){
                 soapapi.setSoapToRestConfigurations(SOAPToRestConfigurations.getDefault());
              }
              soapapi.getSoapToRestConfigurations().setUseSchemaForTransformation(isTypeConversionEnabled);

              try {
                 context.getEsClient()
                       .updateDocument(gatewayESIndex, type_apis, api.getId(), new ObjectMapper().writeValueAsString(api),false);
              }
              catch(Exception e){
                 logger.error(e.getMessage());
                 status.setSuccess(false);
                 status.setCauseOfFailure("Exception occurred while updating the updated API back to ES. ApiId: " + api.getId());
                 throw e;
              }
           }
        }

        // The refresh runs only after all writes succeed.
        context.getEsClient().refreshIndex(gatewayESIndex, type_apis);
        status.setSuccess(true);
   }

   @Override public List<String> getDependentFiles()
   {
      return null;
   }

   @Override public void setDependentFiles(List<String> dependentFiles)
   {

   }
}
