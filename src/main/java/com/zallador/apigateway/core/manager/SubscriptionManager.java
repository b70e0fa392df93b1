/*
 * Manages package-and-plan subscriptions for applications, keeping three things in step: the
 * application entity, the persisted Subscriptions records (one per package and plan, each listing
 * application ids), and the runtime activation held by the package runtime manager. Subscribing
 * creates an application flagged as a subscription, and without a configured approver profile it
 * registers the application against the package's APIs, activates it and adds its id to the
 * record. Switching and unsubscribing reverse this: the id leaves the old record, which is deleted
 * once empty, and the runtime is deactivated. Activations and deactivations done here are
 * broadcast to other nodes, and notifyUpdate replays those messages locally without broadcasting
 * again.
 */
package com.zallador.apigateway.core.manager;

import static com.zallador.apigateway.api.model.application.ApplicationProvider.APIGateway;
import static com.zallador.apigateway.api.model.application.ApplicationProvider.APIPORTAL;
import static com.zallador.pg.utils.CollectionUtils.eitherNullOrEmpty;
import static com.zallador.pg.utils.CollectionUtils.neitherNullNorEmpty;
import static java.lang.Boolean.TRUE;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.persistence.handlers.SubscriptionPersistenceHandler;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.SubscriptionRequest;
import com.zallador.apigateway.packages.SubscriptionSwitchRequest;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;

/**
 * Extends ApplicationManager, so application lookup, persistence, approval requests and cluster
 * notification come from the parent; packageManager and subscriptionPersistenceHandler must be
 * injected through the setters before any other method runs.
 */
public class SubscriptionManager extends ApplicationManager {

    /**
     * These keys name both cluster notification properties and approval request context entries; a
     * sender and notifyUpdate must use the same key for a value to arrive.
     */
    public static final String PLAN_ID = "planId";
    public static final String PACKAGE_ID = "packageId";

    /**
     * Property keys for the Boolean flags that notifyUpdate reads to tell an activation or
     * deactivation message apart from an ordinary application update.
     */
    private static final String ACTIVATE = "activate";
    private static final String DEACTIVATE = "deactivate";
    public static final String DOES_NOT_EXIST = " does not exist";
    public static final String IN_KEY = "0006.8889";

    public static final String PREVIOUS_PACKAGE_NAME = "previousPackageName";
    public static final String PREVIOUS_PLAN_NAME = "previousPlanName";
    public static final String PLAN_NAME = "planName";
    public static final String PACKAGE_NAME = "packageName";

    public static final String PREVIOUS_PACKAGE_ID = "previousPackageId";
    public static final String PREVIOUS_PLAN_ID = "previousPlanId";

    public static final String APPLICATION_ID = "applicationID";

    /**
     * Carry the plan and package being left in a deactivation message, kept apart from PLAN_ID and
     * PACKAGE_ID so one message could hold both the old and the new pair.
     */
    public static final String OLD_PLAN_ID = "oldPlanId";
    public static final String OLD_PACKAGE_ID = "oldPackageId";

    /**
     * Injected through setPackageManager; some methods read the field directly and others call
     * getPackageManager, and both reach the same object.
     */
    private PackageManager packageManager = null;
    private SubscriptionPersistenceHandler subscriptionPersistenceHandler = null;

    public SubscriptionManager() {
        // Registers with the parent as the subscription notifier while keeping the applications
        // entity type, so persistence and lookups still work on Application objects.
        super(NotifierType.SUBSCRIPTION_MANAGER, GatewayEntityType.APPLICATIONS);
    }

    /**
     * Delegates straight to the persistence handler; no validation or not-found handling is done
     * here.
     */
    public Collection<Subscriptions> getSubscriptionsByPackageId(String packageId) {
        return subscriptionPersistenceHandler.getSubscriptionsByPackageId(packageId);
    }

