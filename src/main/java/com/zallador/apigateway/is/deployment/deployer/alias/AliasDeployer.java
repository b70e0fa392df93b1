/*
 * Applies batches of alias update and remove requests and adds one response per request to a
 * shared ConsolidatedResponses. For an update, the request is first validated. A creator matching
 * its alias type is then chosen, and the alias is looked up by its key with removeUddiPrefix
 * applied. A missing alias is created and an existing one is updated through that creator, which
 * persists it through the alias manager. For a remove, the alias is deleted by the same
 * prefix-stripped key. Most failures become FAILED responses rather than exceptions, so one bad
 * request does not stop the batch; a null request throws instead and ends the loop.
 */
package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveResponse;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateResponse;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.is.deployment.deployer.BasicDeployer;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;

/**
 * Holds no per-call state beyond the static logging resources; the alias manager is fetched from
 * the bean registry inside each call, so one instance can serve repeated batches.
 */
public class AliasDeployer  extends BasicDeployer
{
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasDeployer.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    /**
     * the spring bean name for this class
     */
    public static final String BEAN_NAME = "aliasDeployer";

    /**
     * generate a debug log message if no alias update requests are found
     * 
     * @param updateRequests
     *        MUST be non-null
     * @param responses
     *        MUST be non-null
     */
    public void updateAliases(Collection<AliasUpdateRequest> updateRequests, ConsolidatedResponses responses)
    {
        // An empty collection adds nothing to responses and only logs at debug level; a null
        // collection throws NullPointerException here.
        if (!updateRequests.isEmpty())
        {
            for (AliasUpdateRequest nextRequest : updateRequests)
            {
                // updateAlias returns a response for every non-null request, successful or not, so
                // responses gets one entry per request; a null element makes validateRequest
                // throw, which keeps the responses already added and skips the rest.
                AliasUpdateResponse response = updateAlias(nextRequest);
                responses.addAliasUpdateResponse(response);
            }
        }
        else
        {
            LOG_RES.logger().debug("0030.1344");
        }
    }

    /**
     * generate a DEBUG log message if no alias remove requests are found
     * 
     * @param responses
     * @param aliasRemoveRequest
     */
    public void removeAliases(ConsolidatedResponses responses, Collection<AliasRemoveRequest> aliasRemoveRequest)
    {
        // Same pattern as updateAliases, with the collection as the second parameter.
        if (!aliasRemoveRequest.isEmpty())
        {
            for (AliasRemoveRequest nextRequest : aliasRemoveRequest)
            {
                // removeAlias throws only for a null element; a failed delete still yields a
                // FAILED response that is added here.
                AliasRemoveResponse nextResp = removeAlias(nextRequest);
                responses.addAliasRemoveResponse(nextResp);
            }
        }
        else
        {
            LOG_RES.logger().debug("0030.1346");
        }
    }

