/*
 * Manages alias entities. Create, update and delete each check cluster synchronization, validate
 * the alias, store its secrets, run the per-type listener hooks around the persistence write, send
 * a change notification and record an audit event, which is marked FAILED when an exception is
 * rethrown. Name lookups go through a reverse index from alias name to ids, then pick the entry
 * whose stage matches and fill in its secrets with the masked reader. The static listener map is
 * shared by every instance. The notify methods apply the same listener hooks when a change
 * notification arrives.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.TransformationAlias;
import com.zallador.apigateway.api.model.alias.WebmethodsAlias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.core.alias.listeners.AuthServerAliasListener;
import com.zallador.apigateway.core.alias.listeners.ThirdPartyOAuth2AliasListener;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.validators.AliasValidatorFactory;
import com.zallador.apigateway.core.validators.IAliasValidator;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.alias.IAliasReplacementController;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * This class acts as in layer between the client and alias persistence
 */
public class AliasManager extends BaseManager<Alias> implements IAliasManager {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasManager.class,
      ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
  private static final PGLogger logger = LOG_RES.logger();
  /**
   * The writer is used by saveSecrets before every create or update. The masked reader is applied
   * by getAlias, getAliases and getAliasByQuery, but not by getAliasById or getAliasByType.
   */
  private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
  private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();

  /**
   * Holds one listener per alias type and is static, so each constructed manager overwrites the
   * same two entries. Callers use computeIfPresent so that a hook runs only for types that have a
   * listener. Each lambda returns the listener so the entry stays; returning null would remove it.
   */
  public static final Map<AliasType, GatewayEventListener> listeners = new HashMap<>();

  public AliasManager() {
    super(NotifierType.ALIAS_MANAGER, GatewayEntityType.ALIAS);
    // The OAuth2 listener comes from the bean container, while the auth-server listener is created
    // directly here.
    ThirdPartyOAuth2AliasListener thirdPartyOAuth2AliasListener = (ThirdPartyOAuth2AliasListener) BeanConfigUtil
        .getInstance().getBean("thirdPartyOAuth2AliasListener");
    listeners.put(AliasType.thirdpartyOAuth2, thirdPartyOAuth2AliasListener);
    listeners.put(AliasType.authServerAlias, new AuthServerAliasListener());
  }

  /**
   * Creates a new alias into persistence
   * 
   * @param alias alias to be saved
   * @throws Exception throws exception if any error happen
   */
  public void createAlias(Alias alias) throws Exception {
    try {
      // Runs before any validation or write, so a failure here leaves nothing saved but still
      // passes through the catch block and produces a FAILED audit event.
      checkAliveClusterSynchronization();
      String aliasName = alias.getName();
      if (StringUtils.isEmpty(aliasName)) {
        String err = LOG_RES.newMessage("0004.0004", "").getMessage();
        throw new BadRequestException(err);
      }
      // These reserved prefixes are matched case-sensitively, so "sys:orders" is rejected while
      // "SYS:orders" and "mysys:orders" pass.
      if (aliasName.startsWith("sys:") || aliasName.startsWith("dyn:")) {
        String err = LOG_RES.newMessage("0004.0061", aliasName).getMessage();
        LOG_RES.logger().info("0004.0061", aliasName);
        throw new BadRequestException(err);
      }

      // The validator is chosen from the alias itself, and the duplicate-name check runs before
      // field validation.
      IAliasValidator aliasValidator = AliasValidatorFactory.getInstance().getAliasValidator(alias);
      aliasValidator.validateDuplicateAliasName(alias);
      aliasValidator.validate(alias);
      // The current user becomes owner only when the request supplies none; updateAlias always
      // overwrites the owner.
      if (CollectionUtils.isEmpty(alias.getOwner())) {
        setOwnerForAlias(alias);
      }
      // A new id is generated when the id is null or empty, so a caller-supplied id is kept.
      if (alias.getId() == null || alias.getId().isEmpty()) {
        alias.setId(PGUuidStringGenerator.generate());
      }

      alias.saveSecrets(passmanStoreWriter);
      // The preCreate hook runs before the save, so an exception from it aborts creation with
      // nothing persisted.
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.preCreate(alias);
        return listener;
      });
      
