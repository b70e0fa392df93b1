/*
 * Manages the lifecycle of policies and policy actions. Create, update, delete, enable/disable,
 * activate and clone requests check the entity, build or tear down its runtime counterpart through
 * the runtime policy manager, persist it in the entity store and broadcast a cluster notification.
 * Actions whose template key is in a fixed list, and policies with a single threatProtection
 * enforcement stage, take a separate EG branch through the EG policy manager and the EG index
 * helpers instead of the runtime manager. Two inner notification senders replay the same changes
 * on other cluster nodes by reloading the entity from the store and rebuilding its runtime object.
 * The templates store, runtime manager, scope evaluator, API manager, validators and listeners are
 * injected through setters and must be set before the public operations are used.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParametersType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import com.zallador.apigateway.archiveimport.acdl.IAssetDeployer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionAliasUpdateManager;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.handlers.APIPolicyActionAssociationHandler;
import com.zallador.apigateway.core.manager.helper.EGPolicyUtils;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.EGPolicyIndexRepoPersistanceHandler;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.core.policy.scope.ScopeEvaluator;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.validators.PolicyActionValidator;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.alias.IAliasReplacementController;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.pgmen.util.PolicyActionUtil;
import com.zallador.pg.policy.BaseGlobalPolicyUtils;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IEGPolicyManager;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.IPolicyRuntimeEnforcer;
import com.zallador.pg.policy.IPolicyTemplatesStore;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * As IClusterListenerProvider it hands its two notification senders to the cluster layer, so
 * remote change notifications are routed back into this instance's notifyCreate, notifyUpdate and
 * notifyDelete handlers.
 */