    public Subscriptions getSubscriptions(String subscriptionsId) {
        return subscriptionPersistenceHandler.getSubscriptions(subscriptionsId);
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        // Information from another node that a subscription was activated or deactivated
        boolean isActivate = isActivate(notifyData);
        boolean isDeactivate = isDeActivate(notifyData);

        if (!isActivate && !isDeactivate) {
            super.notifyUpdate(notifyData);
            return;
        }

        log("Calling subscription notify update. Activate - " + isActivate
                + ", deactivate - " + isDeactivate);

        String applicationId = notifyData.getId();
        Application application = getApplication(applicationId);

        // The application may be absent on this node, in which case the message is only logged and
        // ignored.
        if (application == null) {
            log("Subscription notify update. Subscription not found for ID - " + applicationId);
            return;
        }

        // Only an explicit FALSE stops processing; an application whose subscription flag is null
        // still goes ahead.
        if (Boolean.FALSE.equals(application.getSubscription())) {
            log("Subscription notify update. Application is not subscription hence stop processing "
                    + "for application id - " + applicationId + ", application name - "
                    + application.getName());
            return;
        }

        if (isDeactivate) {
            String oldPlanId = (String) notifyData.getProperty(OLD_PLAN_ID);
            String oldPackageId = (String) notifyData.getProperty(OLD_PACKAGE_ID);

            log("Subscription notify update. Received Old Package Id - "
                    + oldPackageId + ", Old plan id - " + oldPlanId);

            // false keeps this node from sending a deactivation notification of its own for a
            // change that came from another node.
            deactivateSubscription(oldPackageId, oldPlanId, applicationId, false);
        }

        // A message built by sendDeactivateNotification holds only the old ids, so after the
        // deactivation above control returns at one of the two checks below without activating
        // anything.
        String planId = (String) notifyData.getProperty(PLAN_ID);
        String packageId = (String) notifyData.getProperty(PACKAGE_ID);

        log("Subscription notify update. Received Package Id - " + packageId
                + ", plan id - " + planId);

        if (CollectionUtils.eitherNullOrEmpty(packageId)) {
            logger.error(IN_KEY, new Object[]{"Subscription is not processed as package is not available."});
            return;
        }
        if (CollectionUtils.eitherNullOrEmpty(planId)) {
            logger.error(IN_KEY, new Object[]{"Subscription is not processed as plan is not available"});
            return;
        }

        // Passing false again keeps the received activation local, so it is not broadcast back
        // out.
        activateSubscription(packageManager.get(packageId),
                getPlanManager().get(planId), application, false);
    }

    /**
     * A missing property counts as false; a value that is present must be a Boolean, or the cast
     * throws ClassCastException.
     */
    private static boolean isActivate(NotifyData notifyData) {
        Object value = notifyData.getProperty(ACTIVATE);
        return value == null ? false : (Boolean) value;
    }

    private static boolean isDeActivate(NotifyData notifyData) {
        Object value = notifyData.getProperty(DEACTIVATE);
        return value == null ? false : (Boolean) value;
    }

    /**
     * Builds the activation message that notifyUpdate reads on other nodes: the application id as
     * the entity id, the new plan and package ids, and the activate flag.
     */
    private void sendUpdateNotificationInformListeners(String appId, String packageId, String planId) {

        log("Sending update notification for subscription activate. Subscription Id - " + appId
                + ", package - " + packageId + ", plan Id - " + planId);

        NotifyData notifyData = new NotifyData(getType(), appId);
        notifyData.setProperty(PLAN_ID, planId); // planId change
        notifyData.setProperty(PACKAGE_ID, packageId); // packageId change
        notifyData.setProperty(ACTIVATE, true); // Activate change
        this.sendUpdateNotification(notifyData);
    }

    /**
     * Counterpart of the activation message; it sets the deactivate flag and the old ids but not
     * PLAN_ID or PACKAGE_ID.
     */
    private void sendDeactivateNotification(String oldPackageId, String oldPlanId,
            String applicationId) {

        log("Sending deactivate notification for subscription. Subscription Id - " + applicationId
                + "oldPackage Id - " + oldPackageId + ", oldPlanId - " + oldPlanId);

        NotifyData notifyData = new NotifyData(getType(), applicationId);
        notifyData.setProperty(DEACTIVATE, true); // deactivate change
        notifyData.setProperty(OLD_PLAN_ID, oldPlanId); // old planId change
        notifyData.setProperty(OLD_PACKAGE_ID, oldPackageId); // old packageId change
        this.sendUpdateNotification(notifyData);
    }

    /**
     * Removes the whole Subscriptions record by its id; it does not touch the runtime or the
     * applications listed in it.
     */
    public void delete(String subscriptionsId) {
        subscriptionPersistenceHandler.delete(subscriptionsId);
    }

    /**
     * Validation runs before anything is created, so a missing field, unknown package or plan,
     * inactive package, or plan not offered by the package fails with BadRequestException. The
     * application provider is always APIGateway on this path.
     */
    public Application createSubscription(SubscriptionRequest subscriptionRequest)
            throws Exception {
        logger.debugString(() -> "Creating subscription.");

        validateCreateSubscriptionRequest(subscriptionRequest);
        logger.debugString(() -> "Creating subscription validation done");

        Map<String, String> requestContext = createRequestContext(subscriptionRequest);
        logger.debugString(() -> "Creating subscription request context done");

        Application application = subscribe(subscriptionRequest.getPackageId(),
                subscriptionRequest.getPlanId(), subscriptionRequest.getApplicationName(),
                subscriptionRequest.getApplicationDescription(),
                subscriptionRequest.getRequesterId(), subscriptionRequest.getRedirectURIs(),
                requestContext, APIGateway);
        logger.debugString(() -> "Create subscription done");
        return application;
    }

