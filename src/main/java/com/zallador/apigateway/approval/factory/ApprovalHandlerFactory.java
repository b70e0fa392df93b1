package com.zallador.apigateway.approval.factory;

import com.zallador.apigateway.approval.handler.ApprovalNotificationHandler;
import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * final class ApprovalHandlerFactory.
 *
 */
public final class ApprovalHandlerFactory {

	
	/** The approval request completion handler map. */
	private Map<String,ApprovalRequestCompletionHandler> approvalRequestCompletionHandlerMap = new ConcurrentHashMap<>();
	
	/** The instance. */
	private static ApprovalHandlerFactory instance = new ApprovalHandlerFactory();
	
	/** The notification handler. */
	private ApprovalNotificationHandler notificationHandler;
	
	/** The persistance handler. */
	private ApprovalPersistanceHandler persistanceHandler;
	
	/** The state handler. */
	private ApprovalStateHandler stateHandler;
	
	
	/**
	 * Instantiates a new approval handler factory.
	 */
	private ApprovalHandlerFactory() {
		
	}
	
	/**
	 * Gets the single instance of ApprovalHandlerFactory.
	 *
	 * @return single instance of ApprovalHandlerFactory
	 */
	public static ApprovalHandlerFactory getInstance() {
		// The instance is created when the class loads, and every handler stays null until a
		// setter supplies it, so getters return null before setup.
		return instance;
	}
	
	/**
	 * Gets the approval request completion handler.
	 *
	 * @param eventType the event type
	 * @return the approval request completion handler
	 */
	public ApprovalRequestCompletionHandler getApprovalRequestCompletionHandler(String eventType) {
		
		// The map starts non-null and the bulk setter ignores null, so this branch is not reached.
		if (approvalRequestCompletionHandlerMap == null) {
			return null;
		}
		
		// Returns null for an event type with no registered handler; with the default
		// ConcurrentHashMap a null event type throws NullPointerException.
		return approvalRequestCompletionHandlerMap.get(eventType);
	}


	/**
	 * Gets the approval notification handler.
	 *
	 * @return the approval notification handler
	 */
	public ApprovalNotificationHandler getApprovalNotificationHandler() {
		return this.notificationHandler;
	}


	/**
	 * Gets the approva persistance handler.
	 *
	 * @return the approva persistance handler
	 */
	public ApprovalPersistanceHandler getApprovaPersistanceHandler() {
		return this.persistanceHandler;
	}


	/**
	 * Gets the approval state handler.
	 *
	 * @return the approval state handler
	 */
	public ApprovalStateHandler getApprovalStateHandler() {
		return this.stateHandler;
	}


	/**
	 * Sets the approval request completion handler.
	 *
	 * @param approvalRequestCompletionHandlerMap the approval request completion handler map
	 */
	public void setApprovalRequestCompletionHandler(Map<String,ApprovalRequestCompletionHandler> approvalRequestCompletionHandlerMap) {
		
		if (approvalRequestCompletionHandlerMap != null) {
			// The caller's map is installed as given, replacing every handler registered before;
			// how safe it is across threads depends on that map.
			this.approvalRequestCompletionHandlerMap = approvalRequestCompletionHandlerMap;
		}
	}

	/**
	 * Sets the approval request completion handler for an event type.
	 *
	 * @param eventType the event type
	 * @param approvalRequestCompletionHandler the approval request completion handler
	 */
	public void setApprovalRequestCompletionHandler(String eventType,ApprovalRequestCompletionHandler approvalRequestCompletionHandler) {
				
			// Adds to whichever map is current and replaces any handler already held for the same
			// event type; the default map rejects null keys and values.
			this.approvalRequestCompletionHandlerMap.put(eventType,approvalRequestCompletionHandler);
	}

	/**
	 * Sets the approval notification handler.
	 *
	 * @param approvalNotificationHandler the new approval notification handler
	 */
	public void setApprovalNotificationHandler(ApprovalNotificationHandler approvalNotificationHandler) {
		// No null check, so passing null clears the handler and the getter then returns null.
		this.notificationHandler = approvalNotificationHandler;
		
	}


	/**
	 * Sets the approva persistance handler.
	 *
	 * @param approvalPersistanceHandler the new approva persistance handler
	 */
	public void setApprovaPersistanceHandler(ApprovalPersistanceHandler approvalPersistanceHandler) {
		this.persistanceHandler = approvalPersistanceHandler;		
	}


	/**
	 * Sets the approva state handler.
	 *
	 * @param approvalStateHandler the new approva state handler
	 */
	public void setApprovaStateHandler(ApprovalStateHandler approvalStateHandler) {
		this.stateHandler = approvalStateHandler;
	}
}
