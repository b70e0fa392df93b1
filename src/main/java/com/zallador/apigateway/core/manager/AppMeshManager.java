package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.api.model.appmesh.DeploymentAPIMap;
import com.zallador.apigateway.api.model.appmesh.IAppMeshManager;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class acts as in layer between the client and app mesh persistence
 */
public class AppMeshManager implements IAppMeshManager, IBaseManager {

  private static ILoggingResources logRes;
  private static ILogger logger;
  /**
   * All deployment-name-to-API-id pairs live in one DeploymentAPIMap entity stored under this
   * fixed key.
   */
  private static String staticConfigID = "deploymentAPIMap";

  static {
    logRes =
            ConfigProvider.getInstance().getLoggingProvider()
                    .getLoggingResources(AppMeshManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    logger = logRes.logger();
  }

  /**
   * Gets the persistence handler
   *
   * @return persistence handler
   */
  public PersistenceHandler.GatewayPersistenceHandler<String, AppMeshConfiguration> getPersistenceHandler() {
    return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.APPMESH);
  }

  /**
   * Gets the deployment to api map persistence handler
   *
   * @return persistence handler
   */
  public PersistenceHandler.GatewayPersistenceHandler<String, DeploymentAPIMap> getDeploymentAPIMapPersistenceHandler() {
    return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.APPMESH_DEPLOYMENT_MAP);
  }

  @Override
  public void deleteEntities(List<String> ids) throws Exception {
    // Bulk deletion is not supported for app mesh configurations.
    throw new UnsupportedOperationException();
  }

  /**
   * Deletes the app mesh configuration
   *
   * @param id app mesh configuration id
   */
  public void deleteEntity(String id) {

    // A null or empty id is a bad request. An unknown id raises NotFoundException.
    if (CollectionUtils.eitherNullOrEmpty(id)) {
      throw new BadRequestException("Config ID is empty");
    }
    AppMeshConfiguration configuration = getEntity(id);
    if (configuration == null) {
      throw new NotFoundException(id + " not found");
    }

    getPersistenceHandler().deleteEntity(id);

  }

  /**
   * Saves the app mesh configuration
   *
   * @param oldConfiguration app mesh configuration
   */
  public void saveEntity(AppMeshConfiguration oldConfiguration) {

    // Saves under the configuration's own id, replacing any stored entry with that id.
    getPersistenceHandler().saveEntity(oldConfiguration.getId(), oldConfiguration);

  }


  /**
   * Saves the app mesh configuration and returns the one form persistence
   *
   * @param configuration app mesh configuration
   * @return persisted app mesh configuration
   */
  public AppMeshConfiguration saveEntity(Map<String, Object> configuration) {
    if (configuration == null) {
      throw new BadRequestException("Configuration is invalid. Please provide valid configuration.");
    }

    AppMeshConfiguration.Builder builder = new AppMeshConfiguration.Builder();
    // A new random id is generated on every call, so this method always creates and never updates.
    String id = UUID.randomUUID().toString();
    builder.withId(id).withConfiguration(configuration);

    try {
      AppMeshConfiguration build = builder.build();
      getPersistenceHandler().saveEntity(id, build);
    } catch (Exception ex) {
      logger.error("0300.9999", new Object[]{"Error while saving app mesh configuration"},ex);
      // Removal of a partially saved entry is best effort. Its failure is only traced, and the
      // caller gets null instead of an exception.
      try {
        getPersistenceHandler().deleteEntity(id);
      } catch (Exception deleteException) {
        logger.traceString(deleteException.getMessage());
      }
      return null;
    }

    // The returned value is the stored entity read back, not the built object.
    return getPersistenceHandler().getEntity(id);

  }

  /**
   * Save the api map for deployment id
   *
   * @param deploymentName backend service name
   * @param id api id
   */
  public void saveDeploymentMap(String deploymentName, String id){

    // The whole map entity is read, changed and saved again. An existing deployment name is
    // overwritten with the new id.
    DeploymentAPIMap entity = getDeploymentAPIMapPersistenceHandler().getEntity(staticConfigID);
    if (entity != null) {
      entity.getApis().put(deploymentName, id);
      getDeploymentAPIMapPersistenceHandler().saveEntity(staticConfigID, entity);
    } else {
      DeploymentAPIMap.Builder builder = new DeploymentAPIMap.Builder();
      Map<String, String> configuration = new HashMap<>();
      configuration.put(deploymentName, id);
      getDeploymentAPIMapPersistenceHandler().saveEntity(staticConfigID, builder.withEntityId(staticConfigID).withApis(configuration).build());
    }
  }

  /**
   * returns the api id for given backend service name
   *
   * @param deploymentName backend service name
   * @return api id
   */
  public String getDeploymentMap(String deploymentName){
    DeploymentAPIMap entity = getDeploymentAPIMapPersistenceHandler().getEntity(staticConfigID);
    if (entity != null) {
      // Null is returned when either the map or the entry is absent.
      return entity.getApis().get(deploymentName);
    }
    return null;
  }

  /**
   * deletes the api map details
   *
   * @param deploymentName backend service name
   */
  public void deleteDeploymentMap(String deploymentName) {
    DeploymentAPIMap entity = getDeploymentAPIMapPersistenceHandler().getEntity(staticConfigID);
    // Does nothing when no map exists. Removing an absent name still saves the map.
    if (entity != null) {
      entity.getApis().remove(deploymentName);
      getDeploymentAPIMapPersistenceHandler().saveEntity(staticConfigID, entity);
    }
  }

  /**
   * returns App mesh configuration for given config id
   *
   * @param configId config id
   * @return app mesh configuration
   */
  public AppMeshConfiguration getEntity(String configId) {

    // A null or empty id is rejected before any lookup.
    if (CollectionUtils.eitherNullOrEmpty(configId)) {
      throw new BadRequestException("Config ID is invalid. Please provide valid configuration id");
    }

    return getPersistenceHandler().getEntity(configId);

  }

  /**
   * returns all the entries in app mesh configurations
   *
   * @return list of app mesh configurations
   */
  public List<AppMeshConfiguration> getAll() {
    return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
  }

  public DeploymentAPIMap getDeploymentAPIMap() {
    // Null is returned until a deployment mapping has been saved.
    return getDeploymentAPIMapPersistenceHandler().getEntity(staticConfigID);
  }

}