    /**
     * Optional requester fields are added only when non-empty, and putAll may then overwrite them
     * with same-named entries from the other details. The comment is written again after putAll so
     * it wins over such an entry, and approvalEventType is written last so it is always
     * subscribePackage.
     */
    private Map<String, String> createRequestContext(SubscriptionRequest subscriptionRequest) {
        Map<String, String> requestContext = new HashMap<>();
        if (CollectionUtils.neitherNullNorEmpty(subscriptionRequest.getRequesterName())) {
            requestContext.put("requesterName", subscriptionRequest.getRequesterName());
        }
        if (CollectionUtils.neitherNullNorEmpty(subscriptionRequest.getRequesterComment())) {
            requestContext.put("requesterComment", subscriptionRequest.getRequesterComment());
        }
        if (CollectionUtils.neitherNullNorEmpty(subscriptionRequest.getRequesterFirstName())) {
            requestContext.put("requesterFirstName", subscriptionRequest.getRequesterFirstName());
        }
        if (CollectionUtils.neitherNullNorEmpty(subscriptionRequest.getRequesterLastName())) {
            requestContext.put("requesterLastName", subscriptionRequest.getRequesterLastName());
        }
        if (CollectionUtils.neitherNullNorEmpty(subscriptionRequest.getRequesterEmail())) {
            requestContext.put("requesterEmail", subscriptionRequest.getRequesterEmail());
        }
        if (subscriptionRequest.getOtherRequesterDetails() != null
                && !subscriptionRequest.getOtherRequesterDetails().isEmpty()) {
            requestContext.putAll(subscriptionRequest.getOtherRequesterDetails());
        }
        if (CollectionUtils.neitherNullNorEmpty(subscriptionRequest.getRequesterComment())) {
            requestContext.put("requesterComment", subscriptionRequest.getRequesterComment());
        }
        requestContext.put("approvalEventType", "subscribePackage");
        return requestContext;
    }

    /**
     * The null check throws before the getters are reached, because validate throws as soon as its
     * condition is true; the checks run in this order, so the first failing one sets the error
     * message.
     */
    private void validateCreateSubscriptionRequest(SubscriptionRequest subscriptionRequest) {
        validate(subscriptionRequest == null, "Subscription request is not available");
        validate(eitherNullOrEmpty(subscriptionRequest.getPackageId()),
                "Package id is needed to create subscription");
        validate(eitherNullOrEmpty(subscriptionRequest.getPlanId()),
                "Plan id is needed to create subscription");
        validate(eitherNullOrEmpty(subscriptionRequest.getApplicationName()),
                "Application name is needed to create subscription");
        validate(eitherNullOrEmpty(subscriptionRequest.getRequesterId()),
                "User id of the requester is missing");
        validatePackageAndPlanExists(subscriptionRequest.getPackageId(),
                subscriptionRequest.getPlanId());
    }

    /**
     * Stores a Subscriptions record given from outside, activating each listed application first.
     * Runtime updates happen one application at a time, so an unknown id stops the loop after
     * earlier applications were already activated and before the record is saved.
     */
    public void importSubscription(Subscriptions subscriptions) throws BadRequestException {
        if (subscriptions == null) {
            throw new IllegalArgumentException("Subscriptions is not valid");
        }
        if (eitherNullOrEmpty(subscriptions.getPackageId())
                || eitherNullOrEmpty(subscriptions.getPlanId())
                || eitherNullOrEmpty(subscriptions.getAppIds())) {
            throw new IllegalArgumentException(
                    "Subscription cannot exists with out package/plan/application id");
        }

        for (String appId : subscriptions.getAppIds()) {
            Application application = getApplication(appId);
            if (application == null) {
                throw new IllegalArgumentException(appId + " does not exists");
            }
            updateRuntime(subscriptions.getPackageId(), subscriptions.getPlanId(), application);
        }

        // A missing id gets a newly generated one; a record without a creation date is treated as
        // new, so its modified date is cleared.
        if (eitherNullOrEmpty(subscriptions.getId())) {
            subscriptions.setId(PGUuidStringGenerator.generate());
        }
        if (subscriptions.getCreationDate() == null) {
            subscriptions.setCreationDate(System.currentTimeMillis());
            subscriptions.setModifiedDate(null);
        }

        subscriptionPersistenceHandler.save(subscriptions);
    }