    /**
     * @param request
     * @return an AliasUpdateResponse
     *         <p>
     *         non-null request.name ensured
     */
    protected AliasUpdateResponse updateAlias(AliasUpdateRequest request)
    {
        // Fetched from the bean registry on each call rather than held in a field.
        final AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

        // A null result means the request passed every check; a non-null one is already a FAILED
        // response and is returned as is.
        AliasUpdateResponse response = validateRequest(request);
        // see if error was detected with the given request
        if (response == null)
        {
            if (LOG_RES.logger().isTraceEnabled())
            {
                Object[] params = { request.getName(), request.getAliasType() };
                LOG_RES.logger().trace("0030.0402", params);
            }
            try
            {
                BasicAliasCreator basicAliasDeployer = null;

                // validateRequest has ruled out a null alias type, which would otherwise throw
                // NullPointerException in this switch. The creator is a raw type, so a request
                // whose subclass does not match the chosen creator fails only when the creator is
                // called, inside the try, and ends as a FAILED response.
                switch (request.getAliasType())
                {
                    case simple:
                        basicAliasDeployer = new SimpleAliasCreator();
                        break;

                    case endpoint:
                        basicAliasDeployer = new EndpointAliasCreator();
                        break;

                    case httpTransportSecurity:
                        basicAliasDeployer = new HTTPTransportSecurityAliasCreator();
                        break;

                    case transformation:
                        basicAliasDeployer = new TransformationAliasCreator();
                        break;
                        
                    case webmethods:
                        basicAliasDeployer = new WebmethodsAliasCreator();
                        break;
                    // An alias type without a creator is logged and answered with a FAILED
                    // response without touching the alias manager.
                    default:
                        Object[] params = { request.getAliasType() };
                        LOG_RES.logger().error("0030.0302", params);
                        LocalizedMessage msg = LOG_RES.newMessage("0030.0302", params);
                        return createFailedResponse(request, new IllegalArgumentException(msg.getMessage()));

                }
                // The existing alias is found by the request key with removeUddiPrefix applied,
                // the same value that createIdAndUpdateAlias sets as the id of a new alias.
                Alias alias = aliasManager.getAliasById(CollectionUtils.removeUddiPrefix(request.getKey()));
                if (alias == null)
                {
                    // No alias has this id but one with the same name exists, so a create would
                    // clash and the request fails instead; for example key A with name x, while an
                    // alias with key B already has name x.
                    if (aliasManager.getAlias(request.getName()) != null)
                    {
                        Object[] params = { request.getName() };
                        LOG_RES.logger().error("0030.0306", params);
                        LocalizedMessage msg = LOG_RES.newMessage("0030.0306", params);

                        return createFailedResponse(request, new IllegalArgumentException(msg.getMessage()));
                    }

                    // Builds the alias from the request, then persists it through the alias
                    // manager.
                    basicAliasDeployer.doCreateAlias(request);
                }
                else
                {
                    // Persists only when the creator's isSame finds a difference; an unchanged
                    // alias still gets an OK response.
                    basicAliasDeployer.doUpdateAlias(request, alias);
                }

                // An OK response carries no message, since null is passed through.
                response = createResponse(request, DeployStatusCode.OK, null);
            }
            catch (Exception ex)
            {
                // Any exception from the creators or the alias manager, including their
                // IllegalArgumentExceptions for bad content, becomes a FAILED response naming the
                // exception type and text.
                response = createFailedResponse(request, ex);
            }
        }

        return response;
    }

