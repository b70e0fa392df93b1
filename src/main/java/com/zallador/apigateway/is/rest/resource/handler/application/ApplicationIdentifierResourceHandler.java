/*
 * Handles the identifiers sub-resource of an application: POST adds identifiers parsed from the
 * request, GET lists them, and PUT and DELETE throw MethodNotAllowedException. POST and GET both
 * call authorize first, which loads the application and checks the current user against its owner.
 * They then clear the pipeline and write a flattened identifier list through writeToPipeline. A
 * shared instance comes from getInstance; the protected constructor permits subclasses, which may
 * override authorize.
 */
package com.zallador.apigateway.is.rest.resource.handler.application;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.is.converter.ApplicationIdentifierConverter;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.util.AuthorizationUtil;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.AuthorizationException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * This class handles API identifiers REST calls
 * 
 */
public class ApplicationIdentifierResourceHandler implements SubResourceHandler {
    /**
     * Created eagerly at class load and returned by getInstance.
     */
    private static ApplicationIdentifierResourceHandler instance = new ApplicationIdentifierResourceHandler();

    protected ApplicationIdentifierResourceHandler() {
    }

    public static ApplicationIdentifierResourceHandler getInstance() {
        return instance;
    }

    @Override
    public void handlePostRequest(IData pipeline, String applicationID) throws Exception {

        // Authorization runs before any input is read, so a missing application or a user who is
        // not permitted stops the call here.
        authorize(applicationID);

        IDataCursor pipelineCursor = pipeline.getCursor();
        IData identifiersData = IDataFactory.create();
        IDataCursor identifiersDataCur = identifiersData.getCursor();
        IData[] identifiers = IDataUtil.getIDataArray(pipelineCursor, "identifiers");
        IDataUtil.put(identifiersDataCur, "applicationID", applicationID);
        IDataUtil.put(identifiersDataCur, "identifiers", identifiers);
        IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
                .getInstance().getBean("applicationManager");
        Application app = null;
        // A null application ID short-circuits the existence check, leaving app null and ending in
        // "Incorrect application Id".
        if (applicationID != null && appManager.isApplicationExists(applicationID)) {
            app = appManager.getApplication(applicationID);
            // With no "identifiers" input, nothing is created, but the application's current
            // identifiers are still returned.
            if (identifiers != null) {
                ApplicationIdentifierConverter convertor = new ApplicationIdentifierConverter();
                for (IData iData : identifiers) {
                    IDataCursor identifierCursor = iData.getCursor();
                    ApplicationIdentifier appIdentifier = (ApplicationIdentifier) convertor
                            .convertToObject(identifierCursor);
                    // Each input entry is converted and appended to the application, and
                    // createIdentifiers is then called once with the updated application.
                    app.addIdentifier(appIdentifier);
                }
                appManager.createIdentifiers(app);

            }
        }
        if (app != null) {
            // The response is built from the identifier list read back from the application after
            // the additions.
            List<ApplicationIdentifier> createdAppIdentifiers = app.getIdentifiers();

            ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
                    .getInstance().getBean("serviceManager");

            // The cursor obtained before clearing is reused to write the response.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            writeToPipeline(pipelineCursor, createdAppIdentifiers);
        } else {
            throw new BadRequestException("Incorrect application Id");
        }

    }

    @Override
    public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        authorize(applicationID);
        IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
                .getInstance().getBean("applicationManager");
        // When the application does not exist, nothing is written and the pipeline is left as
        // received.
        if (appManager.isApplicationExists(applicationID)) {
            Application application = appManager.getApplication(applicationID);
            List<ApplicationIdentifier> identifiers = application.getIdentifiers();
            ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
                    .getInstance().getBean("serviceManager");
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            writeToPipeline(pipelineCursor, identifiers);
        }
    }

    @Override
    public void handlePutRequest(IData pipeline, String applicationId) throws Exception {
        throw new MethodNotAllowedException(
                " PUT not allowed for /applications/{applicationId}/identifiers");
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String applicationId) throws Exception {
        throw new MethodNotAllowedException(
                " DELETE not allowed for /applications/{applicationId}/identifiers");
    }


    /**
     * Produces one output entry per named pair, not per identifier. For example, identifiers with
     * 2 and 1 named values give an array of 3, where the first two share the same id and key. A
     * null or empty list writes no "identifiers" key.
     */
    private void writeToPipeline(IDataCursor pipelineCursor, List<ApplicationIdentifier> identifiers) {

        if (identifiers != null && !identifiers.isEmpty()) {
            // The total is summed in advance so that the array exactly fits every pair across all
            // identifiers.
            int size = identifiers.stream().mapToInt(id -> id.getNamedValues().size()).sum();
            IData[] createdIdentifiers = new IData[size];
            
            int i = 0;
            for (ApplicationIdentifier applicationIdentifier : identifiers) {
                for (ApplicationIdentifier.NamedPair pair : applicationIdentifier.getNamedValues()) {
                    createdIdentifiers[i] = IDataFactory.create();
                    // The post-increment moves i to the next slot after taking this entry's
                    // cursor.
                    IDataCursor identifierCursor = createdIdentifiers[i++].getCursor();
                    IDataUtil.put(identifierCursor, "id",
                            applicationIdentifier.getId());
                    IDataUtil.put(identifierCursor, "name",
                            pair.getName());
                    IDataUtil.put(identifierCursor, "key",
                            applicationIdentifier.getKey());
                    IDataUtil.put(identifierCursor, "value",
                            pair.getValues());
                }
            }
            IDataUtil.put(pipelineCursor, "identifiers", createdIdentifiers);
        }
    }

    /**
     * Throws BadRequestException when the application is not found and AuthorizationException when
     * AuthorizationUtil rejects the user for the owner. When it returns, the result is true.
     */
    protected boolean authorize(String applicationId) throws AuthorizationException, BadRequestException {
        IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
                .getInstance().getBean("applicationManager");
        Application application = appManager.getApplication(applicationId);

        if (application == null) {
            throw new BadRequestException("Application for given applicationID is not found");
        }

        User user = InvokeState.getCurrentUser();
        if(AuthorizationUtil.authorize(user, application.getOwner())){
            return true;
        }
        throw new AuthorizationException("User doesn't have permission to manage this application");
    }
    
}
