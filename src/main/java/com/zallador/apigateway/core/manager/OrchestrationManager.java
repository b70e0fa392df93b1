package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ChangeOwnerRequest;
import com.zallador.apigateway.api.model.ChangeOwnerResponse;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory.TYPES;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class OrchestrationManager{
	
	private static PGLoggingResources LOG_RES = new PGLoggingResources(OrchestrationManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	String approvalEventType = "changeOwner";
	
	public static final String BEAN_NAME = "orchestrationManager";
	
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	private Map<String, ChangeOwnershipManager> ownershipManagerMap = new HashMap<>();
	
	public Map<String, ChangeOwnershipManager> getOwnershipManagerMap() {
		return ownershipManagerMap;
	}

	public void setOwnershipManagerMap(Map<String, ChangeOwnershipManager> ownershipManagerMap) {
		this.ownershipManagerMap = ownershipManagerMap;
	}
	
	private SearchManager searchManager;
	
	/**
	 * @return the searchManager
	 */
	public SearchManager getSearchManager() {
		return searchManager;
	}

	/**
	 * @param searchManager the searchManager to set
	 */
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}
	
	private ApprovalManager approvalManager;
	
	
	/**
	 * @return the approvalManager
	 */
	public ApprovalManager getApprovalManager() {
		return approvalManager;
	}

	/**
	 * @param approvalManager the approvalManager to set
	 */
	public void setApprovalManager(ApprovalManager approvalManager) {
		this.approvalManager = approvalManager;
	}

	/**
	 * Changes the ownership of the matching assets, raising approval requests when approvers are configured.
	 * 
	 * @param changeOwnerRequest
	 * @return the change owner response
	 * @throws Exception
	 */
	public ChangeOwnerResponse changeOwnership(ChangeOwnerRequest changeOwnerRequest) throws Exception{
		// The approver profile configured for "changeOwner" decides the flow. If there is none,
		// the change is applied at once with approval=false and no request is raised.
		String accessProfileId = this.approvalManager.getConfiguredApproversAccessProfileId(approvalEventType);
		if(null != accessProfileId){
			Map<String, Object> result = this.searchMatchingAssets(changeOwnerRequest);
			ChangeOwnerRequest.Builder builder = new ChangeOwnerRequest.Builder(changeOwnerRequest);
			builder.withMatchingAssets(result);
			// Team ids are turned into names for the stored payload. changeOwnershipUponApproval
			// turns names back into ids when the change is applied.
			builder.withCurrentTeams(this.getCurrentTeamNames(changeOwnerRequest.getCurrentTeams()));
			builder.withNewTeams(this.getCurrentTeamNames(changeOwnerRequest.getNewTeams()));
			// One approval request is raised for the whole payload, carrying the teams of every
			// asset id; a request by current owner alone has no ids. An auto-approved (null)
			// result returns at once.
			List<String> teams = new ArrayList<String>();
			for(String assetId: (changeOwnerRequest.getAssetIds() == null) ? Collections.<String>emptyList() : changeOwnerRequest.getAssetIds()){
				// Asset-specific teams are added only when teamwork is enabled. Otherwise the
				// request carries an empty list.
				if(TeamUtils.isTeamWorkEnabled()){
					teams.addAll(TeamUtils.getTeamsForAssetId(assetId));
				}
			}
			ApprovalRequest approvalRequest = new ApprovalRequest();
			approvalRequest.setAssetSpecificTeams(teams);
			approvalRequest = this.changeOwnership(approvalRequest, accessProfileId, builder);
			if(null == approvalRequest){
				return new ChangeOwnerResponse.Builder().withMessage("Change of ownership is auto-approved").withStatus(ChangeOwnerResponse.Status.OK).build();
			}
			return new ChangeOwnerResponse.Builder().withMessage("Change of ownership is pending for approval").withStatus(ChangeOwnerResponse.Status.PENDING_APPROVAL).build();
		}else{
			return changeOwnershipUponApproval(changeOwnerRequest, false);
		}
	}
	
	/**
	 * Fills the approval request with the change owner payload and creates it.
	 * 
	 * @param approvalRequest
	 * @param accessProfileId
	 * @param builder
	 * @return the created approval request, or null when no approval is needed
	 * @throws Exception
	 */
	private ApprovalRequest changeOwnership(ApprovalRequest approvalRequest , String accessProfileId, ChangeOwnerRequest.Builder builder)throws Exception{
		approvalRequest.setApproversGroupId(accessProfileId);
		// The payload is serialized from the builder's current state, which holds every matching
		// asset.
		approvalRequest.setApprovalEventPayloadAsString(objectMapper.writeValueAsString(builder.build()));
		approvalRequest.setApprovalEvent(approvalEventType);
		approvalRequest.setCreated(CommonUtils.getFormattedDate());
		this.approvalManager.updateRequestorInformation(approvalRequest);
		return this.approvalManager.createApprovalRequest(approvalRequest);
	}
	
	
	/**
	 * Maps team ids to team names.
	 * 
	 * @param teamIdList
	 * @return the team names
	 */
	private List<String> getCurrentTeamNames(List<String> teamIdList){
		if(CollectionUtils.eitherNullOrEmpty(teamIdList)){
			// The returned empty list is immutable. Callers must not add to it.
			return Collections.EMPTY_LIST;
		}
		List<String> teamsNameList = new ArrayList<String>();
		for(String teamId: teamIdList){
			teamsNameList.add(TeamUtils.getTeamName(teamId));
		}
		return teamsNameList;
	}
	
	/**
	 * Applies the ownership change to the matching assets.
	 * 
	 * @param changeOwnerRequest
	 * @param approval
	 * @return the change owner response, or null on failure
	 */
	public ChangeOwnerResponse changeOwnershipUponApproval(ChangeOwnerRequest changeOwnerRequest, boolean approval){
		
			List<String> newTeams = new ArrayList<>();
			
			// Names with no known id are kept as given, so values that are already ids pass
			// through unchanged. A null team list throws here, outside the try.
			for(String teamName: changeOwnerRequest.getNewTeams()){
				String teamId = TeamUtils.getTeamId(teamName);
				if(teamId == null){
					newTeams.add(teamName);
				}else{
					newTeams.add(teamId);
				}
			}
		
			try {
				// Assets captured when the request was raised are reused, so an approved request
				// acts on that snapshot. A new search runs only when none was stored.
				Map<String, Object> searchResponse = (changeOwnerRequest.getMatchingAssets() != null) ? changeOwnerRequest.getMatchingAssets() : searchMatchingAssets(changeOwnerRequest); 
				for (Map.Entry<String, Object> entry : searchResponse.entrySet()){
					// Result keys are lower-cased with a fixed locale to match the map keys. This
					// keeps locale-specific case rules from changing the lookup. Types with no
					// registered manager are skipped.
					if(null != this.ownershipManagerMap.get(entry.getKey().toLowerCase(Locale.ENGLISH))){
						List assets = (List)entry.getValue();
						// Only on approval is the list first passed through the manager's
						// single-argument changeOwnership, and its result is what gets changed.
						if(approval)
							assets = this.ownershipManagerMap.get(entry.getKey().toLowerCase(Locale.ENGLISH)).changeOwnership(assets);
						this.ownershipManagerMap.get(entry.getKey().toLowerCase(Locale.ENGLISH)).changeOwnership(assets, changeOwnerRequest.getNewOwner(), changeOwnerRequest.getOwnerType(), newTeams);
					}
				}
				
				String responseMessage = "";
				// A new owner takes precedence over new teams in the message. If both are empty,
				// the message is the empty string.
				if(StringUtils.isNotEmpty(changeOwnerRequest.getNewOwner())){
					String finalResponseMessage = "Ownership of the assets has been changed to " + changeOwnerRequest.getNewOwner();
					responseMessage =finalResponseMessage;
					LOG_RES.logger().debugString(() -> finalResponseMessage);
					
				}else if(CollectionUtils.neitherNullNorEmpty(changeOwnerRequest.getNewTeams())){
					
					String finalResponseMessage = "The assets have been assigned to the following teams : " + changeOwnerRequest.getNewTeams();
					responseMessage =finalResponseMessage;
					LOG_RES.logger().debugString(() -> finalResponseMessage);
					
				}
				
				ChangeOwnerResponse changeOwnerResponse = new ChangeOwnerResponse.Builder().withMatchingAssets(searchResponse).withMessage(responseMessage).withStatus(ChangeOwnerResponse.Status.OK).build();
				return changeOwnerResponse;
			} catch (Exception e) {
				// Any failure is logged and null is returned. Changes already applied to earlier
				// asset types are not undone.
				LOG_RES.logger().errorStackTrace("Exception occured while changing the team/ownership  ", e);
				return null;
			}
		
		
	}
	
	/**
	 * Searches the assets of the asset type matching the asset ids of the request, or its current
	 * owner when no asset ids are given.
	 * 
	 * @param changeOwnerRequest
	 * @return the search result
	 */
	public Map<String, Object> searchMatchingAssets(ChangeOwnerRequest changeOwnerRequest){
		SearchContext searchContext = new SearchContext();
		searchContext.setSize(-1);
		// "*" covers all four types. An unrecognised type leaves the types unset on the context.
		if("*".equals(changeOwnerRequest.getAssetType())){
			searchContext.setTypes(new TYPES[]{TYPES.APPLICATION, TYPES.API, TYPES.PLAN, TYPES.PACKAGE});
		}else if(TYPES.getType(changeOwnerRequest.getAssetType()) == TYPES.APPLICATION){
			searchContext.setTypes(new TYPES[]{TYPES.APPLICATION});
		}else if(TYPES.getType(changeOwnerRequest.getAssetType()) == TYPES.API){
			searchContext.setTypes(new TYPES[]{TYPES.API});
		}else if(TYPES.getType(changeOwnerRequest.getAssetType()) == TYPES.PLAN){
			searchContext.setTypes(new TYPES[]{TYPES.PLAN});
		}else if(TYPES.getType(changeOwnerRequest.getAssetType()) == TYPES.PACKAGE){
			searchContext.setTypes(new TYPES[]{TYPES.PACKAGE});
		}
		List<SearchField> searchFields = new ArrayList<>();
		// Asset ids name the assets themselves, so the current owner is searched only when no ids
		// are given; all fields are combined with "or" below.
		if(StringUtils.isNotBlank(changeOwnerRequest.getCurrentOwner()) && CollectionUtils.eitherNullOrEmpty(changeOwnerRequest.getAssetIds())){
			searchFields.add(new SearchField("owner", changeOwnerRequest.getCurrentOwner()));
		}
		if(CollectionUtils.neitherNullNorEmpty(changeOwnerRequest.getAssetIds())){
			// Ids are joined for a single field value, e.g. ["a1","b2"] becomes "a1|b2". The same
			// value is matched against both id and applicationID.
			String pipeSeperatedIds = changeOwnerRequest.getAssetIds().stream().collect(Collectors.joining("|"));
			searchFields.add(new SearchField("id", pipeSeperatedIds));
			searchFields.add(new SearchField("applicationID", pipeSeperatedIds));
		}
		if(CollectionUtils.neitherNullNorEmpty(searchFields)){
			searchContext.setInput(searchFields.toArray(new SearchField[]{}));
		}
		searchContext.setCondition("or");
		searchContext.setFields(new String[]{"id", "name", "type","apiName", "applicationID", "version", "apiVersion", "owner", "ownerType"});
		return this.searchManager.search(searchContext);
	}

}