public class PolicyManager
   implements IPolicyManager, PolicyConstants, IClusterListenerProvider, IBaseManager
{
   /**
    * Shared logging resources for the policy-management facility; besides the logger they supply
    * the localized, key-based messages used for the BadRequestException and NotFoundException
    * texts thrown below.
    */
   private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
      .getLoggingResources(PolicyManager.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
   private static final ILogger logger = LOG_RES.logger();
   public static final String BEAN_NAME = "policyManager";
   private static final String POLICY_SCOPE = "policyScope"; 
   public static final String POLICY_STR_CONST = "policy";
   public static final String POLICY_ACTION_STR_CONST = "policyAction";
   /**
    * Same pattern the notification senders pass to String.format as a literal; for example
    * ("policy", "notifyCreate", "p1") yields PolicyManager[policy].notifyCreate(): p1.
    */
   public static final String POLICY_MANAGER_CONST = "PolicyManager[%s].%s(): %s";
   public static final String UNEXPECTED_EXCEPTION_KEY = "0400.0001";
   /**
    * Marker stored as the parent policy id of actions listed inside a mashupComposition action;
    * deletePolicyAction cascades only to children carrying it, compared ignoring case.
    */
   public static final String COMPOSITE_CHILD = "#CompositeChild";
   /**
    * Used by handleSpecialPolicyActions to copy the secret stored under the key
    * "<actionId>password" when an outboundTransportAuthentication action is cloned.
    */
   private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
   private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
   /**
    * Looked up through PersistenceHandlerUtil on every call instead of being held in a field, so
    * whichever handler is registered for POLICY_ACTIONS at call time is used.
    */
   public PersistenceHandler.GatewayPersistenceHandler<String, PolicyAction> getPolicyActionStore()
   {
      return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICY_ACTIONS);
   }
   public PersistenceHandler.GatewayPersistenceHandler<String, Policy> getPolicyStore() { return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICIES);
   }
     
   private IPolicyTemplatesStore templatesStore;
   private IRuntimePolicyManager runtimePolicyManager;
   /**
    * Resolved from the bean container in the constructor and final, unlike the setter-injected
    * collaborators declared around it.
    */
   private final IEGPolicyManager egPolicyManager;
   private ScopeEvaluator scopeEvalutor;
   private APIManager apiManager;
   private final EGPolicyIndexRepoPersistanceHandler egPolicyIndexRepoPersistanceHandler;
   /**
    * Extra validators consulted after PolicyActionValidator on create and update; each one runs
    * only if its isApplicable accepts the action's template key. Create and update iterate this
    * list without a null check, so it must be set first.
    */
   private List<IPolicyActionValidator> policyActionValidators;
   /**
    * Both senders live as long as the manager and are handed out by getNotificationListeners; the
    * policy sender also performs the cluster-synchronization check that the public create, update
    * and delete calls run first.
    */
   private final PolicyNotificationSender policyNotificationSender = new PolicyNotificationSender();
   private final PolicyActionNotificationSender policyActionNotificationSender = new PolicyActionNotificationSender(); 
   /**
    * Lower-case template keys that mark a policy action as EG; isEGPolicyAction lower-cases the
    * action's key before the lookup, so a key such as IpDos matches ipdos. Filled once in the
    * static block.
    */
   private static ArrayList<String> EG_POLICY_ACTION_TEMPLATE_KEYS = new ArrayList<>(8);
   /**
    * Callbacks for action create, update and delete and for policy engagement; most paths iterate
    * this list directly and only runListeners checks it for null.
    */
   private List<IPolicyActionListeners> listeners;
   /**
    * Template keys whose stored actions getPolicyActionResp may rewrite through
    * deConvertPolicyAction when deconvert is requested; matching here is exact and case-sensitive.
    */
   private static final List<String> IS_LMT_PolicyAction = new ArrayList<>();

   // Resolves an API to its runtime service, only for active APIs
   private final Function<GatewayAPI, IPolicyHolder> serviceTranslator = api -> {
      if (api.getIsActive()) {
         // The definition's type string picks the ServiceType that, together with the API id,
         // locates the runtime service.
         ServiceType apiType = ServiceType.fromString(api.getApiDefinition().getType());
         return this.apiManager.getRuntimeServiceProvider().getService(api.getId(), apiType);
      }
      // Returning null lets the FluentIterable chains below drop inactive APIs with
      // Predicates.notNull().
      return null;
   };
   /**
    * Maps an API id to its GatewayAPI through the API manager; callers drop ids that resolve to
    * null with Predicates.notNull().
    */
   private final Function<String, GatewayAPI> apiTranslator = apiId -> getApiManager().getApi(apiId);

   /**
    * Populates both lookup lists once at class load; they are mutable static lists shared by every
    * instance of the manager.
    */
   static
   {
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("globalipdos");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("ipdos");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("egviolationalert");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("msgsizelimitfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("jsonthreatprotectionfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("xmlthreatprotectionfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("sqlinjectionfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("mobileappprotectionfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("antivirusfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("customfilter");
      EG_POLICY_ACTION_TEMPLATE_KEYS.add("oauthfilter");
      IS_LMT_PolicyAction.add("logInvocation");
      IS_LMT_PolicyAction.add("monitorServicePerformance");
      IS_LMT_PolicyAction.add("monitorSLA");
      IS_LMT_PolicyAction.add("throttle");
   }

   /**
    * The EG manager and the EG index persistence handler come from the bean container here, so
    * those beans must already be registered when the manager is built; the handler is also passed
    * to EGPolicyUtils, whose index helpers the EG policy paths below rely on.
    */
   public PolicyManager()
   {
      this.egPolicyManager = ((IEGPolicyManager)BeanConfigUtil.getInstance().getBean("EGPolicyManager"));
      this.egPolicyIndexRepoPersistanceHandler = ((EGPolicyIndexRepoPersistanceHandler)BeanConfigUtil.getInstance().getBean("egPolicyIndexRepoPersistanceHandler"));
      EGPolicyUtils.setPesistnaceHandler(this.egPolicyIndexRepoPersistanceHandler);
   }

   /**
    * Returns a fresh list on each call, with the policy sender first and the policy-action sender
    * second.
    */
   public Collection<IClusterListener> getNotificationListeners()
   {
      Collection<IClusterListener> listeners = new ArrayList<>();
      listeners.add(this.policyNotificationSender);
      listeners.add(this.policyActionNotificationSender);
      return listeners;
   }

   /**
    * All regex filters are combined with "and"; the query returns one page starting at from with
    * up to size entries, sorted ascending by names.value.
    */
   public Collection<Policy> getPoliciesBasedOnRegex(String[] fields, Map<String, Object> regexs, int from, int size)
   {
      RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(regexs, "and");

      return getPolicyStore().getAllByQuery(GatewayQueryHelper.getQueryBasedOnRegex(fields, queryFilter, from, size, "names.value", GatewayQuery.GatewaySortOrder.ASC));
   }

   public PolicyActionNotificationSender getPolicyActionNotificationSender() {
      return this.policyActionNotificationSender;
   }

   /**
    * Public entry point: checks cluster synchronization first, then runs the full create; any
    * failure is logged with the unexpected-exception key and rethrown unchanged.
    */
   public void createPolicyAction(PolicyAction policyAction) throws Exception
   {
      try {
         this.policyNotificationSender.checkAliveClusterSynchronization();
         createPolicyActionEx(policyAction);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         throw e;
      }
   }

   private void createPolicyActionEx(PolicyAction policyAction) throws Exception {
      String id = policyAction.getId();

      // A missing or empty id is replaced with a random UUID and written back onto the caller's
      // object before validation, so callers can read the new id afterwards; clonePolicyAction
      // relies on this after clearing the id.
      if ((id == null) || (id.isEmpty()))
      {
         id = UUID.randomUUID().toString();
         policyAction.setId(id);
      }

      log("createPolicyAction()-> Validate the Policy action: " + id);
      PolicyActionValidator validator = new PolicyActionValidator();
      // false selects create-mode validation; the update path passes true.
      validator.validate(policyAction, false);

      // Custom validators run after the built-in one, in list order; the first that throws stops
      // the create before anything is stored.
      for (IPolicyActionValidator customValidator : this.policyActionValidators)
      {
         if (customValidator.isApplicable(policyAction.getTemplateKey()))
         {
            customValidator.validate(policyAction);
         }
      }

      // EG actions leave here: they get no runtime action, no secure-string handling and no
      // listener onCreate call.
      if (isEGPolicyAction(policyAction))
      {
         createEGPolicyAction(policyAction, id);
         return;
      }
      // For custom-destination actions, any useIncomingHeaders child under a
      // mashupHeaderTransformation parameter is forced to true before storage.
      if (PolicyActionUtil.isCustomDestination(policyAction))
      {
         setUseIncomingHeaders(policyAction);
      }

      // The template's parameter definitions tell handleSecureStringsStorage which parameters are
      // SECURESTRING, and those values are handled as secure strings keyed by this action id.
      Map<String, PolicyActionParameterTemplate> parametersMap = this.templatesStore.getParametersMap(policyAction.getTemplateKey());

      if (policyAction.getParameters() != null) {
         PolicyUtils.handleSecureStringsStorage(policyAction.getParameters(), parametersMap, policyAction.getId());
      }

      // Builds the runtime action, saves the entity and sends the create notification (indexDoc
      // defaults to true); listeners are told only after this succeeds.
      createRuntimePolicyAction(policyAction);

      this.listeners.forEach(listener -> listener.onCreate(policyAction));
   }

   /**
    * Walks two levels: top-level parameters keyed mashupHeaderTransformation, then their children
    * keyed useIncomingHeaders, replacing each match's values with the single string "true".
    * Several matches are all overwritten.
    */
   private void setUseIncomingHeaders(PolicyAction policyAction) {
      for (PolicyActionParameter parameter : policyAction.getParameters())
         if ("mashupHeaderTransformation".equals(parameter.getTemplateKey()))
           for (PolicyActionParameter policyActionParameter : parameter.getParameters())
              if ("useIncomingHeaders".equals(policyActionParameter.getTemplateKey())) {
                 policyActionParameter.setValues(Arrays.asList(new String[] { "true" }));
              }
   }

   /**
    * The EG manager is called first; the store is then read to choose between an update
    * notification carrying the previous copy and a create notification, so re-creating an existing
    * id is broadcast as an update.
    */
   private void createEGPolicyAction(PolicyAction policyAction, String id)
      throws Exception
   {
      this.egPolicyManager.createEGPolicyAction(policyAction);
      PolicyAction oldPolicyAction = getPolicyActionStore().getEntity(id);
      boolean policyActionExists = oldPolicyAction != null;
      getPolicyActionStore().saveEntity(policyAction.getId(), policyAction);
      if (policyActionExists) this.policyActionNotificationSender.sendUpdateNotification(id, oldPolicyAction); else
         this.policyActionNotificationSender.sendCreateNotification(id);
   }

   /**
    * Convenience overload that persists and notifies, passing indexDoc true.
    */
   public IPolicy createRuntimePolicyAction(PolicyAction policyAction)
      throws Exception
   {
      return createRuntimePolicyAction(policyAction, true);
   }

   /**
    * With indexDoc false only the runtime action is built; nothing is saved or broadcast.
    */
   public IPolicy createRuntimePolicyAction(PolicyAction policyAction, boolean indexDoc)
      throws Exception
   {
      try
      {
         return createRuntimePolicyActionEx(policyAction, indexDoc);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         throw e;
      }
   }

   private IPolicy createRuntimePolicyActionEx(PolicyAction policyAction, boolean indexDoc)
      throws Exception
   {
      log("createRuntimePolicyAction(): " + (policyAction != null ? policyAction.getId() : "null"));

      // Alias placeholders are substituted on a wrapper before the runtime build, so the runtime
      // manager receives the replaced values.
      policyAction = getAliasReplacedPolicyAction(policyAction);

      IPolicy runtimPolicyAction = this.runtimePolicyManager.createRuntimePolicyAction(policyAction);

      // The store receives the inner PolicyAction rather than the wrapper returned by alias
      // replacement.
      if ((policyAction instanceof PolicyActionWrapper)) {
         policyAction = ((PolicyActionWrapper)policyAction).getPolicyAction();
      }

      // The entity is saved under getEntityId(), while the notification carries getId().
      if ((indexDoc) && (policyAction != null)) {
         getPolicyActionStore().saveEntity(policyAction.getEntityId(), policyAction);
         this.policyActionNotificationSender.sendCreateNotification(policyAction.getId());
      }

      return runtimPolicyAction;
   }

   /**
    * The parent policy id is copied from the stored action before the update, so an incoming
    * payload cannot change or drop the parent link that hot deployment and runtime association
    * rely on. With no stored action the update proceeds with a null previous copy.
    */
   public PolicyAction updatePolicyAction(PolicyAction policyAction) throws Exception
   {
      try
      {
         PolicyAction oldPolicyAction = getPolicyAction(policyAction.getId());
         if (oldPolicyAction != null) policyAction.setParentPolicyId(oldPolicyAction.getParentPolicyId());
         return updatePolicyActionEx(policyAction, oldPolicyAction);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         throw e;
      }
   }

   /**
    * Hot deployment runs only after a successful update, and only when both the hotDeploy flag and
    * the extended hot-deployment setting are on.
    */
   public PolicyAction updatePolicyAction(PolicyAction policyAction, boolean hotDeploy)
      throws Exception
   {
      PolicyAction updatedPolicyAction = updatePolicyAction(policyAction);
      if (hotDeploy && ExtendedSettingsUtils.isHotDeploymentEnabled())
      {
         doHotDeploymentPolicyAction(updatedPolicyAction);
      }

      return updatedPolicyAction;
   }

   /**
    * Redeploys the APIs indexed against the action's parent policy; nothing happens when that
    * policy has no associated APIs.
    */
   private void doHotDeploymentPolicyAction(PolicyAction policyAction)
   {
      List<GatewayAPI> associatedApisList = getAssociatedAPIsForPolicy(policyAction.getParentPolicyId());
      if (associatedApisList.isEmpty())
      {
         return;
      }
      hotDeployAssociatedAPIs(associatedApisList);
   }

   /**
    * The asset deployer bean is fetched once per call; inactive APIs in the list are skipped.
    */
   private static void hotDeployAssociatedAPIs(List<GatewayAPI> associatedApisList)
   {
      IAssetDeployer importer = 
         (IAssetDeployer)ConfigProvider.getInstance()
         .getBeanProvider().getBean("assetDeployer");

      for (GatewayAPI gatewayAPI : associatedApisList)
      {
         if (gatewayAPI.getIsActive())
         {
            importer.hotDeploy(gatewayAPI);
         }
      }
   }

   private PolicyAction updatePolicyActionEx(PolicyAction policyAction, PolicyAction oldPolicyAction) throws Exception
   {
      log("updatePolicyAction(): " + (policyAction != null ? policyAction.getId() : "null"));

      if (policyAction == null) throw new IllegalArgumentException("Policyaction cannot be null!");

      PolicyActionValidator validator = new PolicyActionValidator();
      // true selects update-mode validation; custom validators follow with the same applicability
      // rule as on create.
      validator.validate(policyAction, true);

      for (IPolicyActionValidator customValidator : this.policyActionValidators)
      {
         if (customValidator.isApplicable(policyAction.getTemplateKey()))
         {
            customValidator.validate(policyAction);
         }

      }

      // EG actions are updated through the EG manager and saved directly, without the runtime
      // update, listener onUpdate or alias association refresh of the normal path.
      if (isEGPolicyAction(policyAction))
      {
         this.egPolicyManager.updateEGPolicyAction(policyAction);
         getPolicyActionStore().saveEntity(policyAction.getEntityId(), policyAction);
         this.policyActionNotificationSender.sendUpdateNotification(policyAction.getId(), oldPolicyAction);

         return policyAction;
      }
      if (PolicyActionUtil.isCustomDestination(policyAction))
      {
         setUseIncomingHeaders(policyAction);
      }
      Map<String, PolicyActionParameterTemplate> parametersMap = this.templatesStore.getParametersMap(policyAction.getTemplateKey());

      if (policyAction.getParameters() != null) {
         PolicyUtils.handleSecureStringsStorage(policyAction.getParameters(), parametersMap, policyAction.getId());
      }

      // If the runtime update fails, the runtime action is rebuilt from the previous stored copy,
      // which also re-saves that copy and broadcasts an update, and then the original exception is
      // rethrown.
      try
      {
         return updateRuntimePolicyActionEx(policyAction, oldPolicyAction);
      }
      catch (Exception ex)
      {
         logger.errorString(() -> "Error while updating policy action - " + policyAction.getId() + ", message - " + ex.getMessage());

         updateRuntimePolicyActionEx(oldPolicyAction, oldPolicyAction);

         throw ex;
      }
   }

   /**
    * Answers false when the action's template has no parameter map; otherwise looks up the
    * parameter's declared type by its template key and checks for SECURESTRING.
    */
   public boolean isSecureStringParameter(PolicyAction policyAction, PolicyActionParameter policyActionParameter)
   {
      String templateKey = policyActionParameter.getTemplateKey();
      Map<String, PolicyActionParameterTemplate> parametersMap = this.templatesStore.getParametersMap(policyAction.getTemplateKey());

      if (parametersMap == null)
      {
         return false;
      }
      PolicyActionParametersType type = PolicyUtils.getPolicyActionParametersType(parametersMap, templateKey);

      return PolicyActionParametersType.SECURESTRING == type;
   }

   /**
    * Order: alias replacement, runtime update, unwrap, save, cluster notification carrying the old
    * copy, listener onUpdate with old and new copies, then alias associations refreshed.
    */
   private PolicyAction updateRuntimePolicyActionEx(PolicyAction policyAction, PolicyAction oldPolicyAction)
      throws Exception
   {
      log("updateRuntimePolicyActionEx()-> Update the Runtime policy Object");
      policyAction = getAliasReplacedPolicyAction(policyAction);
      this.runtimePolicyManager.updateRuntimePolicyAction(policyAction);

      if ((policyAction instanceof PolicyActionWrapper)) {
         policyAction = ((PolicyActionWrapper)policyAction).getPolicyAction();
      }
      getPolicyActionStore().saveEntity(policyAction.getEntityId(), policyAction);
      this.policyActionNotificationSender.sendUpdateNotification(policyAction.getId(), oldPolicyAction);
      // listeners is declared with IPolicyActionListeners; the raw cast lets the
      // GatewayEventListener onUpdate(new, old) signature be called on each entry.
      for (GatewayEventListener<PolicyAction> listener : (List<GatewayEventListener<PolicyAction>>)(List)this.listeners) {
         listener.onUpdate(policyAction, oldPolicyAction);
      }
      updateAliasAssociations(policyAction, false);
      return policyAction;
   }

   /**
    * Returns null when no action with this id is in the store.
    */
   public PolicyAction getPolicyAction(String id)
   {
      log("policyaction.getEntity(): " + id);

      return getPolicyActionStore().getEntity(id);
   }

   /**
    * Reverses secure-string storage so the returned action carries readable parameter values; with
    * deconvert set, actions whose template key is in the LMT list are further rewritten by
    * deConvertPolicyAction. A missing id returns null.
    */
   public PolicyAction getPolicyActionResp(String id, boolean deconvert)
      throws Exception
   {
      PolicyAction policyAction = getPolicyAction(id);
      if (policyAction != null) {
         Map<String, PolicyActionParameterTemplate> parametersMap = this.templatesStore.getParametersMap(policyAction.getTemplateKey());

         if (policyAction.getParameters() != null) {
            PolicyUtils.handleSecureStringsRetrieval(policyAction.getParameters(), parametersMap, policyAction.getId());
         }
      }

      if ((deconvert) && (policyAction != null) && (IS_LMT_PolicyAction.contains(policyAction.getTemplateKey())))
      {
         policyAction = deConvertPolicyAction(policyAction);
      }
      return policyAction;
   }
   public PolicyAction getPolicyActionResp(String id) throws Exception {
      return getPolicyActionResp(id, false);
   }
   /**
    * Finds destination parameters with more than one child where some child's first value is
    * "custom", ignoring case; if none, the original is returned. Otherwise, on a copy, the first
    * match is removed and one destination parameter with a single destinationType child is
    * appended per value of its second child. Example: destination with children [custom] and [d1,
    * d2] becomes two destination parameters holding destinationType d1 and destinationType d2.
    */
   private PolicyAction deConvertPolicyAction(PolicyAction policyActionOriginal)
      throws Exception
   {
      List policyActionParameterList = (List)policyActionOriginal.getParameters()
         .stream()
         .filter(entry -> (entry.getTemplateKey().equalsIgnoreCase("destination")) && (entry.getParameters().size() > 1) && (entry.getParameters().stream().anyMatch(parameter -> parameter.getValues().get(0).equalsIgnoreCase("custom")))).collect(Collectors.toList());

      if (policyActionParameterList.isEmpty())
      {
         return policyActionOriginal;
      }
      // A Jackson write-then-read round trip yields an independent copy, so the stored original is
      // not modified by the rewrite.
      ObjectMapper mapper = new ObjectMapper();
      PolicyAction policyAction = mapper.readValue(mapper.writeValueAsString(policyActionOriginal), new TypeReference<PolicyAction>()
         {
         });

      // Only the second child's values are taken as the custom destination names.
      List<String> customDestinations = ((PolicyActionParameter)policyActionParameterList.get(0)).getParameters().get(1).getValues();

      policyAction.getParameters().remove(policyActionParameterList.get(0));

      for (String entry : customDestinations)
      {
         PolicyActionParameter customDestinationPAP = new PolicyActionParameter();
         customDestinationPAP.setTemplateKey("destinationType");
         customDestinationPAP.setValues(Collections.singletonList(entry));

         PolicyActionParameter destinationPAP = new PolicyActionParameter();
         destinationPAP.setTemplateKey("destination");
         destinationPAP.setParameters(Collections.singletonList(customDestinationPAP));

         policyAction.getParameters().add(destinationPAP);
      }
      return policyAction;
   }

   /**
    * Fetches every stored action using the store's get-all query; the same query shape serves
    * getAllPolicies below.
    */
   public Collection<PolicyAction> getAllPolicyActions()
   {
      return getPolicyActionStore().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
   }

   public Collection<Policy> getAllPolicies()
   {
      return getPolicyStore().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
   }

   /**
    * Returns null for a null or empty id. Otherwise concatenates the global policies applicable to
    * this API with all EG policies; EG policies are not scope-matched against the API, and with
    * onlyActivePolicy only active ones are kept.
    */
   public List<Policy> getGlobalPoliciesForAPI(String apiId, boolean onlyActivePolicy)
   {
      if (CollectionUtils.eitherNullOrEmpty(apiId)) {
         return null;
      }

      List<Policy> policyList = GlobalPolicyUtils.getGlobalPoliciesForAPI(apiId, onlyActivePolicy);

      List<Policy> egPolicyList = new ArrayList<>(getAllEGPolicies());

      List<Policy> returnList = new ArrayList<>();
      if (CollectionUtils.neitherNullNorEmpty(policyList)) {
         returnList.addAll(policyList);
      }

      if (CollectionUtils.neitherNullNorEmpty(egPolicyList))
         for (Policy policy : egPolicyList) {
            boolean add = true;

            if (onlyActivePolicy) {
               add = policy.isActive();
            }

            if (add)
               returnList.add(policy);
         }
      return returnList;
   }

   /**
    * Searches policies whose policyScope field is null, keeps those that pass isEGPolicy, and
    * returns them sorted by EGPolicyUtils; an empty search result gives an empty list.
    */
   public List<Policy> getAllEGPolicies()
   {
      ArrayList egPolicies = new ArrayList();
      SearchContext searchContext = new SearchContext();
      searchContext.setTypes(new SearchFactory.TYPES[] { SearchFactory.TYPES.POLICY });

      SearchField field = new SearchField();
      field.setFieldKey(POLICY_SCOPE);
      field.setFieldValue(null);

      SearchField nameField = new SearchField();
      nameField.setFieldValue("names.value");
      nameField.setFieldValue(".*.*.*");

      searchContext.setInput(new SearchField[] { field });
      searchContext.setFrom(0);
      searchContext.setSize(-1);
      searchContext.setCondition("and");

      SearchManager manager = (SearchManager)BeanConfigUtil.getInstance().getBean("searchManager");

      Map<String, Object> search = manager.search(searchContext);
      // Search results are keyed by the lower-cased type name, here "policy".
      Collection<Object> policies = (Collection)search.get(SearchFactory.TYPES.POLICY.toString().toLowerCase());

      if (CollectionUtils.eitherNullOrEmpty(policies)) {
         return egPolicies;
      }
      for (Object policy : policies) {
         if (isEGPolicy((Policy)policy)) {
            egPolicies.add((Policy)policy);
         }
      }
      return EGPolicyUtils.getSortedPolicyList(egPolicies);
   }

   /**
    * Public delete also removes the runtime object and detaches it from the parent policy's
    * services.
    */
   public void deletePolicyAction(String id)
   {
      deletePolicyAction(id, true);
   }

   /**
    * Finds the LMT actions that use this custom destination and counts policies whose enforcements
    * reference any of them; true when the count is positive. With no such actions it answers false
    * without searching.
    */
   private boolean isAPIAssociated(String customDestinationName) {
      SearchField searchField1 = null;
      SearchContext searchContext = null;
      SearchManager mgr = (SearchManager)BeanConfigUtil.getInstance().getBean("searchManager");

      Set<String> lmtPolicyActionIds = PolicyUtils.getLMTPolicyActionIdsBasedOnCustomDestinationName(customDestinationName);

      if (CollectionUtils.eitherNullOrEmpty(lmtPolicyActionIds)) {
         return false;
      }
      searchContext = new SearchContext();
      searchContext.setTypes(new SearchFactory.TYPES[] { SearchFactory.TYPES.POLICY });
      searchContext.setCount(true);

      searchField1 = new SearchField();
      searchField1.setFieldKey("policyEnforcements.enforcements.enforcementObjectId");
      // The ids are joined with | into one field value, for example a1|a2, so one count query
      // matches any of them.
      searchField1.setFieldValue(String.join("|", lmtPolicyActionIds));
      searchContext.setInput(new SearchField[] { searchField1 });

      Map searchResult = mgr.search(searchContext);

      if ((searchResult != null) && (!searchResult.isEmpty())) {
         return ((Integer)searchResult.get("policy")).intValue() > 0;
      }

      return false;
   }

   private void deletePolicyAction(String id, boolean removeRuntimeObject)
   {
      log("deletePolicyAction()-> Delete the Policy action: " + id);

      PolicyAction policyAction = getPolicyActionStore().getEntity(id);

      if (policyAction == null) {
         return;
      }
      // Throws BadRequestException before anything is removed when the action is a custom
      // destination still referenced by a policy.
      validateCustomDestination(policyAction);

      boolean isEgPolicyAction = isEGPolicyAction(policyAction);

      // For non-EG actions with removeRuntimeObject set, the runtime action is detached from the
      // services of the parent policy's APIs and then deleted; updatePolicyEx passes false during
      // hot deployment.
      if ((removeRuntimeObject) && (!isEgPolicyAction))
      {
         log("deletePolicyAction()-> Delete the Runtime Object");

         IPolicy deletedRuntimePolicyAction = this.runtimePolicyManager.getRuntimePolicyAction(id);

         Policy policy = PolicyUtil.getParentPolicy(policyAction);

         if ((policy != null) && (deletedRuntimePolicyAction != null))
         {
            removeAssociationFromRuntimeService(deletedRuntimePolicyAction, policy);
         }
         this.runtimePolicyManager.deleteRuntimePolicyAction(id);
      }

      // EG filter removal failures are only logged, so the stored entity is still deleted below.
      if (isEgPolicyAction)
      {
         try
         {
            this.egPolicyManager.deleteEGFilter(policyAction);
         }
         catch (Exception e)
         {
            logger.errorStackTrace("0400.0001", e);
         }
      }
      // Children of a mashupComposition action are deleted recursively, but only those still
      // marked with the composite-child parent id; children that point at another parent remain.
      if ("mashupComposition".equals(policyAction.getTemplateKey()))
      {
         List<String> mashupCompositionPolicyActionIds = getMashupCompositionPolicyActionIds(policyAction);

         if (CollectionUtils.neitherNullNorEmpty(mashupCompositionPolicyActionIds)) {
            for (String policyActionId : mashupCompositionPolicyActionIds)
            {
               PolicyAction child = getPolicyAction(policyActionId);
               if (COMPOSITE_CHILD.equalsIgnoreCase(child.getParentPolicyId()))
               {
                  deletePolicyAction(policyActionId);
               }

            }

         }

      }

      // Store delete, the notification carrying the old copy, listener onDelete and alias cleanup
      // come last, after any runtime teardown.
      getPolicyActionStore().deleteEntity(id);
      this.policyActionNotificationSender.sendDeleteNotification(id, policyAction);
      this.listeners.forEach(listener -> listener.onDelete(policyAction));
      updateAliasAssociations(policyAction, true);
   }

   private void validateCustomDestination(PolicyAction policyAction) {
      if (!PolicyActionUtil.isCustomDestination(policyAction)) {
         return;
      }
      String customDestinationName = PolicyUtils.getCustomDestinationName(policyAction.getParameters());

      if ((StringUtils.isNotBlank(customDestinationName)) && (isAPIAssociated(customDestinationName))) {
         String msg = LOG_RES.getLocalizedMessage("0002.0124", new Object[] { customDestinationName });
         throw new BadRequestException(msg);
      }
   }

   /**
    * Returns the values of the first parameter whose value list is non-empty, treated as the child
    * action ids; an empty list when no parameter has values.
    */
   private List<String> getMashupCompositionPolicyActionIds(PolicyAction mashupCompositionPolicyAction) {
      List<PolicyActionParameter> parameters = mashupCompositionPolicyAction.getParameters();

      for (PolicyActionParameter parameter : parameters) {
         List<String> values = parameter.getValues();

         if ((values != null) && (!values.isEmpty()))
         {
            return values;
         }
      }
      return Collections.emptyList();
   }

   /**
    * Writes an audit event for the outcome: FAILED and rethrow on error, SUCCESS after the create
    * completes.
    */
   public void createPolicy(Policy policy, boolean createEGRule)
      throws Exception
   {
      try
      {
         this.policyNotificationSender.checkAliveClusterSynchronization();
         createPolicyEx(policy, createEGRule);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED,
            "Policy create operation has been failed");
         throw e;
      }
      CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "Policy has been created successfully");
   }

   /**
    * An empty id is replaced by a random UUID on the caller's object, and that id is used for
    * storage and the notification.
    */
   private void createPolicyEx(Policy policy, boolean createEGRule)
      throws Exception
   {
      String id = policy.getId();

      if ((id == null) || (id.isEmpty()))
      {
         id = UUID.randomUUID().toString();
         policy.setId(id);
      }

      log("createPolicy()-> Create the Policy: " + id);

      // EG policies skip runtime creation; createEGRuleAndNotify stores them (saveAndNotify true)
      // and the create notification is sent here.
      if (isEGPolicy(policy))
      {
         createEGRuleAndNotify(policy, createEGRule, true);
         this.policyNotificationSender.sendCreateNotification(id);
         return;
      }

      // Runtime creation and its checks run before saving, so a missing action or invalid scope
      // leaves no stored policy.
      createRuntimePolicy(policy);
      getPolicyStore().saveEntity(policy.getEntityId(), policy);
      this.policyNotificationSender.sendCreateNotification(id);
   }

   /**
    * With createEGRule the EG rule is built first. The EG lists are refreshed, the first ruleType
    * value selects the index list this policy id is added to, and the list is saved back.
    * saveAndNotify only controls storing the policy; the cluster replay passes false because the
    * entity is already stored.
    */
   private void createEGRuleAndNotify(Policy policy, boolean createEGRule, boolean saveAndNotify)
      throws Exception
   {
      if (createEGRule)
      {
         this.egPolicyManager.createEGRule(policy);
      }
      EGPolicyUtils.getEGPolicyLists();

      // Requires a ruleType parameter with at least one value; get(0) throws otherwise.
      String ruleType = PolicyUtils.getPolicyParameterValue(policy, "ruleType").get(0);

      if (saveAndNotify)
      {
         getPolicyStore().saveEntity(policy.getEntityId(), policy);
      }

      EGPolicyUtils.addIndex(ruleType, policy.getId());
      EGPolicyUtils.updateEGPolicyList();
   }

   /**
    * Defaults: instant refresh on, indexed, and initialActive false, so a global policy created
    * this way starts inactive.
    */
   public void createRuntimePolicy(Policy policy)
      throws Exception
   {
      createRuntimePolicy(policy, true, true, false);
   }

   public void createRuntimePolicy(Policy policy, boolean instantRefresh, boolean indexDoc, boolean initialActive)
      throws Exception
   {
      try
      {
         createRuntimePolicyEx(policy, instantRefresh, indexDoc, initialActive);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         throw e; }
   }

   /**
    * Rebuilds one runtime action from a fresh store read: unload, load, delete the runtime object,
    * create it again and refresh the parent policy's runtime. If the action's global parent
    * applies to an API in an active package, the current runtime action is returned untouched.
    * Returns null when the id is absent from the store.
    */
   public IPolicy reloadRuntimePolicyAction(String policyActionId)
      throws Exception
   {
      IPolicy runtimePolicyAction = null;
      logger.debugString(() -> "Reloading the runtime policy action definition for policy action id - " + policyActionId);

      logger.debugString(() -> "Unloading the policy action from cache");
      PolicyAction oldPolicyAction = getPolicyActionStore().getEntity(policyActionId);

      if (isPolicyUsedInOtherActivePackage(oldPolicyAction))
      {
         logger.infoString(() -> "Policy action id - " + policyActionId + " belongs global policy which is associated active packaged. Hence not reloading the IAM Policy");

         return this.runtimePolicyManager.getRuntimePolicyAction(policyActionId);
      }

      getPolicyActionStore().unload(policyActionId);
      logger.debugString(() -> "Unloaded successfully.");

      PolicyAction policyAction = getPolicyActionStore().load(policyActionId);

      if (policyAction != null)
      {
         logger.debugString(() -> "Fetching the policy action from data store - " + policyAction.getId());

         this.runtimePolicyManager.deleteRuntimePolicyAction(policyActionId);
         logger.debugString(() -> "Deleted the run time policy action for policy action id - " + policyActionId);

         // Loaded a second time after the runtime delete, and the entity is read back from the
         // store for the rebuild.
         getPolicyActionStore().load(policyActionId);
         logger.debugString(() -> "Loading the policy action in cache");

         runtimePolicyAction = this.runtimePolicyManager.createRuntimePolicyAction(getPolicyActionStore().getEntity(policyActionId));

         logger.debugString(() -> "Created the runtime policy action in cache for policy action id - " + policyActionId);
         // The parent policy's runtime is updated so it refers to the rebuilt action.
         this.runtimePolicyManager.updateRuntimePolicy(getPolicy(policyAction.getParentPolicyId()));

         logger.debugString(() -> "Updated runtime policy action association with parent policy - " + policyAction.getParentPolicyId());
      }
      else
      {
         logger.warnString(policyActionId + " not available in data store. Not able to reload the run time policy action for policy action id - " + policyActionId);
      }

      return runtimePolicyAction;
   }

   /**
    * True only for an action whose parent is a global policy applicable to some API that belongs
    * to an active package. Package lookups are kept per id in packageMap so a package shared by
    * several APIs is fetched once; the first active one ends the search with true.
    */
   private boolean isPolicyUsedInOtherActivePackage(PolicyAction policyAction)
   {
      if (policyAction == null) {
         return false;
      }
      Policy policy = getPolicy(policyAction.getParentPolicyId());

      if ((policy != null) && (policy.isGlobal()))
      {
         logger.debugString(() -> "Checking policy action belongs to global policy and api have any other active package");

         logger.debugString(() -> "Getting the list of applicable active APIs for global policy - " + policy.getId());

         List<GatewayAPI> apiForGlobalPolicy = GlobalPolicyUtils.getAPIForGlobalPolicy(policy.getId(), false, true);

         logger.debugString(() -> "Number of apis applicable for global policy - " + policy.getId() + " is - " + apiForGlobalPolicy.size());

         if (CollectionUtils.eitherNullOrEmpty(apiForGlobalPolicy)) {
            return false;
         }
         logger.debugString(() -> "Checking Any of the associate package is active for applicable APIs");

         IPackageManager packageManager = getPackageManager();
         IPackageRuntimeManager packageRuntimeManager = getPackageRuntimeManager();

         HashMap<String, com.zallador.apigateway.packages.Package> packageMap = new HashMap<>();
         for (GatewayAPI api : apiForGlobalPolicy)
         {
            logger.debugString(() -> "Getting packages for API -> " + api.getId() + " [ " + api.getApiName() + "[" + api.getApiVersion() + "]]");

            List<String> packages = packageRuntimeManager.getPackages(api.getId());

            if (CollectionUtils.eitherNullOrEmpty(packages))
            {
               logger.debugString(() -> "API -> " + api.getId() + " [ " + api.getApiName() + "[" + api.getApiVersion() + "]] is not associated to any package");
            }
            else
            {
               logger.traceString(() -> "API -> " + api.getId() + " [ " + api.getApiName() + "[" + api.getApiVersion() + "]] associated package size - " + packages.size());

               for (String packageId : packages)
               {
                  logger.traceString(() -> "Checking packageId - " + packageId + " is active");

                  // computeIfAbsent stores nothing when packageManager.get returns null, so an
                  // unknown package id is looked up again if another API lists it.
                  com.zallador.apigateway.packages.Package pkg = packageMap.computeIfAbsent(packageId, packageManager::get);

                  if ((pkg != null) && (pkg.getActive())) {
                     logger.debugString(() -> "Package - " + pkg.getName() + " is active.");
                     return true;
                  }

                  if (pkg != null) {
                     logger.traceString(() -> "Package - " + pkg.getName() + " is active.");
                  }
               }

            }

         }

         logger.debugString(() -> "Applicable APIs of global policy " + policy.getId() + " not associated to any active package");

         return false;
      }
      logger.debugString(() -> "Policy -> " + policyAction.getParentPolicyId() + " is not a global policy.");

      return false;
   }

   /**
    * Both package beans are fetched from the bean provider on each call.
    */
   private IPackageManager getPackageManager()
   {
      return (IPackageManager)ConfigProvider.getInstance().getBeanProvider().getBean("packageManager");
   }

   private IPackageRuntimeManager getPackageRuntimeManager()
   {
      return (IPackageRuntimeManager)ConfigProvider.getInstance().getBeanProvider().getBean("packageDeploymentManager");
   }

   private void createRuntimePolicyEx(Policy policy, boolean instantRefresh, boolean indexDoc, boolean initialActive)
      throws Exception
   {
      log("createRuntimePolicy(): " + (policy != null ? policy.getId() : "null"));

      if (policy == null) throw new IllegalArgumentException("Policy Cannot be null");
      // The runtime policy is created first; the scope and action checks below run afterwards.
      this.runtimePolicyManager.createRuntimePolicy(policy);
      // Global policies get their scope validated, are flagged global and take initialActive as
      // their active state.
      if (policy.getPolicyScope() == PolicyScope.GLOBAL)
      {
         getScopeEvaluator().validateScope(policy.getScope());
         policy.setGlobal(true);
         policy.setActive(initialActive);
      }

      List<String> policyActionIds = policy.getPolicyActions();
      log("createRuntimePolicy()-> Associating the APIs and the Policy actions of the Policy, ids: " + policyActionIds);

      // Every listed action must exist; a missing id throws with a localized message. For global
      // policies each action's template and parameters are checked against the scope, and the
      // action's parent id is then set in memory without saving the action here.
      for (String policyActionId : policyActionIds)
      {
         PolicyAction policyAction = getPolicyAction(policyActionId);
         if (policyAction == null) {
            String msg = LOG_RES.getLocalizedMessage("0002.0044", new Object[] { policyActionId });
            throw new Exception(msg);
         }
         if (policy.getPolicyScope() == PolicyScope.GLOBAL) {
            getScopeEvaluator().validateScopeAndPolicyAction(policy.getScope(), getPolicyActionTemplate(policyAction.getTemplateKey()), policyAction.getParameters());
         }

         policyAction.setParentPolicyId(policy.getId());
      }

      // effectivePolicy runs last, after all actions are linked to the policy.
      if (policy.getPolicyScope() == PolicyScope.GLOBAL)
         GlobalPolicyUtils.effectivePolicy(policy);
   }

   public Policy updatePolicy(Policy policy)
      throws Exception
   {
      return updatePolicy(policy, false);
   }

   /**
    * Writes an UPDATE audit event for the outcome and rethrows on failure.
    */
   public Policy updatePolicy(Policy policy, boolean isHotDeploy) throws Exception
   {
      Policy policyObj = null;
      try
      {
         this.policyNotificationSender.checkAliveClusterSynchronization();
         policyObj = updatePolicyEx(policy, isHotDeploy);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         // A null policy still produces a FAILED audit event, with an empty entity id.
         String entityId = "";
         if (policy != null) {
            entityId = policy.getEntityId();
         }
         CoreUtils.createAuditlogEvent(entityId, AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED,
            "Policy update operation has been failed");
         throw e;
      }
      CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
         "Policy has been updated successfully");

      return policyObj;
   }

   private Policy updatePolicyEx(Policy policy, boolean isHotDeploy)
      throws Exception
   {
      log("updatePolicy(): " + (policy != null ? policy.getId() : "null"));
      if (policy == null) throw new IllegalArgumentException("Policy cannot be null");
      String id = policy.getId();

      // EG policies: rule and index are updated, the returned policy is saved and an update
      // notification sent, skipping action linking, runtime and listener processing.
      if (isEGPolicy(policy)) {
         policy = updateEGPolicy(policy);
         getPolicyStore().saveEntity(policy.getEntityId(), policy);
         this.policyNotificationSender.sendUpdateNotification(id);
         return policy;
      }

      boolean isGlobalPolicy = policy.getPolicyScope() == PolicyScope.GLOBAL;

      if (isGlobalPolicy) {
         getScopeEvaluator().validateScope(policy.getScope());
      }
      // Collects child ids of mashupComposition actions so they are not treated as removed below,
      // even though they are not listed directly on the policy.
      List<String> compositePolicyActions = new ArrayList<>();

      for (String policyActionId : policy.getPolicyActions()) {
         PolicyAction policyAction = getPolicyAction(policyActionId);
         if (policyAction == null) {
            String msg = LOG_RES.getLocalizedMessage("0002.0044", new Object[] { policyActionId });
            throw new Exception(msg);
         }
         if ("mashupComposition".equalsIgnoreCase(policyAction.getTemplateKey()))
         {
            List<String> mashupCompositionPolicyActionIds = getMashupCompositionPolicyActionIds(policyAction);

            for (String composite : mashupCompositionPolicyActionIds) {
               PolicyAction child = getPolicyAction(composite);
               // Children are marked with the composite-child parent id in memory.
               child.setParentPolicyId("#CompositeChild");
            }
            compositePolicyActions.addAll(mashupCompositionPolicyActionIds);
         }
         if (isGlobalPolicy) {
            getScopeEvaluator().validateScopeAndPolicyAction(policy.getScope(), getPolicyActionTemplate(policyAction.getTemplateKey()), policyAction.getParameters());
         }
         policyAction.setParentPolicyId(policy.getId());
      }
      if (isGlobalPolicy) GlobalPolicyUtils.effectivePolicy(policy);
      // The stored copy is read as a backup before the new one is saved, so later failures can
      // restore it and the removed-action diff can be computed.
      Policy policyBackup = getPolicy(id);
      getPolicyStore().saveEntity(policy.getEntityId(), policy);
      // Global policies re-validate scope and propagate the change through GlobalPolicyUtils;
      // other policies run the API association creation handlers, and on failure the backup is
      // saved back before the exception is rethrown.
      if (isGlobalPolicy) {
         getScopeEvaluator().validateScope(policy.getScope());
         GlobalPolicyUtils.updateGlobalPolicy(policyBackup, policy);
      } else {
         try {
            executeCreationHandlersForPolicy(id);
         } catch (EnforcementValidationException ex) {
            getPolicyStore().saveEntity(policyBackup.getEntityId(), policyBackup);
            LOG_RES.logger().error("0001.9999", new Object[] { ex.getMessage() + "\n" + ex.getErrorList() });
            throw ex;
         } catch (Exception e) {
            getPolicyStore().saveEntity(policyBackup.getEntityId(), policyBackup);
            throw e;
         }
      }
      // Removed ids = backup's actions minus the new list, minus composite children. Example:
      // backup [a, b, c], new [a] where a is a composition with child c gives [b], which is
      // deleted while keeping runtime objects during hot deployment.
      List<String> policyActionIDsToBeRemoved = getPolicyActionIDsToBeRemoved(policy.getPolicyActions(), policyBackup);
      // Listeners hear about newly added actions before removed ones are deleted.
      updateActivePackage(policy, policyBackup);
      policyActionIDsToBeRemoved.removeAll(compositePolicyActions);
      policyActionIDsToBeRemoved.forEach(policyActionIDToBeRemoved -> deletePolicyAction(policyActionIDToBeRemoved, !isHotDeploy));

      // Without hot deployment the runtime policy, the affected APIs' runtime actions and the
      // listeners are refreshed; with hot deployment these steps are skipped.
      if (!isHotDeploy)
      {
         this.runtimePolicyManager.updateRuntimePolicy(policy);
         PolicyUtils.updateRunTimePolicyActionsForAPIs(isGlobalPolicy ? getAssociatedAPIsForGlobalPolicy(id) : getAssociatedAPIsForPolicy(id));
         runListeners(policy);
      }
      // The update notification is sent in both modes.
      this.policyNotificationSender.sendUpdateNotification(id);
      return policy;
   }

   /**
    * Added = new action ids minus the previous ones; each listener's updateActivePackages is
    * called per added action with null as the second argument, and a listener failure is logged
    * without stopping the rest. Does nothing when either policy or the new action list is null.
    */
   private void updateActivePackage(Policy policy, Policy policyBackup)
   {
      if ((policyBackup != null) && (policy != null) && (policy.getPolicyActions() != null))
      {
         List<String> policyActionsAdded = new ArrayList<>(policy.getPolicyActions());
         if (policyBackup.getPolicyActions() != null) {
            policyActionsAdded.removeAll(policyBackup.getPolicyActions());
         }
         if (CollectionUtils.neitherNullNorEmpty(policyActionsAdded))
            for (String policyActionId : policyActionsAdded) {
               PolicyAction pa = getPolicyAction(policyActionId);
               getListeners().forEach(listener -> {
                  try {
                     listener.updateActivePackages(pa, null);
                  } catch (Exception e) {
                     PolicyManager.logger.errorStackTrace("Error while running the updateActivePackages for listener ", e);
                  }
               });
            }
      }
   }

   /**
    * Reads the first ruleType and action values, updates the EG rule, moves the index entry for
    * the action change, saves the EG list, then passes the action values to
    * updatePolicyParamterValue for ruleType and returns its result.
    */
   private Policy updateEGPolicy(Policy policy)
      throws Exception
   {
      try {
         EGPolicyUtils.getEGPolicyLists();
         String Id = policy.getId();

         String ruleType = PolicyUtils.getPolicyParameterValue(policy, "ruleType").get(0);

         String action = PolicyUtils.getPolicyParameterValue(policy, "action").get(0);

         this.egPolicyManager.updateEGRule(policy);

         EGPolicyUtils.updateIndexForActionChange(ruleType, action, Id);
         EGPolicyUtils.updateEGPolicyList();

         List actionValue = PolicyUtils.getPolicyParameterValue(policy, "action");
         policy = PolicyUtils.updatePolicyParamterValue(policy, "ruleType", actionValue);

         return policy;
      }
      catch (Exception e)
      {
         throw e;
      }
   }

   /**
    * Runs the association handler's post-create step for every API indexed against this policy;
    * the first exception stops the loop.
    */
   private void executeCreationHandlersForPolicy(String policyID)
      throws Exception
   {
      APIPolicyActionAssociationHandler associationHandler = 
         (APIPolicyActionAssociationHandler)BeanConfigUtil.getInstance().getBean("apiPolicyActionsDependencyHandler");

      for (GatewayAPI api : getAssociatedAPIsForPolicy(policyID))
         associationHandler.handlePostCreate(api);
   }

   /**
    * Global policies are matched to APIs by scope rather than by index, so their APIs are computed
    * by GlobalPolicyUtils with the same flags used elsewhere in this class.
    */
   private List<GatewayAPI> getAssociatedAPIsForGlobalPolicy(String policyID)
   {
      return GlobalPolicyUtils.getAPIForGlobalPolicy(policyID, false, true);
   }

   /**
    * Resolves the policy's indexed API ids to APIs, dropping ids the API manager cannot resolve;
    * an empty list when the policy has no index. The result is an immutable Guava list.
    */
   public List<GatewayAPI> getAssociatedAPIsForPolicy(String policyID)
   {
      PolicyAPIIndex policyAPIIndex = PolicyUtils.getAPIPolicyAssociationStore().getPolicyAPIIndex(policyID);

      if (policyAPIIndex == null) {
         return Collections.emptyList();
      }
      List<String> apisIds = policyAPIIndex.getReferences();

      return FluentIterable.from(apisIds).transform(this.apiTranslator).filter(Predicates.notNull()).toList();
   }

   /**
    * Scans every stored policy and keeps those whose scope the API satisfies, so the cost grows
    * with the number of stored policies.
    */
   public List<Policy> getApplicablePolicies(GatewayAPI api)
   {
      List returnPolicies = new ArrayList();
      for (Policy policy : getAllPolicies())
      {
         if (this.scopeEvalutor.isAPISatisfyScope(policy.getScope(), api))
         {
            returnPolicies.add(policy);
         }
      }

      return returnPolicies;
   }

   public Policy getPolicy(String policyID)
   {
      log("getPolicy(): " + policyID); 
      return getPolicyStore().getEntity(policyID);
   }

   /**
    * Soft delete: active global policies are refused. The audit payload is a small JSON object
    * holding only the policy id.
    */
   public void deletePolicy(String id)
      throws Exception
   {
      JsonObject payload = new JsonObject();
      payload.addProperty("policyId", id);

      try {
         this.policyNotificationSender.checkAliveClusterSynchronization();
         log("deletePolicy()-> Removing the Policy: " + id);
         deletePolicyEx(id, false);

         CoreUtils.createAuditlogEvent(id, AuditlogObjectType.POLICY_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
            "Policy has been deleted successfully");
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         CoreUtils.createAuditlogEvent(id, AuditlogObjectType.POLICY_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
            "Policy delete operation has been failed");
         throw e;
      }
   }

   /**
    * Skips the cluster check and auditing; hardDelete lets active global policies be removed, as
    * deleteEntities does.
    */
   public void deletePolicy(String id, boolean hardDelete)
      throws Exception
   {
      log("deletePolicy()-> Removing the Policy: " + id);

      deletePolicyEx(id, hardDelete);
   }

   private void deletePolicyEx(String id, boolean hardDelete) throws Exception
   {
      Policy policy = getPolicy(id);

      // An absent policy is a no-op.
      if (policy == null) {
         return;
      }
      // Active global policies can only be removed with hardDelete; the message names the policy
      // by its names, or by its id when names are empty.
      if ((policy.getPolicyScope() == PolicyScope.GLOBAL) && (policy.isActive()) && (!hardDelete)) {
         String policyId = CollectionUtils.eitherNullOrEmpty(policy.getNames()) ? policy.getId() : policy.getNames().toString();

         String msg = LOG_RES.getLocalizedMessage("0002.0069", new Object[] { policyId });
         LOG_RES.logger().errorString(() -> msg);
         throw new BadRequestException(msg);
      }
      // Global system policies cannot be deleted even with hardDelete.
      if ((policy.getPolicyScope() == PolicyScope.GLOBAL) && (policy.isSystemPolicy()))
      {
         String msg = LOG_RES.getLocalizedMessage("0002.0081");
         LOG_RES.logger().errorString(() -> msg);
         throw new BadRequestException(msg);
      }

      boolean isEGPolicy = isEGPolicy(policy);

      // Each listed action still in the store is deleted through the public path, including
      // runtime teardown and notifications.
      List<String> policyActions = policy.getPolicyActions();
      if (policyActions != null) {
         policyActions.stream().forEach(action -> {
            if (getPolicyAction(action) != null)
               deletePolicyAction(action);
         });
      }
      // API index links are removed before the runtime policy or EG rule goes away.
      removeApiPolicyAssociation(id, policy);
      if (!isEGPolicy)
      {
         this.runtimePolicyManager.deleteRuntimePolicy(id);
      }
      else {
         this.egPolicyManager.deleteEGRule(policy);
         EGPolicyUtils.deleteIndex(id);
         EGPolicyUtils.updateEGPolicyList();
      }
      // Store, global-policy cache and notification come last; the notification tells peers
      // whether this was an EG rule so they run the matching cleanup.
      getPolicyStore().deleteEntity(id);
      GlobalPolicyUtils.removePolicyFromCache(id);
      log("deletePolicy()-> Deleted from store: " + id);
      sendDeleteNotification(id, isEGPolicy);
   }

   /**
    * For each API referencing the policy, removes the id from both the scope-specific list and the
    * all-policies list in that API's index, then drops the policy's own index entry.
    */
   private void removeApiPolicyAssociation(String id, Policy policy)
   {
      IAPIPolicyAssociationStore apiPolicyAssociationStore = PolicyUtils.getAPIPolicyAssociationStore();
      PolicyAPIIndex policyIndex = apiPolicyAssociationStore.getPolicyAPIIndex(id);

      if (policyIndex != null) {
         List apiListRef = policyIndex.getReferences();
         apiListRef.stream().forEach(apiId -> {
            APIPolicyIndex apiPolicyIndex = apiPolicyAssociationStore.getAPIPolicyIndex((String)apiId);

            if (apiPolicyIndex != null) {
               apiPolicyIndex.getPolicesForScope(policy.getPolicyScope()).remove(id);

               if (apiPolicyIndex.getAllPolicies().remove(id)) {
                  LOG_RES.logger().debugString(() -> LOG_RES.getLocalizedMessage("0001.8888", new Object[] { "Removed policy Ref - " + policy.getNames() + ", for api id - " + apiId }));
               }
            }
         });
         apiPolicyAssociationStore.removePolicyAPIIndex(id);
      }
   }

   private void sendDeleteNotification(String id, boolean isEGPolicy)
   {
      NotifyData notifyData = new NotifyData(NotifierType.POLICY_MANAGER, id);
      notifyData.setEGRulePolicy(isEGPolicy);

      this.policyNotificationSender.sendDeleteNotification(notifyData);
   }

   public PolicyActionTemplate getPolicyActionTemplate(String id)
   {
      return this.templatesStore.getPolicyActionTemplateWithKey(id);
   }

   public List<PolicyEnforcementStage> getStages()
   {
      return this.templatesStore.getEnforcementStages();
   }

   /**
    * False for a null action; otherwise true when the lower-cased template key is in the EG list.
    */
   public boolean isEGPolicyAction(PolicyAction policyAction)
   {
      if (policyAction == null)
      {
         return false;
      }
      String templateKey = policyAction.getTemplateKey();

      return EG_POLICY_ACTION_TEMPLATE_KEYS.contains(templateKey.toLowerCase());
   }

   /**
    * A policy counts as EG only when it has exactly one enforcement entry and that entry's stage
    * key is exactly threatProtection; two or more enforcements never count.
    */
   public boolean isEGPolicy(Policy policy)
   {
      if (policy == null) return false;

      List enforcementsList = policy.getPolicyEnforcements();

      if ((enforcementsList != null) && (enforcementsList.size() == 1)) {
         String stageKey = policy.getPolicyEnforcements().get(0).getStageKey();

         if ("threatProtection".equals(stageKey)) {
            return true;
         }
      }

      return false;
   }

   public void enablePolicyAction(PolicyAction policyAction)
      throws Exception
   {
      try
      {
         enablePolicyActionEx(policyAction);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         throw e;
      }
   }

   /**
    * Only globalipdos and ipdos actions, in any case, can be toggled. Any isDOSEnabled parameter
    * is removed and one with value "true" appended, then the full update path runs with its
    * validation and notifications.
    */
   private void enablePolicyActionEx(PolicyAction policyAction) throws Exception
   {
      log("enablePolicyAction(): " + policyAction.getId());

      if ((!"globalipdos".equalsIgnoreCase(policyAction.getTemplateKey())) && (!"ipdos".equalsIgnoreCase(policyAction.getTemplateKey())))
      {
         throw new BadRequestException("Enable action not supported for the specified policy action");
      }

      List parameters = PolicyUtils.removePolicyActionParameterFromTemplateKey("isDOSEnabled", policyAction.getParameters());

      List singletonList = Collections.singletonList("true");
      parameters.add(PolicyUtils.createPolicyActionParameterFromTemplateKey("isDOSEnabled", singletonList));

      policyAction.setParameters(parameters);

      updatePolicyAction(policyAction);
   }

   public void disablePolicyAction(PolicyAction policyAction)
      throws Exception
   {
      try
      {
         disablePolicyActionEx(policyAction);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         throw e;
      }
   }

   /**
    * Same as enable, but the isDOSEnabled parameter is set to "false".
    */
   private void disablePolicyActionEx(PolicyAction policyAction) throws Exception
   {
      log("disablePolicyAction(): " + policyAction.getId());

      if ((!"globalipdos".equalsIgnoreCase(policyAction.getTemplateKey())) && (!"ipdos".equalsIgnoreCase(policyAction.getTemplateKey())))
      {
         throw new BadRequestException("Disable action not supported for the specified policy action");
      }

      List parameters = PolicyUtils.removePolicyActionParameterFromTemplateKey("isDOSEnabled", policyAction.getParameters());

      List singletonList = Collections.singletonList("false");
      parameters.add(PolicyUtils.createPolicyActionParameterFromTemplateKey("isDOSEnabled", singletonList));

      policyAction.setParameters(parameters);

      updatePolicyAction(policyAction);
   }

   /**
    * Writes ENABLE audit events; the nested updatePolicy call writes its own UPDATE events as
    * well.
    */
   public void enablePolicy(Policy policy) throws Exception
   {
      try {
         enablePolicyEx(policy);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.ENABLE.name(), AuditlogEventStatus.FAILED,
            "Threat protection policy enabling operation has been failed");
         throw e;
      }
      CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.ENABLE.name(), AuditlogEventStatus.SUCCESS,
         "Threat protection policy has been enabled successfully");
   }

   /**
    * Only EG policies are accepted: isRuleEnabled is replaced with "true", the policy is marked
    * active and the regular update runs.
    */
   private void enablePolicyEx(Policy policy) throws Exception
   {
      logger.traceString("PolicyAction.enablePolicy(): " + policy.getId());

      if (isEGPolicy(policy))
      {
         List parameters = PolicyUtils.removePolicyActionParameterFromTemplateKey("isRuleEnabled", policy.getParameters());

         List singletonList = Collections.singletonList("true");
         parameters.add(PolicyUtils.createPolicyActionParameterFromTemplateKey("isRuleEnabled", singletonList));

         policy.setParameters(parameters);
         policy.setActive(true);

         updatePolicy(policy);
         return;
      }

      throw new BadRequestException("Enable action supported only for Threat protection policies");
   }

   public void disablePolicy(Policy policy) throws Exception
   {
      try {
         disablePolicyEx(policy);
      } catch (Exception e) {
         logger.errorStackTrace("0400.0001", e);
         CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.DISABLE.name(), AuditlogEventStatus.FAILED,
            "Threat protection policy disabling operation has been failed");
         throw e;
      }
      CoreUtils.createAuditlogEvent(policy.getEntityId(), AuditlogObjectType.POLICY_MANAGEMENT.name(), policy, AuditlogActionType.DISABLE.name(), AuditlogEventStatus.SUCCESS,
         "Threat protection policy has been disabled successfully");
   }

   /**
    * Same as enable, with isRuleEnabled set to "false" and the policy marked inactive.
    */
   private void disablePolicyEx(Policy policy) throws Exception
   {
      log("disablePolicy(): " + policy.getId());

      if (isEGPolicy(policy))
      {
         List parameters = PolicyUtils.removePolicyActionParameterFromTemplateKey("isRuleEnabled", policy.getParameters());

         List singletonList = Collections.singletonList("false");
         parameters.add(PolicyUtils.createPolicyActionParameterFromTemplateKey("isRuleEnabled", singletonList));

         policy.setParameters(parameters);
         policy.setActive(false);

         updatePolicy(policy);
         return;
      }

      throw new BadRequestException("Disable action supported only for Threat protection policies");
   }

   /**
    * Moves the EG rule up and broadcasts the move to peers.
    */
   public void moveupPolicy(Policy policy)
      throws Exception
   {
      moveEGPolicy(policy, this.egPolicyManager::moveUpEGRule, true, true);
   }

   /**
    * Order: EG rule moved through the passed method, lists refreshed, index swapped within the
    * ruleType list, list saved. Peers replay a move with sendNotification false, so they do not
    * broadcast again; the sender emits a move notification with direction, then a plain update.
    */
   private void moveEGPolicy(Policy policy, EGPolicyOrder egMovePolicy, boolean moveUp, boolean sendNotification) throws Exception
   {
      if (isEGPolicy(policy))
      {
         String moveUpOrDown = moveUp ? "moveup" : "movedown";
         egMovePolicy.movePolicy(policy);
         EGPolicyUtils.getEGPolicyLists();
         String id = policy.getId();

         String ruleType = PolicyUtils.getPolicyParameterValue(policy, "ruleType").get(0);

         EGPolicyUtils.swapIndexValue(ruleType, moveUpOrDown, id);
         EGPolicyUtils.updateEGPolicyList();

         if (sendNotification)
         {
            this.policyNotificationSender.sendEGPolicyMoveUpdateNotification(id, moveUp);
            this.policyNotificationSender.sendUpdateNotification(id);
         }

         return;
      }

      // Non-EG policies are rejected with a direction-specific message.
      String moveUpOrDown = moveUp ? "Move up" : "Move down";
      throw new BadRequestException(moveUpOrDown + " action supported only for Threat protection policies");
   }

   public void moveDownPolicy(Policy policy)
      throws Exception
   {
      moveEGPolicy(policy, this.egPolicyManager::moveDownEGRule, false, true);
   }

   public IRuntimePolicyManager getRuntimePolicyManager()
   {
      return this.runtimePolicyManager;
   }

   public void setRuntimePolicyManager(IRuntimePolicyManager policyRuntimeManager)
   {
      this.runtimePolicyManager = policyRuntimeManager;
   }

   public IPolicyTemplatesStore getTemplatesStore()
   {
      return this.templatesStore;
   }

   public void setTemplatesStore(IPolicyTemplatesStore templatesStore)
   {
      this.templatesStore = templatesStore;
   }

   public ScopeEvaluator getScopeEvaluator()
   {
      return this.scopeEvalutor;
   }

   public void setScopeEvalutor(ScopeEvaluator scopeEvalutor)
   {
      this.scopeEvalutor = scopeEvalutor;
   }

   public APIManager getApiManager()
   {
      return this.apiManager;
   }

   public void setApiManager(APIManager apiManager)
   {
      this.apiManager = apiManager;
   }

   /**
    * Rejects non-global policies and requests for the state the policy already has with
    * BadRequestException; every failure, including those from activateGlobalPolicy, writes a
    * FAILED audit event before rethrowing.
    */
   public Policy activatePolicy(String policyId, boolean activate)
      throws Exception
   {
      Policy policy = getPolicy(policyId);
      String activeStatus = null;
      String successMessage = null;
      String failureMessage = null;
      if (activate) {
         activeStatus = AuditlogActionType.ACTIVATE.name();
         successMessage = "Global Policy has been activated successfully";
         failureMessage = "Global Policy activation has been failed";
      } else {
         activeStatus = AuditlogActionType.DEACTIVATE.name();
         successMessage = "Global Policy has been deactivated successfully";
         failureMessage = "Global Policy deactivation has been failed";
      }
      JsonObject payload = new JsonObject();
      payload.addProperty("policyId", policyId);
      try {
         if ((policy.getPolicyScope() != PolicyScope.GLOBAL) || (policy.isActive() == activate)) {
            String policyName = CollectionUtils.eitherNullOrEmpty(policy.getNames()) ? policy.getId() : policy.getNames().toString();

            if (policy.getPolicyScope() != PolicyScope.GLOBAL) {
               String msg = LOG_RES.getLocalizedMessage("0002.0067", new Object[] { policyName });
               logger.errorString(() -> msg);
               throw new BadRequestException(msg);
            }
            String policyStatus = activate ? "activated" : "deactivated";
            String msg = LOG_RES.getLocalizedMessage("0002.0068", new Object[] { policyName, policyStatus });
            logger.errorString(() -> msg);
            throw new BadRequestException(msg);
         }
         activateGlobalPolicy(policy, activate);
      } catch (Exception e) {
         CoreUtils.createAuditlogEvent(policyId, AuditlogObjectType.POLICY_MANAGEMENT.name(), payload.toString(), activeStatus, AuditlogEventStatus.FAILED, failureMessage);
         throw e;
      }
      CoreUtils.createAuditlogEvent(policyId, AuditlogObjectType.POLICY_MANAGEMENT.name(), payload.toString(), activeStatus, AuditlogEventStatus.SUCCESS, successMessage);

      return policy;
   }

   public void activateGlobalPolicy(Policy policy, boolean activate)
      throws Exception
   {
      activateGlobalPolicy(policy, activate, true);
   }

   /**
    * The new state is saved first. If the transport check, the design-time action update or the
    * API transport check fails, the previous state is saved back before rethrowing; on success
    * savePolicy refreshes runtime and listeners and optionally notifies peers.
    */
   public void activateGlobalPolicy(Policy policy, boolean activate, boolean sendClusterNotification)
      throws Exception
   {
      policy.setActive(activate);

      getPolicyStore().saveEntity(policy.getEntityId(), policy);
      try
      {
         if (activate) {
            // Transports are checked only when activating.
            BaseGlobalPolicyUtils.containsValidTransport(policy);
         }
      }
      catch (Exception ex) {
         logger.error("0002.8887", ex);
         policy.setActive(!activate);
         getPolicyStore().saveEntity(policy.getEntityId(), policy);
         throw ex;
      }

      try
      {
         GlobalPolicyUtils.updateDesignTimePolicyActions(policy.getId(), true, true);
         GlobalPolicyUtils.checkTransports(GlobalPolicyUtils.getAPIForGlobalPolicy(policy.getId(), false, true));
      }
      catch (Exception e)
      {
         logger.error("0002.8887", e);
         policy.setActive(!activate);
         getPolicyStore().saveEntity(policy.getEntityId(), policy);
         try
         {
            // Best-effort re-sync of design-time actions for the restored state; its own failure
            // is logged and the original exception is still thrown.
            GlobalPolicyUtils.updateDesignTimePolicyActions(policy.getId(), true, true);
         }
         catch (Exception e1) {
            logger.error("0002.8887", e1);
         }
         throw e;
      }

      savePolicy(policy, sendClusterNotification);
   }

   /**
    * Listener order depends on direction: when deactivating, listeners disengage before API
    * runtime actions are refreshed; when activating, they engage after the refresh.
    */
   private void savePolicy(Policy policy, boolean sendClusterNotification) throws Exception
   {
      getPolicyStore().saveEntity(policy.getEntityId(), policy);
      if (!policy.isActive()) {
         runListeners(policy);
      }

      PolicyUtils.updateRunTimePolicyActionsForAPIs(getAssociatedAPIsForGlobalPolicy(policy.getId()));

      if (policy.isActive()) {
         runListeners(policy);
      }
      if (sendClusterNotification)
         this.policyNotificationSender.sendUpdateNotification(policy.getId());
   }

   /**
    * Listeners form the outer loop and policy actions the inner one, so L listeners and A actions
    * give L×A engage or disengage calls, each recomputing the API list. A null listener list means
    * nothing runs.
    */
   private void runListeners(Policy policy)
      throws Exception
   {
      if (getListeners() == null) {
         return;
      }
      for (IPolicyActionListeners listener : getListeners()) {
         if (logger.isDebugEnabled()) {
            // The policy name is built only when debug logging is enabled.
            String policyName = CollectionUtils.eitherNullOrEmpty(policy.getNames()) ? policy.getId() : policy.getNames().toString();

            logger.debugString(() -> LOG_RES.getLocalizedMessage("0002.8888", new Object[] { "Running Listener - " + listener.getClass() + ", for policy - " + policyName }));
         }

         for (String policyActionId : policy.getPolicyActions()) {
            PolicyAction policyAction = getPolicyAction(policyActionId);
            logger.debugString(() -> LOG_RES.getLocalizedMessage("0002.8888", new Object[] { "Running Listener - " + listener.getClass() + ", for policy action- " + policyAction.getTemplateKey() }));

            // Inactive global policies disengage their actions; everything else engages
            boolean isGlobal = policy.getPolicyScope() == PolicyScope.GLOBAL;
            if ((!isGlobal) || ((isGlobal) && (policy.isActive())))
            {
               List apiLists = isGlobal ? getAssociatedAPIsForGlobalPolicy(policy.getId()) : getAssociatedAPIsForPolicy(policy.getId());

               listener.engagePolicyActions(policyAction, apiLists);
            } else {
               listener.disEngagePolicyActions(policyAction, getAssociatedAPIsForGlobalPolicy(policy.getId()));
            }
         }
      }
   }

   /**
    * Returns an empty map for null or empty input; otherwise maps each template key to its values,
    * with object-type parameters turned into lists of nested maps by putParametersValue.
    */
   public Map<String, Object> getParametersAsMap(List<PolicyActionParameter> parameters, String actionTemplateKey)
   {
      Map map = null;
      if (CollectionUtils.eitherNullOrEmpty(parameters)) {
         return new HashMap();
      }
      map = new HashMap(parameters.size());

      for (PolicyActionParameter policyActionParameter : parameters) {
         putParametersValue(policyActionParameter, map, actionTemplateKey);
      }

      return map;
   }

   /**
    * Builds one new policy from the actions of every source policy, copying and creating each
    * action as an enforcement. For a GLOBAL clone, scope comes from the last source processed: a
    * copy of its scope if global, else the default scope. On any failure the created copies and
    * the policy are removed before rethrow; a null or empty list is rejected.
    */
   public Policy clonePolicy(List<Policy> toClone, PolicyScope clonedPolicyScope)
      throws Exception
   {
      if ((toClone != null) && (!toClone.isEmpty())) {
         Policy clonedPolicy = PolicyUtils.createPolicy(LOG_RES.getLocalizedMessage("0002.0071"), LOG_RES.getLocalizedMessage("0002.0072"));

         clonedPolicy.setPolicyScope(clonedPolicyScope);
         clonedPolicy.setSystemPolicy(false);
         try
         {
            for (Policy policy : toClone)
            {
               if (clonedPolicyScope == PolicyScope.GLOBAL) {
                  if (policy.getPolicyScope() == PolicyScope.GLOBAL) {
                     clonedPolicy.setScope(clonePolicyScope(policy.getScope()));
                  } else {
                     clonedPolicy.setScope(PolicyUtils.defaultScope());
                  }
               }
               clonePolicyActions(policy, clonedPolicy);
            }
            createPolicy(clonedPolicy, true);
         }
         catch (Exception ex) {
            cleanUpPartialCloning(clonedPolicy, ex);
            throw ex;
         }

         return clonedPolicy;
      }

      String msg = LOG_RES.getLocalizedMessage("0002.0070");
      logger.errorString(() -> msg);
      throw new BadRequestException(msg);
   }

   /**
    * Deletes every action referenced by the clone's enforcements, then the policy itself; delete
    * errors are logged at trace level and swallowed so the original exception reaches the caller.
    */
   private void cleanUpPartialCloning(Policy clonedPolicy, Exception ex)
   {
      if (CollectionUtils.neitherNullNorEmpty(clonedPolicy.getPolicyEnforcements())) {
         for (PolicyEnforcements policyEnforcement : clonedPolicy.getPolicyEnforcements()) {
            if (CollectionUtils.neitherNullNorEmpty(policyEnforcement.getEnforcements())) {
               cleanUpPartialEnforcementCreated(ex, policyEnforcement);
            }
         }
      }
      try
      {
         deletePolicy(clonedPolicy.getId());
      } catch (Exception policyDeleteException) {
         logger.traceString(() -> "Error while deleting policy - " + clonedPolicy.getId() + ", ex - " + ex.getMessage());
      }
   }

   private void cleanUpPartialEnforcementCreated(Exception ex, PolicyEnforcements policyEnforcement) {
      for (Enforcement enforcement : policyEnforcement.getEnforcements()) {
         if (enforcement != null)
         {
            String enforcementObjectId = enforcement.getEnforcementObjectId();

            logger.debugStackTrace(() -> "Clean up Enforcement - " + enforcementObjectId + " on stage - " + policyEnforcement.getStageKey() + ", due to exception - " + ex.getMessage() + " while cloning policy action action", ex);
            try
            {
               deletePolicyAction(enforcementObjectId);
            } catch (Exception policyActionDeleteException) {
               logger.traceString(() -> "Error while deleting policy enforcement - " + enforcementObjectId + ", ex - " + ex.getMessage());
            }
         }
      }
   }

   /**
    * Appends to any enforcements already on the clone, so several sources accumulate; each copied
    * action is placed in the stage the templates store gives for its template key.
    */
   private void clonePolicyActions(Policy toClone, Policy clonedPolicy)
      throws Exception
   {
      if (toClone != null) {
         List policyEnforcements = new ArrayList();
         if (clonedPolicy.getPolicyEnforcements() != null) {
            policyEnforcements.addAll(clonedPolicy.getPolicyEnforcements());
         }
         for (String policyActionId : toClone.getPolicyActions()) {
            PolicyAction policyAction = getPolicyActionStore().getEntity(policyActionId);
            policyEnforcements.add(PolicyUtils.createPolicyEnforcement(getTemplatesStore().getStage(policyAction.getTemplateKey()), clonePolicyAction(policyAction)));
         }

         clonedPolicy.setPolicyEnforcements(policyEnforcements);
      }
   }

   /**
    * JSON round trip, id cleared so createPolicyAction assigns a UUID, then the secret or mashup
    * children are copied under that new id; here the special handling runs after create, whereas
    * the id-map clone path runs it before.
    */
   private PolicyAction clonePolicyAction(PolicyAction policyAction)
      throws Exception
   {
      ObjectMapper mapper = new ObjectMapper();
      PolicyAction clonedPolicyAction = mapper.readValue(mapper.writeValueAsString(policyAction), new TypeReference<PolicyAction>()
         {
         });

      clonedPolicyAction.setId(null);
      createPolicyAction(clonedPolicyAction);
      handleSpecialPolicyActions(policyAction.getId(), clonedPolicyAction, clonedPolicyAction.getId(), policyAction.getTemplateKey());

      return clonedPolicyAction;
   }

   /**
    * A null scope is returned as null; otherwise a JSON round-trip copy is returned.
    */
   private Scope clonePolicyScope(Scope scope)
      throws JsonParseException, JsonMappingException, JsonProcessingException, IOException
   {
      if (scope == null) {
         return null;
      }
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readValue(mapper.writeValueAsString(scope), Scope.class);
   }

   /**
    * The type comes from the parameter unless a template key is given, in which case the
    * template's declared type name is used, or an empty string when the template lacks this
    * parameter. Object parameters without children map to an empty list; otherwise children are
    * flattened recursively into one nested map appended to any list already under the key. Other
    * types map the key to the raw values.
    */
   private void putParametersValue(PolicyActionParameter parameter, Map<String, Object> map, String actionTempalteKey)
   {
      String parameterType = parameter.getType();
      if ((actionTempalteKey != null) && (!"".equals(actionTempalteKey))) {
         Map parametersMap = this.templatesStore.getParametersMap(actionTempalteKey);

         parameterType = parametersMap.get(parameter.getTemplateKey()) != null ? ((PolicyActionParameterTemplate)parametersMap.get(parameter.getTemplateKey())).getType().name() : "";
      }

      // Template types are compared by enum name ignoring case, so a declared OBJECT matches
      // "object".
      if ("object".equalsIgnoreCase(parameterType))
      {
         List<PolicyActionParameter> childParameters = parameter.getParameters();
         if (CollectionUtils.eitherNullOrEmpty(childParameters)) {
            map.put(parameter.getTemplateKey(), new ArrayList());
            return;
         }List paramValues = (List)map.get(parameter.getTemplateKey());
         HashMap childParamMap = new HashMap(childParameters.size());
         for (PolicyActionParameter policyActionParameter : childParameters) {
            if (CollectionUtils.eitherNullOrEmpty(paramValues))
               paramValues = new ArrayList();
            putParametersValue(policyActionParameter, childParamMap, actionTempalteKey);
         }
         paramValues.add(childParamMap);
         map.put(parameter.getTemplateKey(), paramValues);

         return;
      }
      map.put(parameter.getTemplateKey(), parameter.getValues());
   }

   /**
    * Ids present in the backup but not in the new list; an empty list when the backup has no
    * actions.
    */
   private List<String> getPolicyActionIDsToBeRemoved(List<String> policyActionIDs, Policy backedUpPolicy)
   {
      List policyActionIdsToBeRemoved = new ArrayList();
      List policyActionIds = backedUpPolicy.getPolicyActions();

      if ((policyActionIds != null) && (!policyActionIds.isEmpty())) {
         policyActionIdsToBeRemoved = new ArrayList(policyActionIds);
         policyActionIdsToBeRemoved.removeAll(policyActionIDs);
      }
      return policyActionIdsToBeRemoved;
   }

   public List<IPolicyActionValidator> getPolicyActionValidators()
   {
      return this.policyActionValidators;
   }

   public void setPolicyActionValidators(List<IPolicyActionValidator> policyActionValidators)
   {
      this.policyActionValidators = policyActionValidators;
   }

   public List<IPolicyActionListeners> getListeners()
   {
      return this.listeners;
   }

   public void setListeners(List<IPolicyActionListeners> list)
   {
      this.listeners = list;
   }

   /**
    * Resolves the parent policy's indexed APIs, keeps the active ones with a runtime service, and
    * asks the runtime enforcer to detach this one action id from each; an EffectivePolicyException
    * is logged per service and the loop continues.
    */
   private void removeAssociationFromRuntimeService(IPolicy policyAction, Policy policy)
   {
      PolicyAPIIndex policyAPIIndex = PolicyUtils.getAPIPolicyAssociationStore().getPolicyAPIIndex(policy.getId());

      if (policyAPIIndex != null) {
         List<String> references = policyAPIIndex.getReferences();

         List<GatewayAPI> associatedAPIs = FluentIterable.from(references).transform(this.apiTranslator).filter(Predicates.notNull()).toList();

         if (associatedAPIs != null) {
            ImmutableList<IPolicyHolder> services = FluentIterable.from(associatedAPIs).transform(this.serviceTranslator).filter(Predicates.notNull()).toList();

            if (services != null)
               services.stream().forEach(policyHolder -> {
                  try {
                     getRuntimePolicyEnforcer().handleRunTimePolicyDisassociation(policyHolder, Collections.singletonList(policyAction.getId()));
                  }
                  catch (EffectivePolicyException e)
                  {
                     LOG_RES.logger().error("0001.8887", e);
                  }
               });
         }
      }
   }

   /**
    * Returns the input unchanged when no alias is present; otherwise returns the wrapper after
    * replacement, so callers unwrap it before storing.
    */
   private PolicyAction getAliasReplacedPolicyAction(PolicyAction policyAction)
   {
      PolicyActionWrapper wrapper = PolicyActionWrapper.getInstance(policyAction);
      if (wrapper.isAliasPresent()) {
         IAliasReplacementController arc = (IAliasReplacementController)BeanConfigUtil.getInstance().getBean("aliasReplacementController");

         arc.replace(wrapper);
         policyAction = wrapper;
      }
      return policyAction;
   }

   /**
    * Reuses an existing wrapper or wraps the action; changes are made only when the update manager
    * reports the action as associated, removing links on delete and updating them otherwise.
    */
   private void updateAliasAssociations(PolicyAction policyAction, boolean remove)
   {
      PolicyActionWrapper wrapper = null;
      if (!(policyAction instanceof PolicyActionWrapper))
         wrapper = new PolicyActionWrapper(policyAction);
      else {
         wrapper = (PolicyActionWrapper)policyAction;
      }
      PolicyActionAliasUpdateManager paum = (PolicyActionAliasUpdateManager)BeanConfigUtil.getInstance().getBean("policyActionAliasUpdateManager");

      if (paum.isAssociated(wrapper))
         if (remove)
            paum.removeAliasAssociations(wrapper);
         else
            paum.updateAliasAssociations(wrapper);
   }

   private IPolicyRuntimeEnforcer getRuntimePolicyEnforcer()
   {
      return (IPolicyRuntimeEnforcer)BeanConfigUtil.getInstance().getBean("runtimePolicyEnforcer");
   }

   /**
    * Callers build the message text eagerly; only the prefix concatenation is deferred until debug
    * logging runs the supplier.
    */
   private void log(final String txt) {
      logger.debugString(() -> "PolicyManager." + txt);
   }

   /**
    * Deep-copies a stored policy with Java serialization: each action is cloned under a new UUID
    * and created, the old-to-new id map rewrites the copy's enforcement object ids, and the copy's
    * id is cleared so createPolicy assigns one. For example an enforcement pointing at a1 ends up
    * pointing at a1's clone. An unknown id throws NotFoundException.
    */
   public Policy clonePolicy(String serviceLevelPolicy) throws Exception {
      Policy policy = getPolicy(serviceLevelPolicy);
      if (policy == null)
      {
         String msg = LOG_RES.getLocalizedMessage("0300.0010", new Object[] { serviceLevelPolicy });
         LOG_RES.logger().info("0300.0010", new Object[] { serviceLevelPolicy });
         throw new NotFoundException(msg);
      }
      Map policyActionMap = new HashMap();
      clonePolicyActions(policy.getPolicyActions(), policyActionMap);
      Policy clonedPolicy = SerializationUtils.clone(policy);
      clonedPolicy.setId(null);
      clonedPolicy.setSystemPolicy(false);
      updateEnforcementsObjectIds(policyActionMap, clonedPolicy.getPolicyEnforcements());

      createPolicy(clonedPolicy, true);
      return clonedPolicy;
   }

   private void updateEnforcementsObjectIds(Map<String, String> policyActionMap, List<PolicyEnforcements> policyEnforcements) {
      for (PolicyEnforcements policyEnforcement : policyEnforcements) {
         List<Enforcement> enforcements = policyEnforcement.getEnforcements();
         for (Enforcement enforcement : enforcements) {
            // An enforcement whose object id is not in the map gets null, since Map.get returns
            // null for a missing key.
            String newEnforcementObjectId = policyActionMap.get(enforcement.getEnforcementObjectId());
            enforcement.setEnforcementObjectId(newEnforcementObjectId);
         }
      }
   }

   /**
    * Each clone gets a fresh UUID, its special handling runs before createPolicyAction, and the
    * map records original id to clone id.
    */
   private void clonePolicyActions(List<String> policyActions, Map<String, String> policyActionMap)
      throws Exception
   {
      for (String policyActionId : policyActions) {
         PolicyAction policyAction = getPolicyAction(policyActionId);
         PolicyAction clonedPolicyAction = SerializationUtils.clone(policyAction);
         String id = UUID.randomUUID().toString();
         clonedPolicyAction.setId(id);
         handleSpecialPolicyActions(policyActionId, clonedPolicyAction, id, policyAction.getTemplateKey());
         createPolicyAction(clonedPolicyAction);
         policyActionMap.put(policyActionId, clonedPolicyAction.getId());
      }
   }

   /**
    * outboundTransportAuthentication: the secret stored under old id + "password" is copied to new
    * id + "password", e.g. from a1password to b7password. mashupComposition: its child actions are
    * cloned and the copy's child list replaced with the new ids.
    */
   private void handleSpecialPolicyActions(String oldPolicyActionId, PolicyAction clonedPolicyAction, String newPolicyActionId, String templateKey)
      throws Exception
   {	 
      if ("outboundTransportAuthentication".equals(templateKey)) {
         String secureValue = passmanStoreReader.readSecret(oldPolicyActionId + "password");
         passmanStoreWriter.storeSecret(secureValue, newPolicyActionId + "password");
      }

      if ("mashupComposition".equals(templateKey))
         cloneMashupCompositionPolicyAction(clonedPolicyAction);
   }

   /**
    * Hard-deletes each id in order; the first failure stops the rest.
    */
   public void deleteEntities(List<String> ids)
      throws Exception
   {
      for (String id : ids)
         deletePolicy(id, true);
   }

   /**
    * Queries the policy-action repository directly for records whose templateKey equals
    * customDestination, instead of going through the entity store.
    */
   public List getCustomDestinations()
   {
      SearchManager mgr = (SearchManager)BeanConfigUtil.getInstance().getBean("searchManager");

      SearchFactory.TYPES[] types = { SearchFactory.TYPES.POLICY_ACTION };

      IGatewayRepository gatewayRepository = mgr.getSearchFactory().getGatewayRepository(types[0]);

      GatewayQuery.RootQuery query = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder)new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery()).withValue("customDestination").withKey("templateKey")).build()).build();

      return gatewayRepository.findRecords(query);
   }

   /**
    * Removes only the stored entity and notifies peers; none of the runtime, listener, alias or
    * usage steps of deletePolicyAction run here.
    */
   public void deleteCustomDestination(String customDestinationID)
   {
      logger.debugString(() -> "Deleting custom destination with id: " + customDestinationID);
      getPolicyActionStore().deleteEntity(customDestinationID);
      this.policyActionNotificationSender.sendDeleteNotification(customDestinationID);
      logger.debugString(() -> "Successfully deleted custom destination with id: " + customDestinationID);
   }

   /**
    * Replaces the policyActionList values with ids of freshly cloned child actions, in the same
    * order; cloning goes through clonePolicyAction, so a nested composition's children are cloned
    * too.
    */
   private void cloneMashupCompositionPolicyAction(PolicyAction clonedCompositionPolicyAction) throws Exception {
      PolicyActionParameter compositePolicyActions = ConvertorHelper.getPolicyParameterByID("policyActionList", clonedCompositionPolicyAction.getParameters());
      List<String> policyActions = compositePolicyActions.getValues();
      List<String> clonedPolicyActions = new ArrayList<>();
      for (String policyActionId : policyActions) {
         PolicyAction policyAction = getPolicyAction(policyActionId);
         PolicyAction clonedPolicyAction = clonePolicyAction(policyAction);
         clonedPolicyActions.add(clonedPolicyAction.getId());
      }
      compositePolicyActions.setValues(clonedPolicyActions);
   }

   /**
    * Broadcasts action changes to peers and, on receipt, reproduces them locally from the store
    * without re-broadcasting; runtime and EG failures on the receiving node are logged, not
    * thrown.
    */
   private class PolicyActionNotificationSender extends AbstractNotificationSender
   {
      PolicyActionNotificationSender()
      {
         super(NotifierType.POLICY_ACTION_MANAGER);
      }

      /**
       * Carrying the old copy lets peers clear alias links and call listeners with it after the
       * stored entity is gone.
       */
      public void sendDeleteNotification(String id, PolicyAction oldPolicyAction) {
         NotifyData notifyData = new NotifyData(getType(), id);
         notifyData.setOldPolicyAction(oldPolicyAction);

         super.sendDeleteNotification(notifyData);
      }

      public void sendUpdateNotification(String id, PolicyAction oldPolicyAction)
      {
         NotifyData notifyData = new NotifyData(getType(), id);
         notifyData.setOldPolicyAction(oldPolicyAction);

         super.sendUpdateNotification(notifyData);
      }

      /**
       * Loads the entity into this node's cache first; an absent entity only logs a warning. EG
       * actions get their EG action built; others get alias replacement, a runtime action and
       * alias associations.
       */
      public void notifyCreate(NotifyData notifyData)
      {
         String id = notifyData.getId();
         PolicyManager.logger.traceString(String.format("PolicyManager[%s].%s(): %s", new Object[] { "policyAction", "notifyCreate", id }));

         PolicyManager.this.getPolicyActionStore().load(id);
         PolicyAction policyAction = PolicyManager.this.getPolicyActionStore().getEntity(id);

         if (policyAction == null)
         {
            PolicyManager.logger.warn("0002.0093", new Object[] { id });
            return;
         }

         if (PolicyManager.this.isEGPolicyAction(policyAction))
         {
            try
            {
               PolicyManager.this.egPolicyManager.createEGPolicyAction(policyAction);
            }
            catch (Exception e)
            {
               PolicyManager.logger.warnString("Error when creating EG policy action -" + policyAction.getId() + ", template -" + policyAction.getTemplateKey() + ". Message - " + e.getMessage());
            }

            return;
         }

         policyAction = PolicyManager.this.getAliasReplacedPolicyAction(policyAction);
         createRuntimePolicyActionInCache(policyAction);
         PolicyManager.this.updateAliasAssociations(policyAction, false);
      }

      /**
       * Prefers the sender's old copy, falling back to the local cache. Order: old alias links
       * removed, cache entry and runtime action dropped, entity reloaded, then either the EG
       * update or a runtime rebuild followed by listener onUpdate and new alias links.
       */
      public void notifyUpdate(NotifyData notifyData)
      {
         String id = notifyData.getId();
         PolicyManager.logger.traceString(String.format("PolicyManager[%s].%s(): %s", new Object[] { "policyAction", "notifyUpdate", id }));

         PolicyAction oldPolicyAction = notifyData.getOldPolicyAction();
         if (oldPolicyAction == null) {
            oldPolicyAction = PolicyManager.this.getPolicyAction(id);
         }
         Policy parentPolicy = null;

         // Without a parent id on the old copy, neither the parent lookup nor the alias cleanup
         // happens.
         if ((oldPolicyAction != null) && (oldPolicyAction.getParentPolicyId() != null)) {
            parentPolicy = PolicyUtil.getParentPolicy(oldPolicyAction);

            PolicyManager.this.updateAliasAssociations(oldPolicyAction, true);
         }

         PolicyManager.this.getPolicyActionStore().unload(id);
         PolicyManager.this.runtimePolicyManager.deleteRuntimePolicyAction(id);

         PolicyManager.this.getPolicyActionStore().load(id);
         PolicyAction policyAction = PolicyManager.this.getPolicyActionStore().getEntity(id);

         if (policyAction == null)
         {
            PolicyManager.logger.warn("0002.0094", new Object[] { id });
            return;
         }

         if (PolicyManager.this.isEGPolicyAction(policyAction))
         {
            try
            {
               PolicyManager.this.egPolicyManager.updateEGPolicyAction(policyAction);
            }
            catch (Exception e)
            {
               PolicyManager.logger.warnString("Error when updating EG policyAction - " + policyAction.getId() + ", template - " + policyAction.getTemplateKey() + " on this node." + "Message - " + e.getMessage());
            }

            return;
         }

         // The reloaded entity takes the parent id of the old copy's parent policy, keeping the
         // link used for runtime association.
         if (parentPolicy != null) {
            policyAction.setParentPolicyId(parentPolicy.getId());
         }
         policyAction = PolicyManager.this.getAliasReplacedPolicyAction(policyAction);
         createRuntimePolicyActionInCache(policyAction);

         // Listener failures are logged, so alias associations are still refreshed below.
         try
         {
            for (IPolicyActionListeners listener : PolicyManager.this.getListeners())
            {
               listener.onUpdate(policyAction, oldPolicyAction);
            }
         }
         catch (Exception e)
         {
            PolicyManager.logger.errorString(() -> "Exception while running listener for policy action on notify update. Policy action id - " + id + ", Exception - " + e.getMessage());

            PolicyManager.logger.debugStackTrace(() -> "Exception while running listener for policy action on notify update. Policy action id - " + id, e);
         }

         PolicyManager.this.updateAliasAssociations(policyAction, false);
      }

      /**
       * Old copy comes from the notification or the cache; with it, alias links and any EG filter
       * are removed and mashup children unloaded from the cache. Then the action is unloaded,
       * listeners get onDelete (with null when no old copy was found) and the runtime action is
       * deleted.
       */
      public void notifyDelete(NotifyData notifyData)
      {
         String id = notifyData.getId();
         PolicyManager.logger.traceString(String.format("PolicyManager[%s].%s(): %s", new Object[] { "policyAction", "notifyDelete", id }));
         PolicyAction oldPolicyAction = notifyData.getOldPolicyAction();
         if (oldPolicyAction == null) {
            oldPolicyAction = PolicyManager.this.getPolicyAction(id);
         }
         if (oldPolicyAction != null)
         {
            PolicyManager.this.updateAliasAssociations(oldPolicyAction, true);
            if (PolicyManager.this.isEGPolicyAction(oldPolicyAction))
            {
               try
               {
                  PolicyManager.this.egPolicyManager.deleteEGFilter(oldPolicyAction);
               }
               catch (Exception e)
               {
                  PolicyManager.logger.warnString("Error when deleting EG policy action - " + id + ", template - " + oldPolicyAction.getTemplateKey() + " on this node. Message - " + e.getMessage());
               }
            }

            if ("mashupComposition".equals(oldPolicyAction.getTemplateKey())) {
               List<String> policyActionIds = PolicyManager.this.getMashupCompositionPolicyActionIds(oldPolicyAction);
               if (CollectionUtils.neitherNullNorEmpty(policyActionIds)) {
                  policyActionIds.forEach(paid -> PolicyManager.this.getPolicyActionStore().unload(paid));
               }

            }

         }

         PolicyManager.this.getPolicyActionStore().unload(id);

         PolicyManager.logger.debugString(() -> "Calling on delete for all listeners from policy action cluster update notification");
         for (IPolicyActionListeners listener : PolicyManager.this.getListeners())
         {
            listener.onDelete(oldPolicyAction);
         }
         PolicyManager.this.runtimePolicyManager.deleteRuntimePolicyAction(id);
      }

      /**
       * Ignores null input and logs runtime creation errors, so notification handling continues.
       */
      private void createRuntimePolicyActionInCache(PolicyAction policyAction)
      {
         try
         {
            if (policyAction != null)
               PolicyManager.this.runtimePolicyManager.createRuntimePolicyAction(policyAction);
         }
         catch (Exception e)
         {
            PolicyManager.logger.errorStackTrace("createRuntimePolicyActionInCache", e);
         }
      }
   }

   /**
    * Broadcasts policy changes and replays them on peers from the reloaded store entity; EG
    * failures during replay are logged and end that replay.
    */
   private class PolicyNotificationSender extends AbstractNotificationSender
   {
      PolicyNotificationSender()
      {
         super(NotifierType.POLICY_MANAGER);
      }

      /**
       * Variant carrying the previous policy so peers can pass it to updateGlobalPolicy and
       * updateActivePackage.
       */
      public void sendUpdateNotification(String id, Policy oldPolicy)
      {
         NotifyData notifyData = new NotifyData(getType(), id);
         notifyData.setOldPolicy(oldPolicy);
         sendUpdateNotification(notifyData);
      }

      /**
       * Reloads the policy; EG ones rebuild the rule and index without re-saving, and an EG
       * failure stops here. Then the cached actions are linked to the policy and the runtime
       * policy is created, for EG policies as well.
       */
      public void notifyCreate(NotifyData notifyData)
      {
         String id = notifyData.getId();

         PolicyManager.logger.traceString(String.format("PolicyManager[%s].%s(): %s", new Object[] { "policy", "notifyCreate", id }));

         PolicyManager.this.getPolicyStore().load(id);

         Policy policy = PolicyManager.this.getPolicyStore().getEntity(id);

         if (policy == null)
         {
            PolicyManager.logger.warn("0002.0090", new Object[] { id });
            return;
         }

         if (PolicyManager.this.isEGPolicy(policy)) {
            try {
               PolicyManager.this.createEGRuleAndNotify(policy, true, false);
            }
            catch (Exception e) {
               PolicyManager.logger.warnString("Error while creating Policy - " + id + " on this node during notification" + " - " + e.getMessage());

               return;
            }
         }

         List<String> policyActions = policy.getPolicyActions();

         // Parent ids are set on the cached actions only; nothing is saved on this node.
         for (String policyActionID : policyActions) {
            PolicyAction policyAction = PolicyManager.this.getPolicyAction(policyActionID);
            if (policyAction != null)
            {
               PolicyManager.logger.traceString("Parent policy set during Policy create");
               policyAction.setParentPolicyId(policy.getId());
            }
         }

         PolicyManager.this.runtimePolicyManager.createRuntimePolicy(policy);
      }

      public void notifyUpdate(NotifyData notifyData)
      {
         String id = notifyData.getId();

         PolicyManager.logger.traceString(String.format("PolicyManager[%s].%s(): %s", new Object[] { "policy", "notifyUpdate", id }));

         Policy oldPolicy = notifyData.getOldPolicy();
         if (oldPolicy == null) {
            oldPolicy = PolicyManager.this.getPolicyStore().getEntity(id);
         }
         // The fallback old copy must be read before this unload, since the cache is then rebuilt
         // from the store.
         PolicyManager.this.getPolicyStore().unload(id);

         GlobalPolicyUtils.removePolicyFromCache(id);
         PolicyManager.this.runtimePolicyManager.deleteRuntimePolicy(id);

         PolicyManager.this.getPolicyStore().load(id);

         Policy policy = PolicyManager.this.getPolicyStore().getEntity(id);

         if (policy == null)
         {
            PolicyManager.logger.warn("0002.0091", new Object[] { id });
            return;
         }

         if (PolicyManager.this.isEGPolicy(policy)) {
            try {
               // A non-null flag marks a replayed move, true for up and false for down, run with
               // sendNotification false.
               Boolean egMovePolicy = notifyData.isEGMovePolicy();

               if (egMovePolicy != null)
               {
                  if (egMovePolicy.booleanValue()) {
                     PolicyManager.this.moveEGPolicy(policy, PolicyManager.this.egPolicyManager::moveUpEGRule, true, false);
                  }
                  else
                  {
                     PolicyManager.this.moveEGPolicy(policy, PolicyManager.this.egPolicyManager::moveDownEGRule, false, false);
                  }

               }
               else
                  PolicyManager.this.updateEGPolicy(policy);
            }
            catch (Exception e) {
               PolicyManager.logger.warnString("Error when updating EG policy - " + id + ", exception - " + e.getMessage());
            }

            return;
         }

         List<String> policyActions = policy.getPolicyActions();

         for (String policyActionID : policyActions) {
            PolicyAction policyAction = PolicyManager.this.getPolicyAction(policyActionID);
            if (policyAction != null)
            {
               PolicyManager.logger.traceString("Parent policy set during Policy create");
               policyAction.setParentPolicyId(policy.getId());
            }
         }
         // Any failure in these steps is logged, so the runtime policy is still recreated below.
         // The listener order matches savePolicy.
         try
         {
            PolicyManager.this.updateActivePackage(policy, oldPolicy);

            boolean doRunListeners = true;

            // Inactive global policies run listeners before the API runtime refresh and are
            // flagged so listeners do not run a second time.
            if (policy.getPolicyScope() == PolicyScope.GLOBAL) {
               GlobalPolicyUtils.updateGlobalPolicy(oldPolicy, policy);
               if (!policy.isActive()) {
                  PolicyManager.this.runListeners(policy);
                  doRunListeners = false;
               }

               PolicyUtils.updateRunTimePolicyActionsForAPIs(PolicyManager.this.getAssociatedAPIsForGlobalPolicy(id));
            }
            else {
               PolicyManager.this.executeCreationHandlersForPolicy(id);
            }
            if (doRunListeners)
              PolicyManager.this.runListeners(policy);
         }
         catch (Exception e)
         {
            PolicyManager.logger.errorStackTrace("Error while applying policy update - " + id + " on this node during notification", e);
         }

         PolicyManager.this.runtimePolicyManager.createRuntimePolicy(policy);
      }

      /**
       * Uses the sender's EG flag rather than inspecting the local copy, which may be missing.
       * Non-EG: API associations removed when the policy is cached, then the runtime policy
       * deleted; EG: rule deleted and index entry dropped. Both end by unloading the cache and the
       * global-policy cache entry.
       */
      public void notifyDelete(NotifyData notifyData)
      {
         String id = notifyData.getId();

         boolean isEGRulePolicy = notifyData.isEGRule();

         PolicyManager.logger.traceString(String.format("PolicyManager[%s].%s(): %s", new Object[] { "policy", "notifyDelete", id }));

         Policy policy = PolicyManager.this.getPolicy(id);

         if (!isEGRulePolicy)
         {
            if (policy != null)
            {
               PolicyManager.this.removeApiPolicyAssociation(id, policy);
            }
            PolicyManager.this.runtimePolicyManager.deleteRuntimePolicy(id);
         }
         else
         {
            if (policy != null)
            {
               try
               {
                  PolicyManager.this.egPolicyManager.deleteEGRule(policy);
               } catch (Exception e) {
                  PolicyManager.logger.warnString("Error while deleting EG rule for policy - " + id + " on this node - " + e.getMessage());
               }

            }

            EGPolicyUtils.deleteIndex(id);
            EGPolicyUtils.updateEGPolicyList();
         }

         PolicyManager.this.getPolicyStore().unload(id);

         GlobalPolicyUtils.removePolicyFromCache(id);
      }
   }

   /**
    * Lets moveEGPolicy take moveUpEGRule or moveDownEGRule as a method reference, including when
    * peers replay a move.
    */
   @FunctionalInterface
   private static abstract interface EGPolicyOrder
   {
      public abstract void movePolicy(Policy policy)
         throws Exception;
   }
}
