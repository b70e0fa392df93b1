package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesUpdateInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesUpdateResponse;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.RegisteredApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class to implement the registration of an applications to the API.
 * 
 */
public class RegisteredConsumerNamesDeployer extends BasicDeployer
{
    // message resources
    private static final PGLoggingResources LOG_RES =
        new PGLoggingResources(RegisteredConsumerNamesDeployer.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    /**
     * Update Registered Applications to API Passed keys...
     */
    private final static String UPDATE_REG_CONSUMER_PASS_MSG_KEY = "0030.0339";
    
    /**
     * Update Registered Applications to API Failed keys...
     */
    private final static String UPDATE_REG_CONSUMER_FAIL_MSG_KEY = "0030.0340";

    public final static String BEAN_NAME = "registeredConsumerNamesDeployer";

    /** Default messages to return on an update success or failure. */
    private static String UPDATE_PASS_MSG = null;
    /**
     * Both defaults start as null and are filled together on the first createResponse call; until
     * then the status-message fallbacks return null.
     */
    private static String UPDATE_FAIL_MSG = null;

    /**
     * Map RegisteredConsumerNamesUpdateInput objects to Application and then register the Application to an API.
     * 
     * @param responses ConsolidatedResponses
     * @param rcUpdateRequests Collection<RegisteredConsumerNamesUpdateInput>
     */
    public void registerToApplication(ConsolidatedResponses responses, Collection<RegisteredConsumerNamesUpdateInput> rcUpdateRequests, Collection<ConsumerApplicationUpdateInput> caRequests )
    {
        // Lets iterate through and validate each request and invoke the registration of Application to an API
        for (RegisteredConsumerNamesUpdateInput nextRequest : rcUpdateRequests)
        {
            // validate input request and throw exception before update a request.
            validateRequest(nextRequest);

            // make the call to register the request - create our response and add it to our responses
            RegisteredConsumerNamesUpdateResponse response = registerApplicationRequest(nextRequest, caRequests);
            // Each response is added before the next request is validated, so an
            // IllegalArgumentException from a later request leaves the earlier responses in place
            // and skips the remaining requests.
            responses.addRegisterdConsumerNamesUpdateResponse(response);
        }
    }

    /**
     * Validate a RegisteredConsumerNamesUpdateInput request. Throw an IllegalArgumentException if invalid.
     */
    private void validateRequest(RegisteredConsumerNamesUpdateInput inRequest)
    {
        LocalizedMessage msg = null;

        // A null request is rejected first, so the checks below may dereference it. The service
        // name and the consumer names are each rejected with the same message key when
        // eitherNullOrEmpty holds.
        if (inRequest == null)
        {
            Object[] params = { "update" };
            LOG_RES.logger().error("0030.0343", params);
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0343", params);
            throw new IllegalArgumentException(exceptMsg.getMessage());
        }

        if (CollectionUtils.eitherNullOrEmpty(inRequest.getServiceName()))
        {
            Object[] params = { "name" };
            LOG_RES.logger().error("0030.0344", params);
            msg = LOG_RES.newMessage("0030.0344", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        if (CollectionUtils.eitherNullOrEmpty(inRequest.getConsumerNames()))
        {
            Object[] params = { "application names" };
            LOG_RES.logger().error("0030.0344", params);
            msg = LOG_RES.newMessage("0030.0344", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

    }

    /**
     * Loads both default messages in one step, guarded only by the pass message; if that lookup
     * yields null, both are looked up again on the next call.
     */
    protected static void initStatusMessages()
    {
        if (UPDATE_PASS_MSG == null)
        {
            UPDATE_PASS_MSG = initStatusMessage(UPDATE_REG_CONSUMER_PASS_MSG_KEY);
            UPDATE_FAIL_MSG = initStatusMessage(UPDATE_REG_CONSUMER_FAIL_MSG_KEY);
        }
    }

    /**
     * Deploy an Application request
     *
     * @param inRequest RegisteredConsumerNamesUpdateInput
     * @return RegisteredConsumerNamesUpdateResponse
     */
    private RegisteredConsumerNamesUpdateResponse registerApplicationRequest(RegisteredConsumerNamesUpdateInput inRequest, Collection<ConsumerApplicationUpdateInput> caRequests )
    {
        RegisteredConsumerNamesUpdateResponse response = null;
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();

        try
        {
            String apiKey = inRequest.getServiceName();
            ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
            // Lets find the application with this name and register the applications to an API.
            final BaseGatewayAPI<?> api = engine.getAPI(apiKey);

            if (api != null)
            {
                // Every application currently associated with the API is detached first, so
                // afterwards the API is associated only with the applications re-registered below.
                // Names with no match in caRequests, or whose id the manager does not know, are
                // dropped without failing the request.
                List<String> applicationids = new ArrayList<String>();
                // unregister all the applications associated with this API
                unregisterAppsFromAPI(applicationMgr, apiKey);
                for (String consumerName: inRequest.getConsumerNames() )
                {
                	// find the application id 
                	String appId =  getAppId( consumerName, caRequests);
                	if ( appId != null )
                	{
                	  // check whether this application id exists in the applicationMgr
                	  Application application = applicationMgr.getApplication(appId);
                	  if ( application != null )
                	  {
                		  applicationids.add(appId);
                	  }
                	}
                }
                
                //associate all consumers that should be associated with the service/api.
                for (String applicationKey: applicationids )
                {
                	// Registration uses api.getId(), while the detach step above looks up and
                	// detaches by the service name.
                	applicationMgr.registerApplications(applicationKey, Arrays.asList(api.getId()));
                }
                response = createResponse(inRequest, DeployStatusCode.OK, null);
            }
            else
            {
                // An unknown API is reported as FAILED with the service name and modification
                // value, and nothing is detached.
                Object[] params = { inRequest.getServiceName(), inRequest.getModified() };
                LOG_RES.logger().info("0030.0346", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0346", params);
                response = createResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
            }
        }
        catch (Exception ex)
        {
            // Any exception, including a NullPointerException from a null consumer name or a null
            // caRequests, becomes a FAILED response instead of propagating. Detaching already done
            // before the exception is not undone.
            response = createResponse(inRequest, DeployStatusCode.FAILED, ex.getLocalizedMessage());
        }

        return response;
    }
    
    private String getAppId( String consumerName, Collection<ConsumerApplicationUpdateInput>  caRequests)
    {
    	// The first entry whose name equals the consumer name wins; a null consumerName throws a
    	// NullPointerException, which the caller catches.
    	for (ConsumerApplicationUpdateInput caRequest: caRequests)
    	{
    		if ( consumerName.equals(caRequest.getName()))
    		  return caRequest.getId();
    	}
    	
    	return null;
    }

    private void unregisterAppsFromAPI(ApplicationManager applicationMgr, String apiKey)
    {
        // get all the apps associated with this API
        // unassociate each of the apps from the API
        RegisteredApplicationManager regAppMgr = applicationMgr.getRegisteredApplicationManager();
        Collection<String> appKeys = regAppMgr.getAssociatedApplications(apiKey);

        // A null collection means there are no associations, so nothing is detached.
        if(appKeys != null)
        {
            for(String appKey : appKeys)
            {
                applicationMgr.unregisterApplications(appKey, Arrays.asList(apiKey));
            }
        }
    }

    /**
     * Create a response object with the given update request, status code, and message string
     * 
     * @param inRequest - RegisteredConsumerNamesUpdateInput
     * @param statusCode DeployStatusCode.OK on success, otherwise DeployStatusCode.FAILED.
     * @param inMsg optional
     * @return RegisteredConsumerNamesUpdateResponse object.
     */
    private RegisteredConsumerNamesUpdateResponse createResponse(RegisteredConsumerNamesUpdateInput inRequest, DeployStatusCode statusCode, String inMsg)
    {
        initStatusMessages();

        RegisteredConsumerNamesUpdateResponse returnResp = new RegisteredConsumerNamesUpdateResponse();
        
        // With a null request the response is returned empty, without a service name, status code
        // or message.
        if (inRequest != null)
        {
            returnResp.setServiceName(inRequest.getServiceName());
            returnResp.setConsumerNames(inRequest.getConsumerNames());
            returnResp.setStatusCode(statusCode.toString());

            if (DeployStatusCode.OK == statusCode)
            {
                // The given message is used when it is non-empty; otherwise the stored default is
                // used, which may still be null.
                returnResp.setStatusMessage(updateRegStatusMessageOrGoodDefault(inMsg));
            }
            else
            {
                returnResp.setStatusMessage(updateRegStatusMessageOrFailDefault(inMsg));
            }
        }
        return returnResp;
    }
    
    /**
     * Simply return the inMsg parameter if not empty, otherwise return the default success msg found in the system.
     * In turn, return an empty string or null if the default msg was never set in the initStatusMessages method.
     * @param inMsg String
     * @return String
     */
    private String updateRegStatusMessageOrGoodDefault(String inMsg)
    {
        return StringUtils.isEmpty(inMsg) ? UPDATE_PASS_MSG : inMsg;
    }

    /**
     * Simply return the inMsg parameter if not empty, otherwise return the default fail msg found in the system.
     * In turn, return an empty string or null if the default msg was never set in the initStatusMessages method.
     * @param inMsg String
     * @return String
     */
    private String updateRegStatusMessageOrFailDefault(String inMsg)
    {
        return StringUtils.isEmpty(inMsg) ? UPDATE_FAIL_MSG : inMsg;
    }
}
