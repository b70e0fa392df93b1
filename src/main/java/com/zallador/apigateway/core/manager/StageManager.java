/*
 * Manages stages, each with a URL, credentials and key aliases. Every write goes through the
 * inherited persistence handler and sends a notification. Each write also records a success or
 * failure audit event under PROMOTION_MANAGEMENT, and any exception is rethrown after its failure
 * event. Passwords are kept in a separate secret store under the key "stage" plus the stage id,
 * and the saved Stage holds only the masked value read back from that store. Create and update
 * reject denied URLs and duplicate names before writing anything.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.stage.Stage;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;

public class StageManager extends BaseManager<Stage> {
    public static final String BEAN_NAME = "stageManager";
    private final static PGLoggingResources LOG_RES = new PGLoggingResources(StageManager.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
    /**
     * Used for the denied-URL checks, which raise a bad-request error through
     * logAndThrowException. Duplicate names go through LOG_RES and logError instead.
     */
    private static LogUtils log = new LogUtils(StageManager.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * These three secret-store helpers are static and shared by every instance. The writer,
     * cleaner and masked reader all use the same "stage" + id key scheme.
     */
    private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
    private static PassmanStore.PassmanStoreCleaner passmanStoreCleaner = new PassmanStore.PassmanStoreCleaner();
    private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();


    public StageManager() {
        super(NotifierType.STAGE_MANAGER, GatewayEntityType.STAGES);
    }

    public Stage getStage(String stageId){
        // A null id returns null before any logging or lookup.
        if(stageId == null) { return null; }

        boolean isTraceEnabled = logger.isTraceEnabled();
        if (isTraceEnabled) {
            logger.traceString("read stage - " + stageId);
        }
        Stage stage = getPersistenceHandler().getEntity(stageId);
        if (stage == null) {
            if (isTraceEnabled) {
                logger.traceString("could not able to locate the stage - " + stageId);
            }
        }

        return stage;
    }

    public Stage createStage(Stage stage) throws Exception{
        // A null stage returns null without an audit event.
        if (stage == null) { return null; }

        Stage newStage = null;
        // The id starts empty, so a failure before an id is generated is audited with "" as the id
        // and a null stage.
        String id = "";
        try {
            // The URL deny check comes first, so a denied URL is reported even when the name is
            // also a duplicate.
            if (CommonUtils.isIPDenied(stage.getUrl())) {
                log.logAndThrowException("0011.0014", new Object[]{"Create", stage.getUrl()}, "info", "badRequest");
            }
            isStageExists(stage.getName());

            id = PGUuidStringGenerator.generate();
            // The secret is stored before the entity is built, because the builder reads the
            // masked value back under the same key.
            passmanStoreWriter.storeSecret(stage.getPassword(), "stage" + id);

            newStage = new Stage.Builder()
                    .withId(id)
                    .withName(stage.getName())
                    .withDescription(stage.getDescription())
                    .withUrl(stage.getUrl())
                    .withUsername(stage.getUsername())
                    .withPassword(maskedPwdReader.readSecret("stage" + id))
                    .withKeystoreAlias(stage.getKeystoreAlias())
                    .withKeyAlias(stage.getKeyAlias())
                    .build();

            getPersistenceHandler().saveEntity(newStage.getId(), newStage);
            sendCreateNotification(newStage.getId());

            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
                    newStage, AuditlogActionType.CREATE.name(),
                    AuditlogEventStatus.SUCCESS, "Stage has been created successfully");

        } catch (Exception e) {
            // The failure event records newStage, which is still null if the failure happened
            // before the build.
            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
                    newStage, AuditlogActionType.CREATE.name(),
                    AuditlogEventStatus.FAILED, "Stage create operation has been failed");

            throw e;
        }

        return newStage;
    }

    public Stage updateStage(Stage stage, String id) throws Exception {
        Stage newStage = null;
        try {
            // An unknown id returns null before the try block's catch runs, so no audit event is
            // written.
            Stage oldStage = getStage(id);

            if (oldStage == null) {
                return null;
            }

            // The deny check runs only when the URL changes, so a stage whose unchanged URL is now
            // denied can still be updated.
            if (!oldStage.getUrl().equals(stage.getUrl()) && CommonUtils.isIPDenied(stage.getUrl())) {
                log.logAndThrowException("0011.0014", new Object[]{"Update", stage.getUrl()}, "info", "badRequest");
            }

            if (!oldStage.getName().equals(stage.getName())) {
                isStageExists(stage.getName());
            }

            // When a client sends back the masked password it got from a read, the values are
            // equal and the stored secret is kept. Any other value is treated as a new password
            // and written.
            if (!stage.getPassword().equals(maskedPwdReader.readSecret("stage" + id))) {
                passmanStoreWriter.storeSecret(stage.getPassword(), "stage" + id);
            }

            newStage = new Stage.Builder()
                    .withId(id)
                    .withName(stage.getName())
                    .withDescription(stage.getDescription())
                    .withUrl(stage.getUrl())
                    .withUsername(stage.getUsername())
                    .withPassword(maskedPwdReader.readSecret("stage" + id))
                    .withKeystoreAlias(stage.getKeystoreAlias())
                    .withKeyAlias(stage.getKeyAlias())
                    .build();


            getPersistenceHandler().saveEntity(id, newStage);
            sendUpdateNotification(id);

            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
                    newStage, AuditlogActionType.UPDATE.name(),
                    AuditlogEventStatus.SUCCESS, "Stage has been updated successfully");

        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
                    newStage, AuditlogActionType.UPDATE.name(),
                    AuditlogEventStatus.FAILED, "Stage update operation has been failed");

            throw e;
        }

        return newStage;
    }

    public void deleteStage(String id){
        // The audit object is this small payload with only the stage id, because the stage is not
        // loaded before deletion.
        JsonObject payload = new JsonObject();
        payload.addProperty("stageId", id);
        try {
            // The steps run in order: entity, then secret, then notification. If a later step
            // fails, the earlier ones stay done, a FAILED event is written and the exception is
            // rethrown.
            getPersistenceHandler().deleteEntity(id);
            passmanStoreCleaner.removeSecret("stage" + id);
            sendDeleteNotification(id);

            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
                    payload.toString(), AuditlogActionType.DELETE.name(),
                    AuditlogEventStatus.SUCCESS, "Stage has been deleted successfully");

        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
                    payload.toString(), AuditlogActionType.DELETE.name(),
                    AuditlogEventStatus.FAILED, "Stage delete operation has been failed");
            throw e;
        }
    }

    public List<Stage> getAllStages(){
         return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }

    private void logError(String inKey, Object ... params) throws BadRequestException{
        LocalizedMessage msg = LOG_RES.newMessage(inKey, params);
        logger.errorString(msg);
        throw new BadRequestException(msg.getMessage());
    }

    public void isStageExists(String stageName) throws BadRequestException {
        List<Stage> stages = getAllStages();
        // A null result from the handler counts as no stages, so the name is accepted.
        if(stages == null) return;
        for(Stage eachStage: stages) {
            // Names are compared exactly, and the first match throws BadRequestException through
            // logError with key 0011.0002.
            if (stageName.equals(eachStage.getName())) {
                logError("0011.0002", "stage", stageName);
            }
        }
    }

}
