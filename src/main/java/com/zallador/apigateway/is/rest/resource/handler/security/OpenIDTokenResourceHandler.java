/*
 * Rejects every request method on the OpenID token resource by throwing
 * UnsupportedOperationException. The GET message directs callers to the APIGateway documentation
 * on configuring OpenID. The other methods give no text.
 */
package com.zallador.apigateway.is.rest.resource.handler.security;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.data.IData;

public class OpenIDTokenResourceHandler implements IResourceHandler {

   @Override
   public void handlePostRequest(IData pipeline) throws Exception {
      throw new UnsupportedOperationException();

   }

   @Override
   public void handlePutRequest(IData pipeline) throws Exception {
      throw new UnsupportedOperationException();
   }

   @Override
   public void handleGetRequest(IData pipeline) throws Exception {
         // GET is the only method here that explains the refusal.
         throw new UnsupportedOperationException("This is no longer supported. Refer APIGateway documentation on how to configure OpenID.");
   }
   
   @Override
   public int handleDeleteRequest(IData pipeline) throws Exception {
      // Throws before any status code could be returned.
      throw new UnsupportedOperationException();
   }
   
   /**
    * PATCH is also overridden, so it throws instead of using the interface's own handling.
    */
   @Override
	public void handlePatchRequest(IData pipeline) throws Exception {
	   throw new UnsupportedOperationException();
	}

}
