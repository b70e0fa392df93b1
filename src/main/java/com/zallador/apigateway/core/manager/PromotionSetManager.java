/*
 * Manages promotion sets. It checks incoming sets against the stage manager, builds new copies
 * with an owner and a creation time, saves them through the inherited persistence handler and
 * sends cluster notifications. Each create, update and delete writes an audit log event with
 * SUCCESS or FAILED status, and a failure is rethrown after its audit entry. A validation failure
 * is logged and thrown as a BadRequestException through logError, so the first rule that fails in
 * validate stops the operation.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.stage.PromotionSet;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PromotionSetManager extends BaseManager<PromotionSet> {
	
	public static final String BEAN_NAME = "promotionSetManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PromotionSetManager.class,
			ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Used by validate to confirm that each destination stage id resolves to an existing stage.
	 */
	@Autowired
	StageManager stageManager;
	
	public PromotionSetManager() {
		super(NotifierType.PROMOTION_SET_MANAGER, GatewayEntityType.PROMOTIONSET);
	}

	/**
	 * Returns null when no promotion set is stored under the id; a failed lookup is only traced,
	 * never logged as an error.
	 */
	public PromotionSet getPromotionSet(String promotionSetId) {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if(isTraceEnabled) {
			logger.traceString("read promotion - " + promotionSetId);
		}
		PromotionSet promotionSet = getPersistenceHandler().getEntity(promotionSetId);
		if (promotionSet == null && isTraceEnabled) {
			logger.traceString("could not able to locate the promotion - " + promotionSetId);
		}
		return promotionSet;
	}
	
	/**
	 * The id supplied in the request is not kept: a new UUID replaces it once validation passes,
	 * and the creation time is the current formatted date. If validation fails, the FAILED audit
	 * event still carries the request's id and a null entity, because newPromotion is built only
	 * after validation.
	 */
	public PromotionSet createPromotionSet(PromotionSet promotionSet, String owner) throws Exception {
		PromotionSet newPromotion = null;
		String id = "";
		try {
			id = promotionSet.getId();
			validate(promotionSet);
			Map<String, List<String>> promotedAssets = promotionSet.getPromotedAssets();	
			String creationTime = CommonUtils.getFormattedDate(); 
			id = PGUuidStringGenerator.generate();

			newPromotion = new PromotionSet.Builder()
					.withId(id)
					.withDescription(promotionSet.getDescription())
					.withDestinationStages(promotionSet.getDestinationStages())
					.withPromotedAssets(promotedAssets)
					.withCreationTime(creationTime)
					.withOwner(owner).build();			

			// Save, then notify, then audit: if saving throws, no notification is sent and the
			// catch records a FAILED event.
			getPersistenceHandler().saveEntity(newPromotion.getId(), newPromotion);
			sendCreateNotification(newPromotion.getId());
			CoreUtils.createAuditlogEvent(id,AuditlogObjectType.PROMOTION_SET_MANAGEMENT.name(),
					newPromotion,AuditlogActionType.CREATE.name(),AuditlogEventStatus.SUCCESS,
					"Promotion set has been created successfully");
			return newPromotion;
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(id,AuditlogObjectType.PROMOTION_SET_MANAGEMENT.name(),
					newPromotion,AuditlogActionType.CREATE.name(),AuditlogEventStatus.FAILED,
					"Promotion set create operation has been failed");
			throw e;
		}		
	}

	/**
	 * Keeps the stored creation time when an entity with this id exists; otherwise the current
	 * date is used, so updating an unknown id stores it as a new entity. The owner is always
	 * replaced by the caller-supplied owner, and description, stages and assets all come from the
	 * request.
	 */
	public PromotionSet updatePromotionSet(PromotionSet promotionSet, String owner) throws Exception {
		PromotionSet newPromotion = null;
		String id = "";
		try {
			id = promotionSet.getId();
			validate(promotionSet);
			Map<String, List<String>> promotedAssets = promotionSet.getPromotedAssets();	
			PromotionSet existing = getPersistenceHandler().getEntity(promotionSet.getId());
			String creationTime = existing != null ? existing.getCreationTime() : CommonUtils.getFormattedDate(); 

			newPromotion = new PromotionSet.Builder()
					.withId(promotionSet.getId())
					.withDescription(promotionSet.getDescription())
					.withDestinationStages(promotionSet.getDestinationStages())
					.withPromotedAssets(promotedAssets)
					.withCreationTime(creationTime)
					.withOwner(owner).build();
			getPersistenceHandler().saveEntity(newPromotion.getId(), newPromotion);
			sendUpdateNotification(newPromotion.getId());

			CoreUtils.createAuditlogEvent(id,AuditlogObjectType.PROMOTION_SET_MANAGEMENT.name(),
					newPromotion,AuditlogActionType.UPDATE.name(),AuditlogEventStatus.SUCCESS,
					"Promotion set has been updated successfully");
			return newPromotion;

		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(id,AuditlogObjectType.PROMOTION_SET_MANAGEMENT.name(),
					newPromotion,AuditlogActionType.UPDATE.name(),AuditlogEventStatus.FAILED,
					"Promotion set update operation has been failed");
			throw e;
		}

	}

	/**
	 * No entity is loaded, so the audit event carries a small JSON object holding only the id. The
	 * method declares no checked exceptions, so the rethrow in the catch can only pass on
	 * unchecked ones.
	 */
	public void deletePromotionSet(String id) {
		JsonObject payload = new JsonObject(); 
		payload.addProperty("promotionId", id);
		try {
			getPersistenceHandler().deleteEntity(id);
			sendDeleteNotification(id);
			CoreUtils.createAuditlogEvent(id,AuditlogObjectType.PROMOTION_SET_MANAGEMENT.name(),
					payload.toString(),AuditlogActionType.PROMOTOTION_ENTRY_DELETE.name(),AuditlogEventStatus.SUCCESS,
					"Promotion set has been deleted successful");
		}
		catch (Exception e){
			CoreUtils.createAuditlogEvent(id,AuditlogObjectType.PROMOTION_SET_MANAGEMENT.name(),
					payload.toString(),AuditlogActionType.PROMOTOTION_ENTRY_DELETE.name(),AuditlogEventStatus.FAILED,
					"Promotion set delete operation has been failed");
			throw e;
		}
	}

	public List<PromotionSet> getAllPromotionSets() {
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}


	/**
	 * Rules, in order: destinationStages must be non-empty, each stage id must be known to
	 * StageManager, promotedAssets must be a non-empty map, and its lists must hold at least one
	 * asset in total. For example, {"apis": [], "policies": []} passes the map check but totals 0,
	 * so it is rejected.
	 */
	private void validate(PromotionSet promotionSet) throws BadRequestException {
		String inKey = "0011.0003";
		List<String> destinationStages = promotionSet.getDestinationStages();

		if(!CollectionUtils.neitherNullNorEmpty(destinationStages)) {
			logError(inKey, "promotionSet" , "destinationStages");
		}
		// Reached only with a non-empty list, because logError above throws on a null or empty
		// one.
		for (String stage : destinationStages) {
			if (stageManager.getStage(stage) == null) {
				logError("0011.0007", stage);
			}
		}

		Map<String, List<String>> promotedAssets = promotionSet.getPromotedAssets();

		if(promotedAssets==null || promotedAssets.isEmpty()) {
			logError(inKey, "promotedAssets");
		}
		int totalSize = 0;
		// Counts assets across all types; only the sum matters, so some types may have empty
		// lists.
		for(List<String> assetType : promotedAssets.values()) {
			totalSize += assetType.size();
		}
		
		if(totalSize==0) {
			logError("0011.0008");
		}
	}


	/**
	 * Always throws, which is what lets each check in validate end the operation on the spot.
	 */
	private void logError(String inKey, Object... params) throws BadRequestException {
		LocalizedMessage msg = LOG_RES.newMessage(inKey, params);
		logger.errorString(msg);
		throw new BadRequestException(msg.getMessage());
	}


}
