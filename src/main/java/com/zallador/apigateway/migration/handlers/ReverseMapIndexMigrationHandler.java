/*
 * Builds reverse-map documents for stored applications, registered applications and users, in that
 * order, each from a match-all read of its type. For every entity, the reverse maps for its entity
 * type turn it into ReverseMapEntry objects. Each entry is serialized with Jackson and written
 * under type "reversemaps" in the "gateway_" index of the migration destination, using the entry's
 * entity id as the document id. Applications use a filtered set of maps from getReverseMaps, while
 * registered applications and users take every map the factory returns for their type. A failure
 * at any step stops the remaining steps and is recorded on the status tracker.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This handler generates Reverse Map entries for Applications, Registered Applications
 * and Users and stores them in Elasticsearch as documents.
 */
public class ReverseMapIndexMigrationHandler extends Handler
{
  static Logger logger = LogManager.getLogger(ReverseMapIndexMigrationHandler.class);
  private boolean handlerEnabled;

   @Override public boolean isHandlerEnabled()
   {
      return this.handlerEnabled;
   }

   @Override public void setHandlerEnabled(boolean handlerEnabled)
   {
      this.handlerEnabled = handlerEnabled;
   }

   @Override public void execute(StatusTracker status, MigrationContext context) throws Exception
   {
        try {
           // Destination index name: "gateway_" followed by the destination index from the
           // context.
           String gatewayESIndex = "gateway_" + context.getDestESIndex();
           ElasticsearchClient esClient = context.getEsClient();

           logger.info("Creating reverse maps for applications");
           computeReverseMapsForApplications(context, gatewayESIndex, esClient);

           logger.info("Creating reverse maps for registered applications");
           computeReverseMapsForRegisteredApplications(context, gatewayESIndex, esClient);

           logger.info("Creating reverse maps for users");
           computeReverseMapsForUsers(context, gatewayESIndex, esClient);

           status.setSuccess(true);
        }
        catch(Exception ex) {
           status.setSuccess(false);
           status.setCauseOfFailure("Exception occurred while creating reverse maps" + ex.getMessage());
           logger.error("Exception occurred while creating reverse maps ", ex);
        }
   }

    /**
     * Reads all registered applications, runs every reverse map registered for
     * REGISTERED_APPLICATIONS on each, and writes the resulting entries.
     */
    private void computeReverseMapsForRegisteredApplications(MigrationContext context, String gatewayESIndex,
                                                            ElasticsearchClient esClient) throws Exception {
        GatewayQuery.RootQuery.RootQueryBuilder<RegisteredApplication> registeredApplicationRootQueryBuilder =
              new GatewayQuery.RootQuery.RootQueryBuilder();
        GatewayQuery.RootQuery<RegisteredApplication> registeredApplicationRootQuery =
                registeredApplicationRootQueryBuilder.withQuery((GatewayQuery.BaseQuery) new GatewayQuery.MatchAllQuery()).build();
        List<RegisteredApplication> registeredApplications =
            MigrationHandlersUtil.searchESDocuments(context, "registeredapplications",
                registeredApplicationRootQuery, RegisteredApplication.class);

        Collection<IReverseMap<RegisteredApplication>> reverseMaps =
            ReverseMapFactory.getInstance().getReverseMaps(GatewayEntityType.REGISTERED_APPLICATIONS);

        // One mapper is reused for all entries of this entity type.
        ObjectMapper objectMapper = new ObjectMapper();
        for(RegisteredApplication registeredApplication : registeredApplications) {
            logger.trace("Creating reverse maps for Registered Application: " + registeredApplication.getEntityId());
            // Each reverse map may yield several entries for the same entity; flatMap merges them
            // into one list per registered application.
            Collection<ReverseMapEntry> entries = reverseMaps.stream()
                    .flatMap(rMap -> rMap.getReverseMapEntries(registeredApplication.getEntityId(), registeredApplication)
                            .stream()).collect(Collectors.toList());

            for(ReverseMapEntry entry : entries){
                // Written one document at a time, so an error part-way leaves earlier documents in
                // place.
                esClient.createDocument(gatewayESIndex, "reversemaps", entry.getEntityId(),
                        objectMapper.writeValueAsString(entry), false);

            }
        }
    }

