/*
 * Holds one process-wide registry of approval handlers: completion handlers keyed by event type,
 * plus a single notification handler, persistence handler and state handler. The private
 * constructor means the instance is created eagerly when the class loads and is reached only
 * through getInstance. Setters fill the registry, and getters return whatever was last set. Each
 * single-handler getter returns null until its setter has run, so handlers must be registered
 * before callers look them up.
 */
package com.zallador.apigateway.approval.factory;

import com.zallador.apigateway.approval.handler.ApprovalNotificationHandler;
import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApprovalHandlerFactory {

	/**
	 * Starts as a ConcurrentHashMap, which throws NullPointerException on put with a null event
	 * type or handler, and on get with a null key. The bulk setter can swap in a map that follows
	 * different rules.
	 */
	private Map<String, ApprovalRequestCompletionHandler> approvalRequestCompletionHandlerMap = new ConcurrentHashMap<>();
	private static ApprovalHandlerFactory instance = new ApprovalHandlerFactory();
	/**
	 * The three single handlers below are plain fields with no synchronization, and each stays
	 * null until its setter runs.
	 */
	private ApprovalNotificationHandler notificationHandler;
	private ApprovalPersistanceHandler persistanceHandler;
	private ApprovalStateHandler stateHandler;

	private ApprovalHandlerFactory() {

	}

	public static ApprovalHandlerFactory getInstance() {
		return instance;
	}

	public ApprovalRequestCompletionHandler getApprovalRequestCompletionHandler(String eventType) {
		if (approvalRequestCompletionHandlerMap == null) {
			return null;
		} else {
			return approvalRequestCompletionHandlerMap.get(eventType);
		}
	}

	public ApprovalNotificationHandler getApprovalNotificationHandler() {
		return notificationHandler;
	}

	public ApprovalPersistanceHandler getApprovaPersistanceHandler() {
		return persistanceHandler;
	}

	public ApprovalStateHandler getApprovalStateHandler() {
		return stateHandler;
	}

	/**
	 * Keeps the caller's map itself rather than copying it, so later changes the caller makes to
	 * that map show up here. A null argument is ignored and the current map stays in place.
	 */
	public void setApprovalRequestCompletionHandler(Map<String, ApprovalRequestCompletionHandler> approvalRequestCompletionHandlerMap) {
		if (approvalRequestCompletionHandlerMap != null) {
			this.approvalRequestCompletionHandlerMap = approvalRequestCompletionHandlerMap;
		}
	}

	public void setApprovalRequestCompletionHandler(String eventType, ApprovalRequestCompletionHandler approvalRequestCompletionHandler) {
		approvalRequestCompletionHandlerMap.put(eventType, approvalRequestCompletionHandler);
	}

	public void setApprovalNotificationHandler(ApprovalNotificationHandler approvalNotificationHandler) {
		notificationHandler = approvalNotificationHandler;
	}

	public void setApprovaPersistanceHandler(ApprovalPersistanceHandler approvalPersistanceHandler) {
		persistanceHandler = approvalPersistanceHandler;
	}

	public void setApprovaStateHandler(ApprovalStateHandler approvalStateHandler) {
		stateHandler = approvalStateHandler;
	}
}
