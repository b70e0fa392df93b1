/*
 * Serves the promotion-set REST resource in the same pattern as PromotionResourceHandler. Each
 * method reads $resourceID or the request fields from the Integration Server pipeline, calls the
 * promotionSetManager bean, clears the pipeline with pub.flow:clearPipeline, and writes the result
 * back through the PROMOTIONSET converter. POST creates a set using the current user's name, GET
 * returns one set or all of them, DELETE removes one and returns 204, and PUT updates an existing
 * set while keeping its stored owner.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import com.zallador.apigateway.api.model.stage.PromotionSet;
import com.zallador.apigateway.core.manager.PromotionSetManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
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
import com.wm.data.IDataUtil;

import java.util.Collection;

/**
 * Resource Handler implementation for Promotion Sets
 */

@SuppressWarnings("unused")
public class PromotionSetResourceHandler implements IResourceHandler {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PromotionSetResourceHandler.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    public PromotionSetResourceHandler() {
    }

    /**
     * Creates a promotion set from the pipeline fields and passes the current user's name to the
     * manager. BadRequestException passes through unchanged, and other Exceptions are logged under
     * 0011.0001 and wrapped. Unlike the promotion POST, Errors are not caught here. The pipeline
     * is cleared in finally, and the created set is written back if the manager returned one.
     */
    @Override
    @SuppressWarnings({
            "finally"
    })


    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        Converter converter = getPromotionSetConverter();
        PromotionSet promotionSet = null;
        try {
            // Conversion must run before the finally block clears the request fields it reads.
            promotionSet = (PromotionSet)converter.convertToObject(pipeline);
            PromotionSetManager manager = (PromotionSetManager)BeanConfigUtil.getInstance().getBean("promotionSetManager");
            promotionSet = manager.createPromotionSet(promotionSet, InvokeState.getCurrentUser().getName());

        } catch (BadRequestException e){
            throw e;
        } catch (Exception e) {
            LOG_RES.logger().error("0011.0001", new Object[]{MethodType.POST, e.getMessage()}, e.getCause());
            throw new Exception(e);
        }finally {
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        }
        if (promotionSet != null) {
            converter.convertToIData(promotionSet, cursor);
        }
        cursor.destroy();
    }

    /**
     * Uses the same branching as the promotion GET. Without $resourceID it lists all sets, leaving
     * the pipeline untouched when there are none. An id that matches nothing throws
     * NotFoundException, with 0011.0004 naming the type promotionSet.
     */
    @Override
    @SuppressWarnings({
            "finally"
    })

    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        PromotionSetManager manager = (PromotionSetManager) BeanConfigUtil.getInstance().getBean("promotionSetManager");
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        Converter converter= getPromotionSetConverter();
        if(id == null) {
            Collection<PromotionSet> promotions = manager.getAllPromotionSets();
            if (promotions != null && !promotions.isEmpty()) {
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                converter.convertToIDataArray(promotions.toArray(), (pipelineCursor));
            }
        } else {
            PromotionSet promotion = manager.getPromotionSet(id);
            if(promotion == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] {"promotionSet",id});
                LOG_RES.logger().info("0011.0004", new Object[] {"promotionSet",id});
                throw new NotFoundException(msg.getMessage());
            }
            // Cleared only after the lookup succeeds, so a not-found request keeps its pipeline.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            converter.convertToIData(promotion, pipelineCursor);
        }
        pipelineCursor.destroy();
    }

    /**
     * Rejects a request without $resourceID with MethodNotAllowedException and throws
     * NotFoundException for an unknown id. Otherwise it deletes by the id of the fetched set and
     * returns 204, leaving the pipeline contents as they were.
     */
    @Override
    @SuppressWarnings({
            "finally"
    })

    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        if(id == null){
            LocalizedMessage msg = LOG_RES.newMessage("0011.0006", new Object[]{ MethodType.DELETE });
            LOG_RES.logger().errorString(msg);
            throw new MethodNotAllowedException(msg.getMessage());
        } else {
            PromotionSetManager manager = (PromotionSetManager)BeanConfigUtil.getInstance().getBean("promotionSetManager");
            PromotionSet promotionSet = manager.getPromotionSet(id);
            if(promotionSet == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] {"promotionSet",id});
                LOG_RES.logger().info("0011.0004", new Object[] {"promotionSet",id});
                throw new NotFoundException(msg.getMessage());
            } else {
                LOG_RES.logger().trace("0011.8888", "Processing the delete request for promotion " + id);
                manager.deletePromotionSet(promotionSet.getId());
                pipelineCursor.destroy();
                return 204;
            }
        }
    }

    /**
     * Updates an existing promotion set. The stored set is fetched only to confirm it exists and
     * to keep its owner, which goes to updatePromotionSet in place of the current user's name. The
     * request fields are then converted, the pipeline is cleared in finally, and the updated set
     * is written back.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        // This cursor only reads the id. A second cursor is opened after the lookup to write the
        // output.
        pipelineCursor.destroy();
        PromotionSetManager manager = (PromotionSetManager)BeanConfigUtil.getInstance().getBean("promotionSetManager");
        PromotionSet promotionSet = null;
        if (id != null)
            promotionSet = manager.getPromotionSet(id);
        // A missing id and an unknown id both end here. So PUT on the collection path gives
        // NotFoundException, whereas DELETE there gives MethodNotAllowedException.
        if (promotionSet == null) {
            String message = "PromotionSet with ID " + id + " not exists";
            LOG_RES.logger().error("0005.0039", new Object[]{id});
            throw new NotFoundException(message);
        }
        String owner = promotionSet.getOwner();
        IDataCursor cursor = pipeline.getCursor();
        Converter converter = getPromotionSetConverter();
        try {
            // The fetched set is replaced by the one built from the request, and only its owner
            // carries over into the update.
            promotionSet = (PromotionSet) converter.convertToObject(pipeline);
            promotionSet = manager.updatePromotionSet(promotionSet, owner);
        } catch (BadRequestException e){
            throw e;
        } catch (Exception e) {
            LOG_RES.logger().error("0011.0001", new Object[]{MethodType.PUT, e.getMessage()}, e.getCause());
            throw new Exception(e);
        }finally {
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        }
        if (promotionSet != null) {
            converter.convertToIData(promotionSet, cursor);
        }
        cursor.destroy();
    }

    /**
     * Fetches the converter for ResourceType.PROMOTIONSET on each call, for both reading requests
     * and writing responses.
     */
    private Converter getPromotionSetConverter(){
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance()
                .getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PROMOTIONSET);
    }
}
