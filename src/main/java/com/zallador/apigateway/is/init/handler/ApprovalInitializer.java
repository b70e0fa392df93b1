/*
 * Fetches the approval notification, persistence and state handlers and seven completion handlers
 * from the BeanConfigUtil registry, then installs them on the shared ApprovalHandlerFactory
 * singleton. The three general handlers are set one by one. The completion handlers go into a map
 * keyed by event name, so each approval event name maps to the handler that finishes that kind of
 * request. The whole map is handed to the factory in a single call at the end.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.approval.factory.ApprovalHandlerFactory;
import com.zallador.apigateway.approval.handler.ApprovalNotificationHandler;
import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.portal.connector.approval.DeleteSubscriptionCompletionHandler;
import com.zallador.apigateway.portal.connector.approval.SubscribePackageCompletionHandler;
import com.zallador.apigateway.portal.connector.approval.UpdateSubscriptionCompletionHandler;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class ApprovalInitializer implements Initializer {

    /**
     * Event-name keys for the completion handler map. Each string is distinct, so each handler
     * gets its own entry. A new constant that repeats an existing string would overwrite the
     * earlier handler at its put.
     */
    public static final String APPLICATION_CREATION_EVENT = "createApplication";
    public static final String APPLICATION_RESGISTRATION_EVENT = "registerApplication";
    public static final String APPLICATION_UPDATION_EVENT = "updateApplication";
    public static final String SUBSCRIBE_PACKAGE = "subscribePackage";
    public static final String CHANGE_OWNER = "changeOwner";
    public static final String UPDATE_SUBSCRIPTION = "updateSubscription";
    public static final String DELETE_SUBSCRIPTION = "removeSubscription";

    @Override
    public void initialize() throws RuntimeException {
        // Each bean is cast to its declared type, so a bean registered under one of these names
        // with another type throws ClassCastException. Nothing here catches it, so it ends
        // initialize.
        ApprovalNotificationHandler approvalNotificationHandler = (ApprovalNotificationHandler) BeanConfigUtil.getInstance().getBean("approvalNotificationHandler");
        ApprovalPersistanceHandler approvalPersistanceHandler = (ApprovalPersistanceHandler) BeanConfigUtil.getInstance().getBean("approvalPersistenceHandlerImpl");
        ApprovalStateHandler approvalStateHandler = (ApprovalStateHandler) BeanConfigUtil.getInstance().getBean("approvalStateHandlerImpl");
        ApprovalRequestCompletionHandler applicationCreationCompletionHandler = (ApprovalRequestCompletionHandler) BeanConfigUtil.getInstance().getBean("applicationCreationCompletionHandler");
        ApprovalRequestCompletionHandler applicationRegistrationCompletionHandler = (ApprovalRequestCompletionHandler) BeanConfigUtil.getInstance().getBean("applicationRegistrationCompletionHandler");
        ApprovalRequestCompletionHandler changeOwnerCompletionHandler = (ApprovalRequestCompletionHandler) BeanConfigUtil.getInstance().getBean("changeOwnerApprovalCompletionHandler");
        ApprovalRequestCompletionHandler applicationUpdationCompletionHandler = (ApprovalRequestCompletionHandler) BeanConfigUtil.getInstance().getBean("applicationUpdationCompletionHandler");
        // These three are fetched as their concrete portal-connector types, but they are also
        // stored as ApprovalRequestCompletionHandler values below, which only compiles because
        // they are assignable to that interface.
        SubscribePackageCompletionHandler subscribePackageCompletionHandler = (SubscribePackageCompletionHandler) BeanConfigUtil.getInstance().getBean("subscribePackageCompletionHandler");
        UpdateSubscriptionCompletionHandler updateSubscriptionCompletionHandler = (UpdateSubscriptionCompletionHandler) BeanConfigUtil.getInstance().getBean("updateSubscriptionCompletionHandler");
        DeleteSubscriptionCompletionHandler deleteSubscriptionCompletionHandler = (DeleteSubscriptionCompletionHandler) BeanConfigUtil.getInstance().getBean("deleteSubscriptionCompletionHandler");

        // The three general handlers are set on the factory singleton before the completion map,
        // and every handler is fetched first, so a failed lookup leaves the factory untouched.
        ApprovalHandlerFactory approvalHandlerFactory = ApprovalHandlerFactory.getInstance();
        approvalHandlerFactory.setApprovalNotificationHandler(approvalNotificationHandler);
        approvalHandlerFactory.setApprovaStateHandler(approvalStateHandler);
        approvalHandlerFactory.setApprovaPersistanceHandler(approvalPersistanceHandler);

        // A fresh HashMap is built on each call to initialize and filled from the constants above,
        // giving seven entries.
        Map<String, ApprovalRequestCompletionHandler> approvalRequestCompletionHandlerMap = new HashMap<>();
        approvalRequestCompletionHandlerMap.put(APPLICATION_CREATION_EVENT, applicationCreationCompletionHandler);
        approvalRequestCompletionHandlerMap.put(APPLICATION_RESGISTRATION_EVENT, applicationRegistrationCompletionHandler);
        approvalRequestCompletionHandlerMap.put(APPLICATION_UPDATION_EVENT, applicationUpdationCompletionHandler);
        approvalRequestCompletionHandlerMap.put(SUBSCRIBE_PACKAGE, subscribePackageCompletionHandler);
        approvalRequestCompletionHandlerMap.put(CHANGE_OWNER, changeOwnerCompletionHandler);
        approvalRequestCompletionHandlerMap.put(UPDATE_SUBSCRIPTION, updateSubscriptionCompletionHandler);
        approvalRequestCompletionHandlerMap.put(DELETE_SUBSCRIPTION, deleteSubscriptionCompletionHandler);

        // The completed map is passed at the end, after all seven entries are in place.
        approvalHandlerFactory.setApprovalRequestCompletionHandler(approvalRequestCompletionHandlerMap);
    }
}