      // The entity is stored under getEntityId, while the notification and log message use getId.
      getPersistenceHandler().saveEntity(alias.getEntityId(), alias);
      
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.onCreate(alias);
        return listener;
      });
      sendCreateNotification(alias.getId());
      logger.infoString(
          "Alias with name " + alias.getName() + " created successfully with id " + alias.getId());
      CoreUtils.createAuditlogEvent(alias.getEntityId(), AuditlogObjectType.ALIAS_MANAGEMENT.name(),
          alias,
          AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS,
          "Alias has been created successfully");
    }catch (Exception ex){
      logger.errorStackTrace("Exception in createAlias", ex);
      CoreUtils.createAuditlogEvent(alias.getEntityId(), AuditlogObjectType.ALIAS_MANAGEMENT.name(),
          alias,
          AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED,
          "Alias create operation has been failed");
      // The original exception is rethrown unchanged, so callers still receive BadRequestException
      // and similar types.
      throw ex;
    }
  }

  /**
   * Gets an alias with the given name
   * 
   * @param aliasName alias name
   * @return found alias
   */
  @Override
  public Alias getAlias(String aliasName) {
    // A null stage means only an alias with a blank stage can match, so staged variants of the
    // name are not returned here.
    return getAlias(aliasName, null);
  }

  /**
   * Returns the list of aliases matching the given alias type and alias name.
   * 
   * @param aliasType alias type
   * @param aliasName alias name
   * @return list of aliases
   */
  public List<Alias> getAliasByTypeAndName(AliasType aliasType, String aliasName) {
    // Because the lookup is stage-less, an alias that exists only with a stage yields an empty
    // list even when its type matches.
    if (aliasType == null || aliasName == null) {
      return Collections.emptyList();
    }
    
    Alias alias = getAlias(aliasName);
    if (alias != null && alias.getType() == aliasType){
      return Collections.singletonList(alias);
    }
    return Collections.emptyList();
  }

  /**
   * Returns the list of aliases matching the given alias type
   *
   *
   * @param type alias type
   * @return list of aliases belonging from the given alias type
   */
  @Override
  public List<Alias> getAliasByType(AliasType type) {
    // Scans every persisted alias without filling secrets, and a null type throws
    // NullPointerException at the equals call.
    return getPersistenceHandler().values().stream()
        .filter(alias -> type.equals(alias.getType())).collect(Collectors.toList());
  }

  /**
   * Gets an alias depending on the alias name and the alias stage (if the stage is avalaible)
   * 
   * @param aliasName alias name
   * @param stage alias stage
   * @return found alias
   */
  public Alias getAlias(String aliasName, String stage) {
    logger.traceString(() -> "Retrieving alias with name: " + aliasName);
    // The bean is fetched on every call, and the index can map one name to several ids, one per
    // stage.
    IReverseMapFactory reverseMapFactory =
        (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
    IReverseMap<Alias> aliasReverseMap =
        reverseMapFactory.getReverseMap(ReverseIndexType.aliasName);
    Collection<String> aliasIds = aliasReverseMap.get(aliasName);
    // An unknown name returns null without touching persistence.
    if (aliasIds == null) {
      return null;
    }
    // Ids whose entity no longer exists are dropped rather than failing the lookup.
    List<Alias> aliasList = aliasIds.stream().map(this::getAliasById).filter(Objects::nonNull)
        .collect(Collectors.toList());
    Alias alias = null;
    if (CollectionUtils.neitherNullNorEmpty(aliasList)) {
      for (Alias alias1 : aliasList) {
        // A blank stage matches only blank-stage aliases, and otherwise stages must be equal. For
        // aliases named "a" with stages null and "dev", stage null returns the first, "dev"
        // returns the second, and "prod" returns null. If several entries match, the last one
        // wins.
        if ((CollectionUtils.isBlank(stage) && CollectionUtils.isBlank(alias1.getStage()))
            || (!CollectionUtils.isBlank(stage) && stage.equals(alias1.getStage()))) {
          alias = alias1;
        }
      }
    }
    if (alias != null) {
      // Secrets are filled only on the selected alias, never on the other candidates.
      alias.retrieveSecrets(maskedPwdReader);
    }
    return alias;
  }

  /**
   * Gets an alias by its id
   * 
   * @param id alias id
   * @return the alias with the given id
   */
  @Override
  public Alias getAliasById(String id) {
    logger.traceString(() -> "Retrieving alias with id: " + id);
    // Returns the persisted entity as is, without the masked secret retrieval done by getAlias.
    return getPersistenceHandler().getEntity(id);
  }


  /**
   * Gets all the available aliases
   * 
   * @return list of all aliases
   */
  public Collection<Alias> getAliases() {
    logger.traceString("read all available aliases");
    Collection<Alias> aliases = getPersistenceHandler().values();
    for (Alias alias : aliases) {
      // Every entity returned by values() has its secrets filled in place; an empty collection is
      // returned unchanged.
      alias.retrieveSecrets(maskedPwdReader);
    }
    return aliases;
  }

  /**
   * Supplementary method to support alias search via query values
   * 
   * @param fields query fields
   * @param key query key
   * @param value query value
   * @return list of queried aliases
   */
  public List<Alias> getAliasByQuery(String[] fields, String key, String value) {

    // Builds a single equality match of key against value, and limits the returned fields to the
    // given array.
    GatewayQuery.RootQuery rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
        .withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
            .withValue(value).withKey(key)
            .build())
        .withIncludedFields(fields).build();

    List<Alias> aliases = getPersistenceHandler().getAllByQuery(rootQuery);
    for (Alias alias : aliases) {
      alias.retrieveSecrets(maskedPwdReader);
    }
    return aliases;
  }

  /**
   * Updates an alias
   * 
   * @param alias alias information to be updated
   * @throws Exception throws exception when any error happened
   */
  public void updateAlias(Alias alias) throws Exception {
    try {
      checkAliveClusterSynchronization();
      IAliasValidator aliasValidator = AliasValidatorFactory.getInstance().getAliasValidator(alias);
      aliasValidator.validate(alias);
      IAliasReplacementController arc = (IAliasReplacementController) BeanConfigUtil.getInstance()
          .getBean("aliasReplacementController");

      // The old alias is read by id, so an unknown id fails with NotFoundException before anything
      // is written.
      Alias oldAlias = getAliasById(alias.getId());
      if (oldAlias == null) {
        LocalizedMessage msg = LOG_RES.newMessage("0004.0006", alias.getId());
        LOG_RES.logger().info("0004.0006", alias.getId());
        throw new NotFoundException(msg.getMessage());
      }

      // Names are compared ignoring case, so renaming "Orders" to "orders" is not a rename and
      // skips the prefix and association checks below.
      boolean isAliasNameChanged = !oldAlias.getName().equalsIgnoreCase(alias.getName());

      if (isAliasNameChanged) {
        if (alias.getName().startsWith("sys:") || alias.getName().startsWith("dyn:")) {
          String err = LOG_RES.newMessage("0004.0061", alias.getName()).getMessage();
          LOG_RES.logger().info("0004.0061", alias.getName());
          throw new BadRequestException(err);
        }
        // An alias still referenced through the replacement controller cannot be renamed.
        if (arc.isAssociated(oldAlias.getName())) {
          LocalizedMessage msg = LOG_RES.newMessage("0004.0045", "alias");
          LOG_RES.logger().info("0004.0045", "alias");
          throw new BadRequestException(msg.getMessage());
        }
      }

      // The uniqueness check runs only on a rename or a stage change, and it looks up the new name
      // and stage pair. For example, moving "a" from "dev" to "test" fails if "a" with stage
      // "test" already exists.
      if (isAliasStageChanged(alias, oldAlias, isAliasNameChanged)
          && getAlias(alias.getName(), alias.getStage()) != null) {
        LocalizedMessage msg = LOG_RES.newMessage("0004.0005", alias.getName());
        LOG_RES.logger().info("0004.0005", alias.getName());
        throw new BadRequestException(msg.getMessage());
      }

      // Adding a stage to an alias that had none is refused while its name is associated.
      if (StringUtils.isEmpty(oldAlias.getStage()) && StringUtils.isNotEmpty(alias.getStage())
          && arc.isAssociated(alias.getName())) {
        LocalizedMessage msg = LOG_RES.newMessage("0004.0045", "stage");
        LOG_RES.logger().info("0004.0045", "stage");
        throw new BadRequestException(msg.getMessage());
      }
      // Unlike createAlias, the owner is always replaced with the current invoking user.
      setOwnerForAlias(alias);
      alias.saveSecrets(passmanStoreWriter);

      // The pre-update hook receives both versions before the save; the on-update hook runs after
      // it.
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.preUpdate(alias, oldAlias);
        return listener;
      });
      getPersistenceHandler().saveEntity(alias.getEntityId(), alias);
      logger.infoString("Alias with name " + alias.getName() + " updated successfully.");
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.onUpdate(alias, oldAlias);
        return listener;
      });

      sendUpdateNotification(alias.getId());
      // The replacement controller is told about the update only after the save and the
      // notification have completed.
      arc.onAliasUpdate(alias.getName());
      CoreUtils.createAuditlogEvent(alias.getEntityId(), AuditlogObjectType.ALIAS_MANAGEMENT.name(),
          alias,
          AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
          "Alias has been updated successfully");
    } catch (Exception e) {
      logger.errorStackTrace(
          "Exception occured in update alias", e);
      CoreUtils.createAuditlogEvent(alias.getId(), AuditlogObjectType.ALIAS_MANAGEMENT.name(),
          alias,
          AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED,
          "Alias update operation has been failed");
      throw e;
    }
  }


  /**
   * Returns true on any rename. Otherwise it is true when the stages differ, treating blank stages
   * as equal. Example: "dev" to "test", null to "dev" or "dev" to null gives true.
   */
  private boolean isAliasStageChanged(Alias alias, Alias oldAlias, boolean aliasNameChanged) {
    if (aliasNameChanged) {
      return true;
    }
    String stage = alias.getStage();
    String oldStage = oldAlias.getStage();
    if (CollectionUtils.isBlank(stage) && CollectionUtils.isBlank(oldStage)) {
      return false;
    } else if (stage != null && oldStage != null) {
      return !stage.equals(oldStage);
    }
    return true;
  }

  /**
   * Deletes an alias with the given id
   * 
   * @param id alias id
   * @throws Exception throws exception when any error happened
   */
  public void deleteAlias(String id) throws Exception {
    // This check sits outside the try block, so a failure here produces no audit event at all.
    checkAliveClusterSynchronization();
    // Both audit events record only this id payload, because the alias may not exist.
    JsonObject payload = new JsonObject();
    payload.addProperty("aliasId", id);
    try {
      logger.traceString("Alias.deleteAlias()-> Delete the Alias: " + id);
      Alias alias = getAliasById(id);
      if (alias == null) {
        LocalizedMessage msg = LOG_RES.newMessage("0004.0006", id);
        LOG_RES.logger().info("0004.0006", id);
        throw new NotFoundException(msg.getMessage());
      }
      IAliasReplacementController arc = (IAliasReplacementController) BeanConfigUtil.getInstance()
          .getBean("aliasReplacementController");
      // This throws a RuntimeException rather than NotFoundException, so deleteEntities does not
      // swallow it.
      if (arc.isAssociated(alias.getName())) {
        LocalizedMessage msg = LOG_RES.newMessage("0004.0010", alias.getName());
        LOG_RES.logger().info("0004.0010", alias.getName());
        throw new RuntimeException(msg.getMessage());
      }

      // The owner is stamped on the loaded object, which is then carried in the delete
      // notification and passed to onDelete.
      setOwnerForAlias(alias);
      // Only the two names checked by isBuiltIn are protected, and the match is exact and
      // case-sensitive.
      if (isBuiltIn(alias.getName())) {
        throw new Exception(
            "Unable to delete Alias " + alias.getName() + " as it is a built in system alias");
      }


      // The order is delete, then notify with the old object, since receivers can no longer load
      // it, then onDelete, then clean the secrets last.
      getPersistenceHandler().deleteEntity(id);
      logger.infoString("Alias with name " + alias.getName() + " deleted.");

      NotifyData notifyData = new NotifyData(getType(), id);
      notifyData.setOldObject(alias);
      sendDeleteNotification(notifyData);
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.onDelete(alias);
        return listener;
      });
      alias.cleanSecrets(new PassmanStore.PassmanStoreCleaner());
    } catch (Exception ex){
      logger.errorStackTrace("Exception in deleteAlias", ex);
      CoreUtils.createAuditlogEvent(id, AuditlogObjectType.ALIAS_MANAGEMENT.name(),
          payload.toString(),
          AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
          "Alias delete operation has been failed");
      throw ex;
    }
    // The success event is recorded only when the whole try block completes.
    CoreUtils.createAuditlogEvent(id, AuditlogObjectType.ALIAS_MANAGEMENT.name(),
        payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
        "Alias has been deleted successfully");
  }

  private boolean isBuiltIn(String aliasName) {
    return "ServiceConsulDefault".equals(aliasName) || "EurekaDefault".equals(aliasName);
  }

  /**
   * Returns the real artifact name that the webmethods or transformation ailas points to.
   * 
   * @param aliasName Alias name
   * @param aliasType Alias type
   * @return real artifact name
   */
  public String translateAlias(String aliasName, AliasType aliasType) {

    // Returns the service name for a webmethods alias and the file name for a transformation
    // alias, but only when the stored type equals the requested type. Otherwise, and on any logged
    // exception, it returns null. The lookup is stage-less.
    try {

      Alias alias = getAlias(aliasName);

      if (alias != null && alias.getType() == AliasType.webmethods
          && AliasType.webmethods == aliasType) {
        WebmethodsAlias wmAlias = (WebmethodsAlias) alias;
        return wmAlias.getServiceName();
      } else if (alias != null && alias.getType() == AliasType.transformation
          && AliasType.transformation == aliasType) {
        TransformationAlias trAlias = (TransformationAlias) alias;
        return trAlias.getFileName();
      }
    } catch (Exception e) {
      LOG_RES.logger().errorStackTrace(e.getMessage(), e);
    }
    return null;
  }


  /**
   * notifies and updates the cache
   * 
   * @param notifyData notification data
   */
  @Override
  public void notifyCreate(NotifyData notifyData) {
    super.notifyCreate(notifyData);
    if (LOG_RES.logger().isDebugEnabled()) {
      logger.debugString(() -> "AliasManager notifyCreate:" + notifyData);
    }
    // A missing entity makes alias null, and the NullPointerException from getType inside the try
    // is logged rather than thrown.
    Alias alias = getPersistenceHandler().getEntity(notifyData.getId());
    try {
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.onCreate(alias);
        return listener;
      });
    } catch (Exception exception) {
      logger.errorStackTrace(exception.getMessage(), exception);
    }
  }

  /**
   * notifies when an alias is to be updated
   * 
   * @param notifyData notification data for the notification
   */
  @Override
  public void notifyUpdate(NotifyData notifyData) {
    if (LOG_RES.logger().isDebugEnabled()) {
      logger.debugString(() -> "AliasManager notifyUpdate: " + notifyData);
    }
    // The alias is read before super.notifyUpdate and again after it, so onUpdate receives the
    // state from before and after the base update.
    Alias oldAlias = getAliasById(notifyData.getId());
    super.notifyUpdate(notifyData);
    Alias alias = getPersistenceHandler().getEntity(notifyData.getId());
    try {
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.onUpdate(alias, oldAlias);
        return listener;
      });
      IAliasReplacementController arc = (IAliasReplacementController) BeanConfigUtil.getInstance()
          .getBean("aliasReplacementController");
      arc.onAliasUpdate(alias.getName());
    } catch (Exception exception) {
      logger.errorStackTrace(exception.getMessage(), exception);
    }
  }

  /**
   *  notification when an alias is to be deleted
   * 
   * @param notifyData notification data for the notification
   */
  @Override
  public void notifyDelete(NotifyData notifyData) {
    if (LOG_RES.logger().isDebugEnabled()) {
      logger.debugString(() -> "AliasManager notifyDelete: " + notifyData);
    }
    // The alias comes from the notification because the persisted copy is already gone. It is
    // unloaded locally before the hook runs, and super.notifyDelete runs last.
    Alias alias = (Alias) notifyData.getOldObject();
    getPersistenceHandler().unload(notifyData.getId());
    try {
      listeners.computeIfPresent(alias.getType(), (type, listener) -> {
        listener.onDelete(alias);
        return listener;
      });
    } catch (Exception exception) {
      logger.errorStackTrace(exception.getMessage(), exception);
    }
    super.notifyDelete(notifyData);
  }

  @Override
  public void deleteEntities(List<String> ids) throws Exception {
    // Deletes one id at a time and skips ids that are not found. Any other exception stops the
    // loop, but the earlier deletions remain.
    for (String id : ids) {
      try {
        deleteAlias(id);
      } catch (NotFoundException e) {
        logger.debugString(() -> "Alias " + id + " doesn't exists");
      }
    }
  }

  public void setOwnerForAlias(Alias alias) {
    ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
    // When no serverManager bean is available, the alias keeps whatever owner it already had.
    if (serverManager != null) {
      alias.setOwner(serverManager.getCurrentInvokeStateUser());
    }
  }
}
