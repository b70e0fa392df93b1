/*
 * Adapts AbstractUserResourceHandler to IResourceHandler: POST, PUT and GET each forward the
 * pipeline to a parent overload, passing false for every extra flag. No handleDeleteRequest is
 * declared here, so DELETE uses whatever implementation is inherited.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.data.IData;

public class UserResourceHandler extends AbstractUserResourceHandler implements
        IResourceHandler {

    public UserResourceHandler() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handlePostRequest(com.wm.data.IData)
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        super.handlePostRequest(pipeline, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handlePutRequest(com.wm.data.IData)
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        super.handlePutRequest(pipeline, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handleGetRequest(com.wm.data.IData)
     */
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        // The GET overload takes two flags where POST and PUT take one; both are false here.
        super.handleGetRequest(pipeline, false, false);
    }

}
