/*
 * Attaches and detaches a policy action's runtime policy to and from the policy trees of gateway
 * APIs, acting only on actions whose runtime form delegates to a RampartDelegator. Engage and
 * update go through handleRampartForAPIs, which calls associate for every stage of the action on
 * each active API and turns the first reported callback status into an EffectivePolicyException.
 * Disengage and delete go through dismantleRampartForAPIs, which calls removeAssociation in the
 * same way. For delete and update, the API list is built from the parent policy's index in the
 * association store, and each referenced ID is resolved through the API manager. Collaborators are
 * looked up from BeanConfigUtil by bean name on each call rather than held in fields.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.policy.RampartDelegator;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceManager;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Engages and disengages Rampart policy actions for the APIs they are associated with.
 *
 */
public class RampartPolicyActionListener implements IPolicyActionListeners {

   /**
    * Static initialisation order matters here: LOG_RES must be assigned before logger below, which
    * reads it.
    */
   protected static final PGLoggingResources LOG_RES =
      new PGLoggingResources(RampartPolicyActionListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

   protected final static PGLogger           logger = RampartPolicyActionListener.LOG_RES.logger();


   /**
    * Actions not backed by a Rampart delegate are ignored.
    */
   public void disEngagePolicyActions(PolicyAction obj, List<GatewayAPI> apis) throws Exception {
      // The helper does its own Rampart check, so for other actions this call does nothing, and
      // inactive APIs in the list are skipped.
      dismantleRampartForAPIs(obj, apis);

   }

   /**
    * Fails with EffectivePolicyException on the first association that reports a status.
    */
   public void engagePolicyActions(PolicyAction obj, List<GatewayAPI> apiList) throws Exception {
      // An EffectivePolicyException from the helper reaches the caller unchanged, and APIs handled
      // before the failure keep their associations.
      handleRampartForAPIs(obj, apiList);


   }

   /**
    * Creation does nothing; associations are made only through engage and update.
    */
   @Override
   public void onCreate(PolicyAction obj) {

   }

   @Override
   public void onDelete(PolicyAction obj) {
      // The check resolves the runtime action by ID, so an action with no Rampart delegate, or a
      // null action, makes delete a no-op.
      if (isRampartPolicyAction(obj)) {
         logger.trace("0002.8888", new Object[] {"Running Rampart Delete for policy action - " + obj.getTemplateKey()
                                   + ", id - " + obj.getId()});
         Policy parentPolicy = PolicyUtil.getParentPolicy(obj);
         // Without a parent policy there are no associations to remove.
         if (parentPolicy == null) {
            return;
         }
         IAPIPolicyAssociationStore store =
            (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
         // The index is keyed by the parent policy's ID, not the action's; a null index means no
         // APIs reference the policy, so nothing is removed.
         PolicyAPIIndex policyAPIIndex = store.getPolicyAPIIndex(parentPolicy.getId());
         if (policyAPIIndex != null) {
            List<String> apiIDs = policyAPIIndex.getReferences();
            IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            List<GatewayAPI> apiList = new ArrayList<GatewayAPI>();
            // IDs from the policy index are resolved into APIs before the shared disengage path
            // runs.
            for (String apiID : apiIDs) {
               apiList.add(apiManager.getApi(apiID));
            }
            dismantleRampartForAPIs(obj, apiList);
         }
      }
   }


   /**
    * Loading does nothing.
    */
   @Override
   public void onLoad(PolicyAction obj) {


   }


   /**
    * Only Rampart actions are processed; the new action is re-associated with every API of its
    * parent policy.
    */
   @Override
   public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {
      // Only EffectivePolicyException is caught; it is wrapped in a RuntimeException because this
      // method declares no checked exceptions.
      try {
         if (!isRampartPolicyAction(newObj)) {
            return;
         }
         logger.trace("0002.8888", new Object[] {"Running Rampart update for policy action - " + newObj.getTemplateKey()
                                   + ", id - " + newObj.getId()});
         Policy parentPolicy = PolicyUtil.getParentPolicy(newObj);
         if (parentPolicy != null) {
            IAPIPolicyAssociationStore store =
               (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
            PolicyAPIIndex policyAPIIndex = store.getPolicyAPIIndex(parentPolicy.getId());
            if (policyAPIIndex != null) {
               List<String> apiIDs = policyAPIIndex.getReferences();
               IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
               List<GatewayAPI> apiList = new ArrayList<GatewayAPI>();
               for (String apiID : apiIDs) {
                  apiList.add(apiManager.getApi(apiID));
               }
               // The first failing association aborts the update, leaving APIs handled earlier in
               // this list already associated.
               handleRampartForAPIs(newObj, apiList);
            }
         }
      } catch (EffectivePolicyException e) {
         throw new RuntimeException(e);
      }
   }


   /**
    * Inactive APIs are skipped; for active ones, the association is removed for every stage the
    * action maps to.
    */
   private void dismantleRampartForAPIs(PolicyAction policyAction, List<GatewayAPI> apis) {
      if (isRampartPolicyAction(policyAction)) {
         logger.trace("0002.8888", new Object[] {"Running Rampart disengage for  apis - " + apis + "policy action - "
                                   + policyAction.getTemplateKey() + ", id - " + policyAction.getId()});
         // The runtime action is fetched once and reused for every API and stage in the loop.
         IPolicy runtimePolicyAction = getRuntimePolicyManager().getRuntimePolicyAction(policyAction.getId());
         IAPIPolicyAssociationStore store =
            (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
         for (GatewayAPI api : apis) {
            // Inactive APIs are left untouched, so their associations stay in place.
            if (api.getIsActive()) {
               List<IPolicyHolder> treeForPolicyAction =
                  store.getTreeForPolicyAction(policyAction.getId(), api.getId());
               // One removeAssociation call is made per stage key; for example, an action mapped
               // to two stages on three active APIs gives six calls.
               for (String stage : AbstractServiceManager.getStageKeyFromPolicyAction(policyAction)) {
                  runtimePolicyAction.removeAssociation(stage, treeForPolicyAction);
               }
            }
         }
      }

   }

   private IRuntimePolicyManager getRuntimePolicyManager() {
      return (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
   }


   /**
    * Processing stops at the first failure, so associations already made for earlier APIs or
    * stages remain in place.
    */
   private void handleRampartForAPIs(PolicyAction policyAction, List<GatewayAPI> apis)
                                                                                      throws EffectivePolicyException {
      if (isRampartPolicyAction(policyAction)) {
         logger.trace("0002.8888", new Object[] {"Running Rampart engage for  apis - " + apis + "policy action - "
                                   + policyAction.getTemplateKey() + ", id - " + policyAction.getId()});
         IAPIPolicyAssociationStore store =
            (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
         // The runtime action is resolved again here even though isRampartPolicyAction already
         // looked it up by the same ID.
         IPolicy runtimePolicyAction = getRuntimePolicyManager().getRuntimePolicyAction(policyAction.getId());
         for (GatewayAPI api : apis) {
            if (api.getIsActive()) {
               List<IPolicyHolder> treeForPolicyAction =
                  store.getTreeForPolicyAction(policyAction.getId(), api.getId());
               // Stages are associated in the order returned by getStageKeyFromPolicyAction, so a
               // failure on a later stage leaves earlier stages of the same API associated.
               for (String stage : AbstractServiceManager.getStageKeyFromPolicyAction(policyAction)) {
                  List<IAssociationCallback> callbacks =
                     runtimePolicyAction.associate(stage, treeForPolicyAction);
                  // A null or empty callback list counts as success, and the loop moves on to the
                  // next stage.
                  if (callbacks != null && !callbacks.isEmpty()) {
                     // Only the first callback's status is checked; a non-null status means the
                     // association failed.
                     IAssociationCallback callback = callbacks.get(0);
                     if (callback.getStatus() != null) {
                        // The exception is built from the callback's status, which ends the loops
                        // for all remaining stages and APIs.
                        throw new EffectivePolicyException(callback.getStatus());
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * True only when the runtime action is a RuntimePolicyAction delegating to RampartDelegator; a
    * null action gives false.
    */
   private boolean isRampartPolicyAction(PolicyAction policyAction) {
      boolean isRampartPA = false;
      if (policyAction != null) {
         // instanceof is false for a null result, so an action with no runtime counterpart is not
         // treated as Rampart.
         IPolicy runtimePolicyAction = getRuntimePolicyManager().getRuntimePolicyAction(policyAction.getId());
         if (runtimePolicyAction instanceof RuntimePolicyAction) {
            isRampartPA =
               ((RuntimePolicyAction) runtimePolicyAction).getDelegate() instanceof RampartDelegator;
         }
      }
      return isRampartPA;
   }



}
