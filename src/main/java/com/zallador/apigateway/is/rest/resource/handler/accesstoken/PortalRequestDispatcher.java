/*
 * Accepts POST data for the access-token resource: it turns the pipeline into a PortalEvent with
 * the converter that the "converterFactory" bean supplies for ResourceType.ACCESSTOKEN, logs the
 * event id, and passes the event to the PortalEventHandler singleton. PUT, GET and DELETE are
 * rejected.
 */
package com.zallador.apigateway.is.rest.resource.handler.accesstoken;

import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.managers.PortalEventHandler;
import com.zallador.apigateway.model.events.PortalEvent;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class PortalRequestDispatcher implements IResourceHandler {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationManager.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        Converter tokenConverter = getRequestTokenConverter();
        // The cast requires the ACCESSTOKEN converter to produce a PortalEvent; any other result
        // fails here with a ClassCastException before anything is logged or handled.
        PortalEvent event = (PortalEvent) tokenConverter.convertToObject(pipelineCursor);
        LOG_RES.logger().debugString("Portal data is converted to PortalEvent: " +  event.getEventId());
        PortalEventHandler eventHandler = PortalEventHandler.getInstance();
        eventHandler.handle(event);
    }

    private Converter getRequestTokenConverter() {
        // The factory is looked up in the bean registry on every request rather than kept in a
        // field.
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.ACCESSTOKEN);
    }

    public void handlePutRequest(IData pipeline) throws Exception {
        // Only POST is served; this handler and the GET and DELETE handlers throw
        // UnsupportedOperationException, so callers get an error instead of an empty response.
        throw new UnsupportedOperationException();

    }

    public void handleGetRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();

    }

    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }
    
}
