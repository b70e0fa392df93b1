/*
 * Validates incoming requests and configurations, stamps new requests, and passes storage to the
 * persistence handler from ApprovalUtil and approver checks to the state handler held by the
 * ApprovalHandlerFactory singleton. Creating a request loads the configuration for its event,
 * fills in status, mode, requestor and approvers, runs ApprovalFlowExecuter with the initiate flow
 * type, and then reads the stored request back by id. Approving checks the approver and runs the
 * executor with the complete flow type. Rejecting checks the approver, notifies, runs completion
 * handling with REJECTED and deletes the request, in that order. The state handler must be
 * registered in the factory before the methods that read it are called.
 */
package com.zallador.apigateway.approval.manager;

import com.zallador.apigateway.approval.constants.ApprovalConstants;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.executor.ApprovalFlowExecuter;
import com.zallador.apigateway.approval.factory.ApprovalHandlerFactory;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;
import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.util.ApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * public class ApprovalManagerImpl.
 *
 */
public class ApprovalManagerImpl implements ApprovalManager {

	
	/** The Constant REQUESTER_ID. */
	public static final String REQUESTER_ID = "requestorId";
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#createApprovalRequest(com.zallador.apigateway.approval.model.ApprovalRequest)
	 */
	@Override
	public ApprovalRequest createApprovalRequest(ApprovalRequest approvalRequest) throws Exception{

		
		
		ApprovalConfiguration approvalConfiguration = null;
		
		// The null check comes before setId. A fresh id is generated on every call, so any id the
		// caller set is overwritten.
		if (approvalRequest == null) {
			//please send the payload
			throw new BadApprovalRequestException("The payload is null.");

		}	
		//Set id
		approvalRequest.setId(ApprovalUtil.generateUUID());
		
		//get configuration for the event
		approvalConfiguration = ApprovalUtil.getConfigurationByEvent(approvalRequest.getApprovalEvent());
		
		// A missing configuration ends the call before status, requestor or approvers are set, but
		// the generated id stays on the caller's object.
		if (approvalConfiguration == null) {
			throw new BadApprovalRequestException("Could not find  approval configurations.");
		}
		
		Approver user = ApprovalUtil.getLoggedInUser();
		// Created and lastUpdated come from two separate clock reads, so they can differ by a
		// millisecond. Both are stored as decimal strings of epoch milliseconds.
		approvalRequest.setCreated(Long.toString(System.currentTimeMillis()));
		approvalRequest.setLastUpdated(Long.toString(System.currentTimeMillis()));
		// ApprovalStatus.toString returns the lowercase text, so the stored status is "pending".
		approvalRequest.setStatus(ApprovalStatus.PENDING.toString());
		// The mode comes from the configuration. ApprovalFlowExecuter throws
		// BadApprovalRequestException at execute when the mode is null or empty.
		approvalRequest.setMode(approvalConfiguration.getApprovalMode());
		approvalRequest.setRequestorId(user.getId());
		approvalRequest.setRequestorName(user.getName());
		// A missing email is stored as an empty string, so the requestor mail field is never null.
		approvalRequest.setRequestorMail(user.getEmail() == null ? "" : user.getEmail());
		// Approvers come from the configuration's approvers group. They are then passed through
		// setStatusAsPendingForApprovers, and that method's return value replaces the list.
		List<Approver> approvers = ApprovalUtil.getApprovers(approvalConfiguration.getApproversGroupId());
		approvers = ApprovalUtil.setStatusAsPendingForApprovers(approvers);
		approvalRequest.setApprovers(approvers);
		
		//Execute the mode
		ApprovalFlowExecuter approvalExecutor = new ApprovalFlowExecuter();
		// This call uses an empty comment and the INITIATE flow type. Every branch of the
		// executor's switch hands the request to the processor that ModeFactory returns for its
		// mode.
		approvalExecutor.execute(approvalRequest,"",ApprovalConstants.INITIATE);
		
		

		// The request is read back by its generated id rather than returned directly, so the
		// result reflects what was persisted under that id.
		return ApprovalUtil.getPersistanceHandler().getApprovalRequest(approvalRequest.getId());
		
	}
	


	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#updateApprovalRequest(com.zallador.apigateway.approval.model.ApprovalRequest)
	 */
	@Override
	public void updateApprovalRequest(ApprovalRequest approvalRequest) throws Exception { 
		
		ApprovalPersistanceHandler approvalPersistanceHandler = ApprovalUtil.getPersistanceHandler();
	
		if (approvalRequest == null) {
			//please send the payload
			throw new BadApprovalRequestException("The payload is null.");
		}		
		String id = approvalRequest.getId();
		
		// Without an id, an id is generated on the object and nothing is persisted. With an id,
		// the whole request goes to updateApprovalRequest.
		if (id == null || id.isEmpty()) {
			approvalRequest.setId(ApprovalUtil.generateUUID());
		}else{
			approvalPersistanceHandler.updateApprovalRequest(approvalRequest);
		}
				
	
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#deleteRequest(java.lang.String)
	 */
	@Override
	public void deleteRequest(String approvalReqId) {	
		ApprovalUtil.getPersistanceHandler().deleteApprovalRequest(approvalReqId);		
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getAllRequests(java.util.Map)
	 */
	@Override
	public List<ApprovalRequest> getAllRequests(Map<String, Object> keyValuepairs) throws Exception {
		return  ApprovalUtil.getPersistanceHandler().getAllApprovalRequests(keyValuepairs);
	}
	


	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getRequest(java.lang.String)
	 */
	@Override
	public ApprovalRequest getRequest(String approvalReqId) {
		return ApprovalUtil.getPersistanceHandler().getApprovalRequest(approvalReqId);		
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getApprovalRequestsForUser(java.util.Map)
	 */
	@Override
	public List<ApprovalRequest> getApprovalRequestsForUser(Map<String, Object> keyValuepairs) throws Exception {
		// This behaves the same as getAllRequests: the map goes to the persistence handler
		// unchanged as the filter.
		return  ApprovalUtil.getPersistanceHandler().getAllApprovalRequests(keyValuepairs);
	}
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getApprovalRequestsForUser(java.util.List)
	 */
	@Override
	public List<ApprovalRequest> getApprovalRequestsForUser(List<ApprovalRequest> approvalRequests) throws Exception {
		// Each request is kept only if isValidApprover accepts it with considerRequester true.
		// Input order is preserved, an empty list yields an empty list, and a null list throws
		// NullPointerException in the loop.
		ApprovalStateHandler approvalStateHandler = ApprovalHandlerFactory.getInstance().getApprovalStateHandler();
		List<ApprovalRequest> requests = new ArrayList<>();
		for (ApprovalRequest approvalRequest : approvalRequests) {
			if (approvalStateHandler.isValidApprover(approvalRequest, true)) {
				requests.add(approvalRequest);
			}
		}
		return requests;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getMyRequests()
	 */
	@Override
	public List<ApprovalRequest> getMyRequests() throws Exception{
		// Requests are first queried by the logged in user's id, then filtered again by
		// getAllRequestsCreatedByLoggedInUser.
		List<ApprovalRequest> requests = getAllrequestsForLoggedInUser();
		return  ApprovalUtil.getAllRequestsCreatedByLoggedInUser(requests);
	}

	/**
	 * Gets the all requests for logged in user.
	 *
	 * @return the all requests for logged in user
	 */
	private List<ApprovalRequest> getAllrequestsForLoggedInUser() throws Exception{
		Approver approver = ApprovalUtil.getLoggedInUser();		
		Map<String,Object> keyValuepairs = new HashMap<>();
		// The filter key "requestorId" must match the field the persistence handler queries on.
		keyValuepairs.put(REQUESTER_ID, approver.getId());
		return  ApprovalUtil.getPersistanceHandler().getAllApprovalRequests(keyValuepairs);		

	}
	


	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#approve(java.lang.String, java.lang.String)
	 */
	@Override
	public void approve(String reqId, String approverComment) throws Exception {
		
		ApprovalFlowExecuter approvalExecutor = new ApprovalFlowExecuter();
		ApprovalRequest approvalRequest = ApprovalUtil.getApprovalRequestObject(reqId);
		// The id-based overloads check the user through ApprovalUtil.validateUser. The
		// object-based overloads instead call the state handler's isValidApprover.
		ApprovalUtil.validateUser(approvalRequest);
		approvalExecutor.execute(approvalRequest,approverComment,ApprovalConstants.COMPLETE);
	}
	

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#reject(java.lang.String, java.lang.String)
	 */
	@Override
	public void reject(String reqId, String approverComment) throws Exception {
		ApprovalRequest approvalRequest =  ApprovalUtil.getApprovalRequestObject(reqId);
		ApprovalUtil.validateUser(approvalRequest);
		// Notification comes first, then completion handling, then deletion. An exception from
		// either earlier step propagates and leaves the request stored.
		ApprovalUtil.sendRejectedNotification(approvalRequest,approverComment);
		ApprovalUtil.delegateToCompletionhandler(approvalRequest,approverComment,ApprovalStatus.REJECTED);
		ApprovalUtil.deleteRequest(approvalRequest);
		
	}



	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#approve(com.zallador.apigateway.approval.model.ApprovalRequest, java.lang.String)
	 */
	@Override
	public void approve(ApprovalRequest approvalRequest, String approverComment) throws Exception {
		// The check runs before the executor, so a user who fails it never reaches the mode
		// processor.
		validateApprover(approvalRequest);
		new ApprovalFlowExecuter().execute(approvalRequest, approverComment, ApprovalConstants.COMPLETE);
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#reject(com.zallador.apigateway.approval.model.ApprovalRequest, java.lang.String)
	 */
	@Override
	public void reject(ApprovalRequest approvalRequest, String approverComment) throws Exception {
		validateApprover(approvalRequest);
		ApprovalUtil.sendRejectedNotification(approvalRequest, approverComment);
		ApprovalUtil.delegateToCompletionhandler(approvalRequest, approverComment, ApprovalStatus.REJECTED);
		ApprovalUtil.deleteRequest(approvalRequest);
	}

	/**
	 * Administrators pass and the requestor is refused; any other logged in user must be one of the
	 * request's team approvers, or of its approvers group.
	 */
	private static void validateApprover(ApprovalRequest approvalRequest) throws Exception {
		// With considerRequester true, isValidApprover is asked to let administrators pass and to
		// refuse the requestor. A false result becomes BadApprovalRequestException.
		if (!ApprovalHandlerFactory.getInstance().getApprovalStateHandler().isValidApprover(approvalRequest, true))
			throw new BadApprovalRequestException("The logged in User is not an approver.");
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getApprovalConfiguration(java.lang.String)
	 */
	@Override
	public ApprovalConfiguration getApprovalConfiguration(String id) throws Exception {
		return ApprovalUtil.getPersistanceHandler().getApprovalConfiguration(id);
	}

	
	/**
	 * Gets the configured approvers access profile id.
	 *
	 * @param approvalConfigId the approval config id
	 * @return the configured approvers access profile id
	 */
	@Override
	public String getConfiguredApproversAccessProfileId(String approvalConfigId) throws Exception {
		ApprovalConfiguration approvalConfiguration = getApprovalConfiguration(approvalConfigId);
		// The group id is returned only when the configuration exists and is enabled. A missing
		// configuration and a disabled one both give null.
		if (approvalConfiguration != null && approvalConfiguration.getIsEnabled()) {
			return approvalConfiguration.getApproversGroupId();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#getApprovalConfigurations()
	 */
	@Override
	public List<ApprovalConfiguration> getApprovalConfigurations() throws Exception {
		return ApprovalUtil.getPersistanceHandler().getApprovalConfigurations();
	}



	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#saveApprovalConfigurations(com.zallador.apigateway.approval.model.ApprovalConfiguration)
	 */
	@Override
	public ApprovalConfiguration saveApprovalConfigurations( ApprovalConfiguration approvalConfig) throws Exception {
				
		if (approvalConfig == null) {
			throw new BadApprovalRequestException("The payload is null");
		}
		String eventType = approvalConfig.getEventType();
		// A null or empty event type is rejected before anything is stored.
		if ( eventType == null || eventType.isEmpty()) {
			throw new BadApprovalRequestException("Approval eventType is a mandatory input.");
		}
		// The id is set to the event type, so saving twice with the same event type reuses one id.
		// getApprovalConfiguration looks configurations up by that same value.
		approvalConfig.setId(eventType);	
		ApprovalUtil.getPersistanceHandler().saveApprovalConfiguration(approvalConfig);
		// The caller gets the result of getApprovalConfigurationCopy rather than the object that
		// was passed to the persistence handler.
		return approvalConfig.getApprovalConfigurationCopy();
		
		
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.approval.manager.ApprovalManager#deleteApprovalConfiguration(java.lang.String)
	 */
	@Override
	public void deleteApprovalConfiguration(String id) throws Exception {
		ApprovalUtil.getPersistanceHandler().deleteApprovalConfiguration(id);
	}

	/**
	 * Delete entities.
	 *
	 * @param ids the ids
	 * @throws Exception 
	 */
	public void deleteEntities(List<String> ids) throws Exception {
		// Ids are deleted one at a time. An exception stops the loop, so earlier ids stay deleted
		// and later ones are left untouched.
		for (String id : ids) {
			deleteApprovalConfiguration(id);
		}
		
	}
}