    /**
     * Each id is deleted as a Subscriptions record id, not an application id.
     */
    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        for (String id : ids) {
            delete(id);
        }
    }

    /**
     * Convenience form that always allows an approval request when an approver profile is
     * configured.
     */
    public Application switchSubscription(String applicationId,
            SubscriptionSwitchRequest switchRequest) throws Exception {
        return switchSubscription(applicationId, switchRequest, true);
    }

    /**
     * Moves an application from its current package and plan to a new pair. With an approver
     * profile configured and createApproval true, it only records an approval request and changes
     * nothing else; otherwise it applies the switch at once.
     */
    public Application switchSubscription(String applicationId, SubscriptionSwitchRequest request,
            boolean createApproval) throws Exception {

        if (request == null) {
            throw new BadRequestException("Invalid request");
        }

        String newPackageId = request.getNewPackageId();
        String newPlanId = request.getNewPlanId();
        String comment = request.getRequesterComment();

        // Validating the switch request

        validateSubscriptionSwitchRequest(applicationId, newPackageId, newPlanId);
        Application application = getApplication(applicationId);

        List<Subscriptions> subscriptionByApplication =
                subscriptionPersistenceHandler.getSubscriptionsByApplicationId(applicationId);

        validate(eitherNullOrEmpty(subscriptionByApplication), "Application - "
                + application.getName() + " not associated to any package and plan combination");

        // Only the first record returned for the application is used as its current subscription.
        Subscriptions subscriptions = subscriptionByApplication.get(0);
        // The comparison ignores case on both ids, so switching to the same pair written in other
        // case is also rejected.
        if (subscriptions.getPackageId().equalsIgnoreCase(newPackageId)
                && subscriptions.getPlanId().equalsIgnoreCase(newPlanId)) {
            throw new BadRequestException(
                    "Package and plan is already subscribed by the same subscription");
        }

        String packageId = subscriptions.getPackageId();
        String planId = subscriptions.getPlanId();

        com.zallador.apigateway.packages.Package previousPackage =
                getPackageManager().get(packageId);
        Plan previousPlan = getPlanManager().get(planId);

        String configuredApproversAccessProfileId =
                getConfiguredApproversAccessProfileId("updateSubscription");
        // Passing createApproval as false skips approval even when a profile is configured, so the
        // switch is applied directly.
        if (neitherNullNorEmpty(configuredApproversAccessProfileId) && createApproval) {

            Map<String, String> requestContext = new HashMap<>();

            // The context carries the new and previous names and ids so the approval request
            // describes both sides of the switch.
            createRequestSubscriptionUpdateApproval(requestContext,
                    getPackageManager().get(newPackageId), previousPackage,
                    getPlanManager().get(newPlanId), previousPlan, application, comment);

            requestContext.put("requesterName", request.getRequesterName());

            createApprovalRequest("updateSubscription", application, requestContext,
                    configuredApproversAccessProfileId, true);
        } else {
            // Removing the subscription entry from Subscriptions collection.
            if (neitherNullNorEmpty(subscriptions.getAppIds())) {
                // Drops every copy of the application id, comparing without case, and removes
                // duplicates of the others; for example [A1, a1, B2, B2] with id A1 gives [B2].
                List<String> applicationIds = subscriptions.getAppIds().stream()
                        .filter(x -> !x.equalsIgnoreCase(applicationId)).distinct()
                        .collect(Collectors.toList());
                subscriptions.setAppIds(applicationIds);
            }
            // A record left with no applications is deleted rather than saved empty.
            if (eitherNullOrEmpty(subscriptions.getAppIds())) {
                delete(subscriptions.getId());
            } else {
                subscriptionPersistenceHandler.save(subscriptions);
            }

            // Switching the package and plan for the application and then subscription

            logger.debugString(
                    () -> "Deactivating the subscription - " + application.getName()
                            + " for package - " + packageId + ", planId - "
                            + planId);

            // De activating the subscription first.
            deactivateSubscription(packageId, planId, application.getApplicationID(), true);

            logger.debugString(
                    () -> "Updating the runtime for the subscription - "
                            + application.getName() + " for package - " + newPackageId
                            + ", planId - " + newPlanId);

            // Registers the application against the new package's APIs and activates it, which
            // also broadcasts the activation.
            updateRuntime(newPackageId, newPlanId, application);

            logger.debugString(
                    () -> "Persisting the subscription - " + application.getName()
                            + " for package - " + newPackageId + ", planId - "
                            + newPlanId);

            // Adds the application id to the record for the new pair, creating that record if none
            // exists.
            updateSubscription(newPackageId, newPlanId, application);

            logger.debugString(() -> "Updating the application - " + application.getName()
                    + " for package - " + newPackageId + ", planId - " + newPlanId);

            // Done last so the stored application reflects the new pair only after runtime and
            // subscription records are updated.
            setPackagePlanNameInApplication(newPackageId, newPlanId, application);

            logger.debugString(() -> "Switching of subscription done");
        }

        return application;
    }

    /**
     * Looks the package and plan up again to copy their names; both were checked to exist during
     * validation.
     */
    private void setPackagePlanNameInApplication(String newPackageId, String newPlanId,
            Application application) throws Exception {
        application.setPackageId(newPackageId);
        application.setPackageName(getPackageManager().get(newPackageId).getName());
        application.setPlanId(newPlanId);
        application.setPlanName(getPlanManager().get(newPlanId).getName());
        updateApplication(application, false);
    }

    private void validateSubscriptionSwitchRequest(String applicationId, String newPackageId,
            String newPlanId) {
        validate(eitherNullOrEmpty(applicationId),
                "Please specify the application id to switch the subscription");
        validate(eitherNullOrEmpty(newPackageId),
                "Please specify the package id to switch the subscription");
        validate(eitherNullOrEmpty(newPlanId),
                "Please specify the plan id to switch the subscription");
        validateApplicationExists(applicationId);
        validatePackageAndPlanExists(newPackageId, newPlanId);
    }

    /**
     * Requires the package to exist and be active (a null active flag fails), the plan to exist,
     * and the plan id to be in the package's plan set; for example a package with plans {p1, p2}
     * rejects plan p3 even if p3 exists.
     */
    private void validatePackageAndPlanExists(String packageId, String planId) {
        com.zallador.apigateway.packages.Package aPackage = getPackageManager().get(packageId);
        validate(aPackage == null, "Package Id - " + packageId + DOES_NOT_EXIST);
        validate(!Boolean.TRUE.equals(aPackage.getActive()),
                "Package Id - " + packageId + " is not active");

        Plan plan = getPlanManager().get(planId);
        validate(plan == null, "Plan Id - " + planId + DOES_NOT_EXIST);

        Set<String> planIds = aPackage.getPlanIds();
        validate(eitherNullOrEmpty(planIds) || !planIds.contains(planId),
                "Plan [" + plan.getName() + "] is not available for Package [" + aPackage.getName()
                        + "]");
    }

    /**
     * Only an explicit FALSE subscription flag fails here; a null flag passes.
     */
    private void validateApplicationExists(String applicationId) {
        Application application = getApplication(applicationId);
        validate(application == null, "Application Id - " + applicationId + DOES_NOT_EXIST);
        validate(Boolean.FALSE.equals(application.getSubscription()),
                "Application - " + application.getName() + " is not a subscription");
    }

    /**
     * notifyOtherNodes is true for changes started on this node and false when replaying a message
     * from another node.
     */
    private void deactivateSubscription(String oldPackageId, String oldPlanId,
            String applicationId, boolean notifyOtherNodes) {
        getPackageRuntimeManager().deActivateSubscription(oldPackageId, oldPlanId, applicationId);
        if (notifyOtherNodes) {
            sendDeactivateNotification(oldPackageId, oldPlanId, applicationId);
        }
    }

    /**
     * Fills the given map in place with the event type and the application's current package and
     * plan names for the removal approval.
     */
    private void createRequestDeleteSubscriptionApproval(Map<String, String> requestContext,
            Application application) {
        if (requestContext == null) {
            requestContext = new HashMap<>();
        }

        requestContext.put("approvalEventType", "removeSubscription");
        requestContext.put(APPLICATION_ID, application.getApplicationID());
        requestContext.put(PLAN_NAME, application.getPlanName());
        requestContext.put(PACKAGE_NAME, application.getPackageName());
    }

    /**
     * Fills the given map in place; callers pass a map they then hand to createApprovalRequest, so
     * entries written here reach the approval request.
     */
    private void createRequestSubscriptionUpdateApproval(Map<String, String> requestContext,
            com.zallador.apigateway.packages.Package newPackage,
            com.zallador.apigateway.packages.Package oldPackage, Plan newPlan, Plan oldPlan,
            Application application, String comment) {

        if (requestContext == null) {
            requestContext = new HashMap<>();
        }

        requestContext.put("approvalEventType", "updateSubscription");
        requestContext.put(PREVIOUS_PACKAGE_NAME, oldPackage.getName());
        requestContext.put(PREVIOUS_PLAN_NAME, oldPlan.getName());
        requestContext.put(PLAN_NAME, newPlan.getName());
        requestContext.put(PACKAGE_NAME, newPackage.getName());
        requestContext.put(PREVIOUS_PACKAGE_ID, oldPackage.getId());
        requestContext.put(PREVIOUS_PLAN_ID, oldPlan.getId());
        requestContext.put(PLAN_ID, newPlan.getId());
        requestContext.put(PACKAGE_ID, newPackage.getId());
        requestContext.put("requesterComment", comment);
        requestContext.put(APPLICATION_ID, application.getApplicationID());
    }

    /**
     * Every validation failure becomes a BadRequestException carrying the given message.
     */
    private void validate(boolean conditionTrue, String message) {
        if (conditionTrue) {
            throw new BadRequestException(message);
        }
    }

    /**
     * The application is always created, but runtime activation and the Subscriptions record are
     * only updated when no approver profile is configured for subscribePackage; with one
     * configured, the method stops after creating the application and logging that approval was
     * triggered.
     */
    public Application subscribe(String packRef, String planRef, String name, String desc,
            String consumer, String[] redirectUris, Map<String, String> requestContext,
            ApplicationProvider provider) throws Exception {

        logger.debugString(() -> "Creating subscription");

        Application application = null;
        // A null context is replaced by a one-entry map so createAppForSubscription still has a
        // map to add package and plan details to.
        if (requestContext == null) {
            Map<String, String> context = new HashMap<>(1);

            context.put("approvalEventType", "subscribePackage");
            application = createAppForSubscription(packRef, planRef, name, desc, consumer,
                    redirectUris, context, provider);
        } else {
            application = createAppForSubscription(packRef, planRef, name, desc, consumer,
                    redirectUris, requestContext, provider);
        }

        String configuredApproversAccessProfileId =
                getConfiguredApproversAccessProfileId("subscribePackage");

        if (CollectionUtils.eitherNullOrEmpty(configuredApproversAccessProfileId)) {
            updateRuntime(packRef, planRef, application);

            updateSubscription(packRef, planRef, application);

            logger.info(IN_KEY,
                    new Object[]{"Successfully created a new subscription - " + application.getName()});
        } else {
            logger.info(IN_KEY, new Object[]{"Approval request Triggered - " + application.getName()
                    + ", application id - " + application.getApplicationID()});

        }

        return application;
    }

    /**
     * Starts with an empty, mutable context so the removal details can be added to it when
     * approval is needed.
     */
    public void unSubscribe(String appID) throws Exception {
        unSubscribe(appID, true, new HashMap<>());
    }

    /**
     * Requires the application to exist and have its subscription flag set to TRUE.
     * Portal-provided applications, calls with createApprovalRequest false, or no configured
     * approver profile lead to immediate removal; otherwise the application is suspended and an
     * approval request is raised, leaving runtime and records unchanged.
     */
    public void unSubscribe(String appID, boolean createApprovalRequest,
            Map<String, String> requestContext) throws Exception {
        logger.debugString(() -> "Unsubscribing a subscription - " + appID);

        if (!isApplicationExists(appID)) {
            throw new NotFoundException("Application Id - " + appID + " does not exists");
        }

        if (!Boolean.TRUE.equals(getApplication(appID).getSubscription())) {
            throw new BadRequestException("Application Id - " + appID + " is not a subscription");
        }

        String accessProfileId =
                getConfiguredApproversAccessProfileId("removeSubscription");

        // should add approval for un-subscribe
        if (getApplication(appID).getProvider() != APIPORTAL
                && createApprovalRequest && neitherNullNorEmpty(accessProfileId)) {
            // Adding new approval for un-subscribe
            Application application = getApplication(appID);

            logger.debugString(() -> "Creating approval request for unsubscribe subscription - "
                    + application.getName());
            // Suspension is persisted before the approval request is created, so the application
            // stays suspended while the request is pending.
            application.setIsSuspended(TRUE);
            logger.debugString(() -> "Suspending the subscription - " + application.getName());

            updateApplication(application, false);

            logger.debugString(
                    () -> "Application - " + application.getName() + " suspended successful");

            createRequestDeleteSubscriptionApproval(requestContext, application);
            createApprovalRequest("removeSubscription", application, requestContext,
                    accessProfileId, true);
            logger.debugString(() -> "Approval request for deletion of application - " + appID
                    + " is created");
        } else {
            logger.debugString(() -> "Removing application id - " + appID);

            // The application is removed first; removeSubscription then only needs its id to clean
            // up records and the runtime.
            removeApplication(appID);

            logger.debugString(() -> "Application id - " + appID + " removed successfully");

            removeSubscription(appID);

            logger.debugString(() -> "Successfully unsubscribed - " + appID);
        }
    }

    /**
     * Throws NotFoundException when no record lists the application; with several records, only
     * the first is returned.
     */
    public Subscriptions getSubscriptionByApplicationId(String applicationId) {
        List<Subscriptions> subscriptionsByApplicationId =
                subscriptionPersistenceHandler.getSubscriptionsByApplicationId(applicationId);

        if (CollectionUtils.eitherNullOrEmpty(subscriptionsByApplicationId)) {
            throw new NotFoundException("Subscription not found");
        }

        return subscriptionsByApplicationId.get(0);
    }

    /**
     * Chooses the query by which ids are empty: both empty returns every record, only the plan
     * empty returns all records of the package, and any non-empty plan id looks up the single
     * record for that package and plan. For example ("pk1", "") gives all of pk1's records, and
     * ("pk1", "pl1") gives a list of zero or one.
     */
    public List<Subscriptions> getSubscriptionsByPackageAndPlan(String packageId, String planId) {
        List<Subscriptions> subscriptionsList;
        if (Strings.isNullOrEmpty(packageId) && Strings.isNullOrEmpty(planId)) {
            subscriptionsList = subscriptionPersistenceHandler.getAllSubscriptions();
        } else if (Strings.isNullOrEmpty(planId)) {
            subscriptionsList = subscriptionPersistenceHandler.getSubscriptionsByPackageId(packageId);
        } else {
            Subscriptions subscriptions =
                    subscriptionPersistenceHandler.getSubscriptionsByApp(packageId, planId);
            subscriptionsList =
                    (subscriptions == null) ? Lists.newArrayList() : Lists.newArrayList(subscriptions);
        }
        return subscriptionsList;
    }

    /**
     * Flattens the application ids of every matching record and reads each application from the
     * persistence handler; ids are not de-duplicated, so an application listed in two records
     * appears twice.
     */
    public List<Application> getSubscribers(String packageId, String planId) {
        List<Subscriptions> subscriptionsList = getSubscriptionsByPackageAndPlan(packageId, planId);
        return FluentIterable.from(subscriptionsList).transformAndConcat(subscriptionConcatenator)
                .transform(applicationReader).toList();
    }

    /**
     * Instance fields initialised before the constructor body runs; getSubscribers chains them to
     * turn records into application ids and then into applications.
     */
    private Function subscriptionConcatenator = new Function<Subscriptions, List<String>>() {
        // get list of app IDs
        @Override
        public List<String> apply(Subscriptions input) {
            return input.getAppIds();
        }
    };

    private Function applicationReader = new Function<String, Application>() {
        // since we're looking for Subscribers,
        // we must return a List of applications.
        @Override
        public Application apply(String appId) {
            return getPersistenceHandler().getEntity(appId);
        }
    };

    /**
     * For each record holding the application, the id is removed; if it was present, the runtime
     * is deactivated with a broadcast and the record saved. Records left empty, including any that
     * were already empty, are collected and deleted after the loop.
     */
    public void removeSubscription(String appID) {
        List<Subscriptions> subscriptions =
                subscriptionPersistenceHandler.getSubscriptionsByApplicationId(appID);

        if (neitherNullNorEmpty(subscriptions)) {
            Set<String> removeSubscriptions = new HashSet<>();
            subscriptions.forEach(sub -> {
                try {
                    logger.debugString(() -> "Removing app Id - " + appID + " from subscription - "
                            + sub);
                    boolean removed = sub.getAppIds().remove(appID);

                    if (removed) {
                        deactivateSubscription(sub.getPackageId(), sub.getPlanId(), appID, true);

                        subscriptionPersistenceHandler.save(sub);

                        logger.debugString(() -> "SuccessFully Saved ");
                    }

                    if (CollectionUtils.eitherNullOrEmpty(sub.getAppIds())) {
                        removeSubscriptions.add(sub.getEntityId());
                    }
                } catch (Exception ex) {
                    logger.errorString(() -> "Error while removing application ID - " + appID
                            + " , from subscription - " + sub + ", ex - "
                            + ex.getLocalizedMessage());
                    logger.debugStackTrace(() -> "Error while removing application ID - " + appID
                            + " , from subscription - " + sub + ", ex - "
                            + ex.getLocalizedMessage(), ex);
                }
            });

            if (neitherNullNorEmpty(removeSubscriptions)) {
                removeSubscriptions.forEach(this::delete);
            }
        } else {
            logger.info(IN_KEY,
                    new Object[]{"Could not locate subscription by application - " + appID + " to delete"});
        }
    }

    /**
     * Finds the record for this package and plan; a new record is created with a generated id and
     * only this application, otherwise the id is appended without checking whether it is already
     * listed.
     */
    public void updateSubscription(String packRef, String planRef,
            Application application) {
        // update the Subscriptions Collection
        Subscriptions subscriptionToBeUpdated =
                subscriptionPersistenceHandler.getSubscriptionsByApp(packRef, planRef);

        if (subscriptionToBeUpdated == null) {
            // need to create a new subscriptionToBeUpdated record
            subscriptionToBeUpdated =
                    new Subscriptions(PGUuidStringGenerator.generate(), packRef, planRef,
                            Arrays.asList(application.getApplicationID()));
            subscriptionToBeUpdated.setCreationDate(System.currentTimeMillis());
        } else {
            // exists, so need to add the application to the list of applications
            subscriptionToBeUpdated.getAppIds().add(application.getApplicationID());
            subscriptionToBeUpdated.setModifiedDate(System.currentTimeMillis());
        }

        subscriptionPersistenceHandler.save(subscriptionToBeUpdated);
    }

    /**
     * Copies the package's API ids into a new list, registers the application against those APIs,
     * and then activates it with a broadcast to other nodes.
     */
    public void updateRuntime(String packRef, String planRef,
            Application application) throws BadRequestException {
        // Now update the runtime.
        com.zallador.apigateway.packages.Package pack = packageManager.get(packRef);
        Plan plan = getPlanManager().get(planRef);
        List<String> apiIds = new ArrayList<>(pack.getApiIds());

        updateRegisterApplications(application.getApplicationID(), apiIds);
        activateSubscription(pack, plan, application, true);
    }

    /**
     * notifyOtherNodes selects whether an activation message follows the local runtime activation;
     * the local call always happens.
     */
    public void activateSubscription(com.zallador.apigateway.packages.Package pack, Plan plan,
            Application application, boolean notifyOtherNodes) {

        LOG_RES.logger()
                .debugString(() -> "Activating the subscription - " + application.getName()
                        + " for package - " + pack.getName() + "-" + pack.getEntityId()
                        + ", plan - " + plan.getName() + "-" + plan.getId());

        getPackageRuntimeManager().activateSubscription(pack, plan, application);

        if (notifyOtherNodes) {
            LOG_RES.logger()
                    .debugString(() -> "Notifying other nodes to activate subscription");
            sendUpdateNotificationInformListeners(application.getApplicationID(), pack.getId(),
                    plan.getId());
        }
    }

    // only to create the Application without activating it.
    private Application createAppForSubscription(String packRef, String planRef, String name,
            String desc, String consumer, String[] redirectUris,
            Map<String, String> requestContext,
            ApplicationProvider provider) {

        // The application manager is fetched from the bean registry and used only to validate the
        // new application before auth strategies are created for it.
        ApplicationManager appManager =
                (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");

        com.zallador.apigateway.packages.Package pack = packageManager.get(packRef);
        Plan plan = getPlanManager().get(planRef);

        // create the application
        Application application = new Application();

        application.setName(name);
        application.setDescription(desc);
        application.setVersion("1.0");
        application.setIdentifiers(Collections.emptyList());

        application.setOwner(consumer);
        application.setProvider(provider);

        appManager.validateObject(application);

        DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();

        // A single default redirect URI is used unless the caller supplies an array, which
        // replaces it as given.
        List<String> redirectUrisList = Collections.singletonList("https://placeholder_redirect_uri");
        if (redirectUris != null) {
            redirectUrisList = Arrays.asList(redirectUris);
        }

        // The generated suffix makes the client name unique even when two subscriptions share an
        // application name; for example name orders yields orders followed by a new generated id.
        String clientName = application.getName() + PGUuidStringGenerator.generate();

        application.getAuthStrategyIds().addAll(helper.createAuthStrategy(Collections.emptyList(),
                helper.getDefaultAuthServer(), clientName, redirectUrisList));
        application.setSubscription(TRUE);
        application.setPackageName(pack.getName());
        application.setPackageId(pack.getId());
        application.setPlanName(plan.getName());
        application.setPlanId(plan.getId());

        // Package and plan names and ids are added to the caller's context before the application
        // is persisted, so they travel with createApplication and any approval built from that
        // context.
        if (requestContext != null) {
            requestContext.put(PLAN_NAME, plan.getName());
            requestContext.put(PACKAGE_NAME, pack.getName());
            requestContext.put(PLAN_ID, plan.getId());
            requestContext.put(PACKAGE_ID, pack.getId());
        }

        // persist the application
        createApplication(application, requestContext, false, true);

        return application;
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }

    public void setPackageManager(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public SubscriptionPersistenceHandler getSubscriptionPersistenceHandler() {
        return subscriptionPersistenceHandler;
    }

    public void setSubscriptionPersistenceHandler(
            SubscriptionPersistenceHandler subscriptionPersistenceHandler) {
        this.subscriptionPersistenceHandler = subscriptionPersistenceHandler;
    }

    /**
     * Looked up from the bean registry on every call rather than held in a field.
     */
    private IPackageRuntimeManager getPackageRuntimeManager() {
        return (IPackageRuntimeManager) BeanConfigUtil.getInstance()
                .getBean("packageDeploymentManager");
    }

    private PlanManager getPlanManager() {
        return (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
    }

    /**
     * Static fields initialise in text order, so LOG_RES must stay above logger, which is built
     * from it.
     */
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    SubscriptionManager.class, ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);

    private final static ILogger logger = LOG_RES.logger();

    /**
     * Registry name this manager is published under, matching how other managers here are fetched
     * with BeanConfigUtil by name.
     */
    public final static String BEAN_NAME = "subscriptionManager";
}