    /**
     * @see AliasRemoveResponse
     * @param inRequest
     *        note that this method ensures non-null inRequest, does not ensure non-null inRequest.name
     * @return a non-null AliasRemoveResponse
     */
    private AliasRemoveResponse removeAlias(AliasRemoveRequest inRequest)
    {
        final AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

        AliasRemoveResponse response = null;
        // Unlike a failed delete, a null request is not turned into a response; the exception
        // leaves removeAliases.
        if (inRequest == null)
        {
            Object[] params = { "AliasRemoveResponse" };
            LOG_RES.logger().error("0030.0301", params);

            LocalizedMessage msg = LOG_RES.newMessage("0030.0301", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        // The name is used only in log and response text; deletion goes by key, so a null name is
        // not checked.
        String aliasName = inRequest.getName();

        if (LOG_RES.logger().isTraceEnabled())
        {
            Object[] params = { "remove", aliasName };
            LOG_RES.logger().trace("0030.0304", params);
        }

        try
        {
            aliasManager.deleteAlias(CollectionUtils.removeUddiPrefix(inRequest.getKey()));

            LOG_RES.logger().info("0030.0411", new Object[]
            { aliasName });
            String msg = LOG_RES.newMessage("0030.0411", new Object[]
            { aliasName }).getMessage();

            // The OK response carries the same localized text that was logged at info level.
            response = createRemoveResponse(inRequest, DeployStatusCode.OK, msg);
        }
        catch (Exception e)
        {
            // Any failure is logged as a warning with the exception type and message and reported
            // as FAILED, so the batch continues.
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };
            LOG_RES.logger().warn("0030.0139", params);

            LocalizedMessage msg = LOG_RES.newMessage("0030.0139", params);
            response = createRemoveResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
        }

        return response;
    }

    /**
     * @param inRequest
     *        the AliasUpdateRequest to check for various problems
     * @return null signals NO problem otherwise, a response with the appropriate error message
     */
    protected AliasUpdateResponse validateRequest(AliasUpdateRequest inRequest)
    {
        // Stays null unless a field check fails.
        LocalizedMessage msg = null;

        // Checks run in the order name, key, type, and only the first missing one is reported; a
        // null request throws instead of returning a response.
        if (inRequest == null)
        {
            Object[] params = { "update" };
            LOG_RES.logger().error("0030.1345", params);
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.1345", params);
            throw new IllegalArgumentException(exceptMsg.getMessage());
        }
        else if (CollectionUtils.eitherNullOrEmpty(inRequest.getName()))
        {
            // eitherNullOrEmpty treats an empty name like a missing one; the key check below does
            // the same.
            Object[] params = { "name" };
            LOG_RES.logger().error("0030.0398", params);
            msg = LOG_RES.newMessage("0030.0398", params);
        }
        else if (CollectionUtils.eitherNullOrEmpty(inRequest.getKey()))
        {
            Object[] params = { "key" };
            LOG_RES.logger().error("0030.0398", params);
            msg = LOG_RES.newMessage("0030.0398", params);
        }
        else if (inRequest.getAliasType() == null)
        {
            Object[] params = { "type" };
            LOG_RES.logger().error("0030.0398", params);
            msg = LOG_RES.newMessage("0030.0398", params);
        }

        // createResponse is used here rather than createFailedResponse, so the message is the
        // localized validation text, not an exception description.
        return (msg == null) ? null : createResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
    }

    /**
     * @param inRequest
     * @param inExcept
     * @return a non-null response carrying inRequest's key, the FAILED status code
     *         and a message describing inExcept
     */
    private AliasUpdateResponse createFailedResponse(AliasUpdateRequest inRequest, Throwable inExcept)
    {
        // Sets key and status directly, unlike createResponse, which hands the status over to
        // createResponseStatus.
        AliasUpdateResponse response = new AliasUpdateResponse();
        response.setKey(inRequest.getKey());
        response.setStatusCode(DeployStatusCode.FAILED.toString());
        String msg = constructFailureMessage(inExcept);

        response.setStatusMessage(msg);

        return response;
    }

    /**
     * @param inExcept
     * @return the stringified type and message of inExcept
     */
    private String constructFailureMessage(Throwable inExcept)
    {
        StringBuilder buff = new StringBuilder();
        if (inExcept == null)
        {
            // A null throwable still yields a non-null message.
            buff.append("caught NULL exception???");
        }
        else
        {
            // For example, an IllegalArgumentException with message bad gives caught this:
            // type(java.lang.IllegalArgumentException) msg(bad); a null message prints as
            // msg(null).
            buff.append("caught this: type(");
            buff.append(inExcept.getClass().getName()).append(") msg(");
            buff.append(inExcept.getLocalizedMessage()).append(")");
        }

        return buff.toString();
    }

    /**
     * @param inRequest
     * @param statusCode
     * @param inMsg
     * @return an AliasUpdateResponse wholly and accurately reflecting the given values
     */
    protected AliasUpdateResponse createResponse(IBasicDeploymentInput inRequest, DeployStatusCode statusCode, String inMsg)
    {
        AliasUpdateResponse returnResp = new AliasUpdateResponse();
        // A null request yields an empty response with no key and no status set.
        if (inRequest != null)
        {
            returnResp.setKey(inRequest.getKey());

            createResponseStatus(inRequest, statusCode, inMsg, returnResp);
        }

        return returnResp;
    }

    /**
     * @see AliasRemoveResponse
     * @param inRequest
     * @param statusCode
     * @param inMsg
     * @return a non-null AliasRemoveResponse instance
     */
    protected AliasRemoveResponse createRemoveResponse(IBasicDeploymentInput inRequest, DeployStatusCode statusCode, String inMsg)
    {
        AliasRemoveResponse returnResp = new AliasRemoveResponse();
        // Mirrors createResponse for remove responses; a null request gives a response with
        // nothing set.
        if (inRequest != null)
        {
            returnResp.setKey(inRequest.getKey());
            createResponseStatus(inRequest, statusCode, inMsg, returnResp);
        }

        return returnResp;
    }
}