    /**
     * Takes the reverse index types declared for APPLICATIONS, drops clientId and jwtClaims, and
     * asks the factory for the map behind each remaining type.
     */
    private Collection<IReverseMap<Application>> getReverseMaps() {
      return GatewayEntityType.APPLICATIONS.getReverseIndexes()
            .stream()
            .filter(indexType -> indexType != ReverseIndexType.clientId && indexType != ReverseIndexType.jwtClaims)
            .map(indexType -> {
               IReverseMap<Application> app = ReverseMapFactory.getInstance()
                     .getReverseMap(indexType);
               return app;
            })
            .collect(Collectors.toList());
    }

    /**
     * Same flow as for registered applications, restricted to the maps from getReverseMaps.
     */
    private ObjectMapper computeReverseMapsForApplications(MigrationContext context, String gatewayESIndex,
                                                         ElasticsearchClient esClient) throws Exception {
        GatewayQuery.RootQuery.RootQueryBuilder<Application> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder();
        GatewayQuery.RootQuery<Application> rootQuery = rootQueryBuilder.withQuery((GatewayQuery.BaseQuery) new GatewayQuery.MatchAllQuery()).build();
        List<Application> applications = MigrationHandlersUtil.searchESDocuments(context, "applications",
                rootQuery, Application.class);

        //Fetch reverse indexes. Skip clientId, jwtClaims
        Collection<IReverseMap<Application>> reverseMaps = getReverseMaps();

        ObjectMapper objectMapper = new ObjectMapper();
        for(Application application : applications) {
            logger.trace("Creating reverse maps for Application: " + application.getApplicationID() + " " + application.getName());
            // Same per-entity flattening as for registered applications, but only over the
            // filtered maps.
            Collection<ReverseMapEntry> entries = reverseMaps.stream()
                    .flatMap(rMap -> rMap.getReverseMapEntries(application.getEntityId(), application)
                            .stream()).collect(Collectors.toList());


            for(ReverseMapEntry entry : entries){
                esClient.createDocument(gatewayESIndex, "reversemaps", entry.getEntityId(),
                        objectMapper.writeValueAsString(entry), false);

            }

        }

        return objectMapper;
    }

    /**
     * Same flow for users, with every reverse map the factory returns for USERS.
     */
    private ObjectMapper computeReverseMapsForUsers(MigrationContext context, String gatewayESIndex,
                                                           ElasticsearchClient esClient) throws Exception {
        GatewayQuery.RootQuery.RootQueryBuilder<User> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder();
        GatewayQuery.RootQuery<User> rootQuery = rootQueryBuilder.withQuery((GatewayQuery.BaseQuery) new GatewayQuery.MatchAllQuery()).build();
        List<User> users = MigrationHandlersUtil.searchESDocuments(context, "users", rootQuery, User.class);

        Collection<IReverseMap<User>> reverseMaps =
            ReverseMapFactory.getInstance().getReverseMaps(GatewayEntityType.USERS);

        ObjectMapper objectMapper = new ObjectMapper();
        for(User user : users) {
            logger.trace("Creating reverse maps for Users: " + user.getLoginId() + " " + user.getEntityId());
            Collection<ReverseMapEntry> entries = reverseMaps.stream()
                    .flatMap(rMap -> rMap.getReverseMapEntries(user.getEntityId(), user)
                            .stream()).collect(Collectors.toList());

            for(ReverseMapEntry entry : entries){
                esClient.createDocument(gatewayESIndex, "reversemaps", entry.getEntityId(),
                        objectMapper.writeValueAsString(entry), false);

            }
        }

        return objectMapper;
    }

    /**
     * Returns null: the handler declares no dependent files, and the setter below ignores its
     * argument.
     */
    @Override public List<String> getDependentFiles()
    {
       return null;
    }

    @Override public void setDependentFiles(List<String> dependentFiles)
    {
    }
}
