/*
 * Exposes one static service that hands the incoming pipeline to the login resource handler from a
 * bean-configured factory, and turns any failure into a 500 response status.
 */
package apigateway;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

// -----( CLASS: apigateway.login

public final class login
{
	static final login _instance = new login();
	
	static login _newInstance(){ return new login(); }
	
	static login _cast(Object o){ return (login)o; }
	
	// ---( service methods )---
	
	public static final void validateUser (IData pipeline) throws ServiceException
	{
		// --- <<IS-START(validateUser)>> ---
		try {
			// The factory is looked up from the bean configuration on every call; a wrong bean
			// type fails the cast and lands in the catch below.
			RestResourceHandlerFactory resourceHandlerFactory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance().
					getBean("restResourceHandlerFactory");
			IResourceHandler resourceHandler = resourceHandlerFactory.getResourceHandler(ResourceType.LOGIN);
			resourceHandler.handleGetRequest(pipeline);
		} catch (Exception ex) {
			// Every exception ends here: nothing is logged or rethrown, so callers see only the
			// 500 status.
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500);
		}
		// --- <<IS-END>> ---

                
	}
}
