/*
 * Serves the promotion REST resource on the Integration Server pipeline. Each handler reads
 * request values from the pipeline IData, looks up the promotionManager and converterFactory beans
 * through BeanConfigUtil, and writes its response back into the same pipeline. POST either
 * computes the dependencies of the promoted assets or creates a promotion, GET returns one
 * promotion or all of them, and DELETE removes one and returns 204. Before writing a result, POST
 * and GET clear the pipeline with pub.flow:clearPipeline so request fields are not echoed back.
 * The cursor opened at the start of a handler is kept and reused to write output after the clear.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.stage.Promotion;
import com.zallador.apigateway.core.manager.PromotionManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Resource Handler implementation for Promotions
 */

@SuppressWarnings("unused")
public class PromotionResourceHandler implements IResourceHandler {
    /**
     * Logging resources for the stage-management facility. Message codes such as 0011.0004 resolve
     * through it both for log entries and for the localized text of thrown exceptions.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PromotionResourceHandler.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    public PromotionResourceHandler() {
    }

    /**
     * Handles POST /promotion in one of two modes. When the pipeline holds dependencies=true, the
     * request body is used only to compute the dependencies of its promoted assets. Otherwise a
     * promotion is created for the current Integration Server user with the overwrite flags taken
     * from the query. The outcome is written to the pipeline only after the finally block has
     * cleared it.
     */
    @Override
    @SuppressWarnings({
            "finally"
    })
    @Path(value = "/promotion", operations = @ApiOperation(
            httpMethod = "POST",
            authorizations = @Authorization("Basic"),
            nickname = "createPromotion",
            value = "Promote set of assets to a list of destination stages",
            consumes = "application/json",
            produces = "application/json",
            params = {
                    @Parameter(value = "Promotion request payload", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.stage.Promotion"),
                    @Parameter(paramType = "query", name = "fixingMissingVersions", dataType = "string", allowableValues = "true,false", value = "Option to fix the API version history. The discrepancy between" +
                            "the asset versions in the source and target stages, if any, are fixed. The default value is false"),
                    @Parameter(value = "Option to overwrite the assets except aliases in the destination stage during asset promotion. The default value is false", name = "overwrite", paramType = "query", dataType = "boolean", example = "true", allowableValues = "true,false"),
                    @Parameter(value = "Option to overwrite the asset type \'alias\' in the destination stage during asset promotion. The default value is \'false\'. This parameter takes precedence over the \'overwrite\' parameter.", name = "overwriteAlias", paramType = "query", dataType = "boolean", example = "true", allowableValues = "true,false")
            },
            responses = {
                    @ApiResponse(code = 200, message = "Returns the created promotion object", response = Promotion.class, addExamples = false),
                    @ApiResponse(code = 400, message ="This status code shows when the user missed the mandatory fields like destinationStages, promotedAssets in the request or provide a invalid request body"),
                    @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")
            }))
    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        Converter converter = getPromotionConverter();
        String dependenciesValue = IDataUtil.getString(cursor,"dependencies");
        // Only the exact lowercase string "true" selects dependency mode. A value such as "True",
        // or no value at all, creates a promotion instead.
        boolean getDependencies = dependenciesValue != null && "true".equals(dependenciesValue);
        // Starts as an empty document and is replaced only in dependency mode, so it is what ends
        // up under the "dependencies" key.
        IData result = IDataFactory.create();
        Promotion promotion = null;
        try {
            // Reads the request fields from the pipeline into a Promotion. This must happen before
            // clearPipeline in the finally block removes those fields.
            promotion = (Promotion)converter.convertToObject(pipeline);
            PromotionManager manager = (PromotionManager)BeanConfigUtil.getInstance().getBean("promotionManager");
            if(getDependencies){
                Map<String, List<Map<String, String>>> dependencies = manager.getDependencies(promotion.getPromotedAssets());
                // The map is serialized with Jackson and parsed back, so the response holds a
                // nested IData document rather than raw Java collections.
                String dependenciesStr = new ObjectMapper().writeValueAsString(dependencies);
                result = APIGatewayServiceResponseUtils.getInstance().jsonStringToDocument(dependenciesStr);
            }else {
                String overwrite = IDataUtil.getString(cursor,"overwrite");
                // Unlike the two overwrite flags, fixingMissingVersions is read with
                // IDataUtil.getBoolean and falls back to false when absent.
                boolean closeVersionGaps = IDataUtil.getBoolean(cursor, "fixingMissingVersions", false);
                String overwriteAlias = IDataUtil.getString(cursor,"overwriteAlias");
                // overwrite is true only for "true" in any letter case. overwriteAlias is true
                // only for "true" in any case, so leaving it out keeps existing aliases.
                // For example, overwrite=TRUE with no overwriteAlias gives true and false.
                promotion = manager.createPromotion(promotion, InvokeState.getCurrentUser().getName(), "true".equalsIgnoreCase(overwrite), "true".equalsIgnoreCase(overwriteAlias), closeVersionGaps);
            }
        } catch (BadRequestException e){
          // Bad requests are rethrown unchanged so their type survives, rather than being wrapped
          // like the failures below.
          throw e;
        } catch (Throwable e) {
            // Any other failure, including Errors because this catches Throwable, is logged under
            // 0011.0001 with the POST method and the message, then wrapped in a plain Exception.
            LOG_RES.logger().error("0011.0001", new Object[]{MethodType.POST, e.getMessage()}, e.getCause());
            throw new Exception(e);
        }finally {
            // Runs on success and on failure alike. The request fields are therefore gone from the
            // pipeline both before output is written and when an exception propagates.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        }
        // In create mode the returned promotion is written through the converter, and nothing is
        // written if the manager returned null. In dependency mode the document goes under the
        // single key "dependencies".
        if(!getDependencies){
            if (promotion != null) {
                converter.convertToIData(promotion, cursor);
            }
        }
        else {
            IDataUtil.put(cursor, "dependencies", result);
        }
        // Releases the cursor that was kept open across clearPipeline and used for the output.
        cursor.destroy();
    }

    /**
     * Handles GET /promotion and GET /promotion/{promotionId}, told apart by whether the pipeline
     * carries $resourceID. Without an id, all promotions are written as an array. If the manager
     * returns null or an empty collection, the pipeline is neither cleared nor written. With an
     * id, a missing promotion is logged at info level under 0011.0004 and raises
     * NotFoundException, while a found one replaces the pipeline contents.
     */
    @Override
    @SuppressWarnings({
            "finally"
    })
    @Paths({
            @Path(value = "/promotion", operations = @ApiOperation(
                    httpMethod = "GET",
                    authorizations = @Authorization("Basic"),
                    nickname = "getPromotions",
                    value = "This REST operation is used to retrieve the promotions history with each promotion entry provides the promotion name, promoted by whom, when it's promoted and the promoted assets status",
                    produces = "application/json",
                    responses = {
                            @ApiResponse(code = 200, message = "Returns the list of all promotions", response = Promotion.class, responseContainer = "List", addExamples = false),
                            @ApiResponse(code = 401)
            })),
            @Path(value = "/promotion/{promotionId}", operations = @ApiOperation(
                    httpMethod = "GET",
                    authorizations = @Authorization("Basic"),
                    nickname = "getPromotion",
                    value = "Retrieve a promotion based on the promotion id.",
                    produces = "application/json",
                    params = @Parameter(value = "Promotion Id for the promotion to be retrieved", name = "promotionId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                    responses = {
                            @ApiResponse(code = 200, message = "Returns the promotion based on the promotionId.", response = Promotion.class, addExamples = true),
                            @ApiResponse(code = 404, message = "This status code indicates that the promotionId specified is not found in the API Gateway"),
                            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")
            }))
    })
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        PromotionManager manager = (PromotionManager) BeanConfigUtil.getInstance().getBean("promotionManager");
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        Converter converter= getPromotionConverter();
        if(id == null) {
            Collection<Promotion> promotions = manager.getAllPromotions();
            if (promotions != null && !promotions.isEmpty()) {
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                // The collection is converted to an Object array and written through the same
                // cursor that read $resourceID.
                converter.convertToIDataArray(promotions.toArray(), (pipelineCursor));
            }
        } else {
            Promotion promotion = manager.getPromotion(id);
            if(promotion == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] {"promotion",id});
                LOG_RES.logger().info("0011.0004", new Object[] {"promotion",id});
                throw new NotFoundException(msg.getMessage());
            }
            // Cleared only once a match exists, so the not-found path above throws with the
            // request pipeline untouched.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            converter.convertToIData(promotion, pipelineCursor);
        }
        pipelineCursor.destroy();
    }

    /**
     * Handles DELETE /promotion/{promotionId} and returns 204 on success. A request without
     * $resourceID is rejected with MethodNotAllowedException (0011.0006), so the collection path
     * cannot delete anything. An unknown id gives NotFoundException. Unlike POST and GET, this
     * handler never clears the pipeline.
     */
    @Override
    @SuppressWarnings({
            "finally"
    })
    @Path(value = "/promotion/{promotionId}", operations = @ApiOperation(
            httpMethod = "DELETE",
            authorizations = @Authorization("Basic"),
            nickname = "deletePromotion",
            value ="Delete the promotion",
            params = @Parameter(value = "Promotion Id for the promotion to be deleted", name = "promotionId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
            responses = {
                    @ApiResponse(code = 404, message ="This status code indicates that the promotionId specified is not found in the API Gateway"),
                    @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API"),
                    @ApiResponse(code = 204, message = "Success")
            }))
    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        if(id == null){
            LocalizedMessage msg = LOG_RES.newMessage("0011.0006", new Object[]{ MethodType.DELETE });
            LOG_RES.logger().errorString(msg);
            throw new MethodNotAllowedException(msg.getMessage());
        } else {
            PromotionManager manager = (PromotionManager)BeanConfigUtil.getInstance().getBean("promotionManager");
            Promotion promotion = manager.getPromotion(id);
            if(promotion == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] {"promotion",id});
                LOG_RES.logger().info("0011.0004", new Object[] {"promotion",id});
                throw new NotFoundException(msg.getMessage());
            } else {
                LOG_RES.logger().trace("0011.8888", "Processing the delete request for promotion " + id);
                // Deletes by the id stored on the fetched promotion, which exists only after the
                // lookup above has succeeded.
                manager.deletePromotion(promotion.getId());
                pipelineCursor.destroy();
                return 204;
            }
        }
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
    }

    /**
     * Fetches the converter for ResourceType.PROMOTION on each call. POST and GET use it both to
     * read the pipeline into a Promotion and to write promotions back.
     */
    private Converter getPromotionConverter(){
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance()
                .getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PROMOTION);
    }
}
