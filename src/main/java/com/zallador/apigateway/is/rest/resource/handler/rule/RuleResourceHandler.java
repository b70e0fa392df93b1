/*
 * Serves the /rule REST resource by reading inputs from the IData pipeline, calling the
 * RuleManager bean and writing the result back into the same pipeline. On success the order is to
 * read the inputs, make the manager call, empty the pipeline with pub.flow:clearPipeline, and then
 * let the rule converter write a single rule or a rule array as the response. Lookup, method and
 * input failures are thrown as NotFoundException, MethodNotAllowedException and
 * BadRequestException. The POST and PUT handlers also wrap any other failure in a plain Exception.
 * The manager and converter are fetched from BeanConfigUtil on every request, and the only field
 * is the static logging resource.
 */
package com.zallador.apigateway.is.rest.resource.handler.rule;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;

/**
 * REST handler for rules under /rule. It supports create, read, full update, activate and
 * deactivate, and delete.
 */
public class RuleResourceHandler implements IResourceHandler {

	/**
	 * Static and shared by all instances. Besides trace and error logging, it builds the localized
	 * messages whose getMessage() text is passed into the thrown exceptions, so the code given to
	 * newMessage decides the exception text.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * {@inheritDoc}
     */
    @Override
    @Path(value = "/rule",
            operations = @ApiOperation(
                    httpMethod = "POST",
                    authorizations = {@Authorization(value = "Basic")},
                    nickname = "createRule",
                    consumes = "application/json",
                    produces = "application/json",
                    params = @Parameter(paramType = "body",
                                        required = true,
                                        dataType = "com.zallador.apigateway.api.model.rule.Rule",
                                        addExamples = true),
                    responses = {
                            @ApiResponse(code = 201, message = "Returns created rule object", response = Rule.class),
							@ApiResponse(code = 400, message = "Request body is not valid"),
							@ApiResponse(code = 401) }))
    public void handlePostRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("RuleResourceHandler.handlePostRequest() called");
        // The same converter instance parses the request in the next step and writes the response
        // at the end, so both sides use the RULE conversion that getRuleConverter returns.
        Converter ruleConverter = getRuleConverter();
        // Conversion and validation run outside the try, so their failures propagate without the
        // pipeline being cleared.
        Rule rule = (Rule) ruleConverter.convertAndValidate(pipeline);

        // Fetched outside the try, so a failed bean lookup or cast propagates without the pipeline
        // being cleared.
        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
        try {
			// The rule instance passed to createRule is the one serialized into the response
			// later, so whatever state it holds after this call is what the caller receives.
			ruleManager.createRule(rule);
			LOG_RES.logger().traceString("RuleResourceHandler.handlePostRequest() completed");
        } catch (BadRequestException exception) {
            // The BadRequestException is re-thrown as its own type so it stays apart from the
            // generic Exception path below.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            throw new BadRequestException(exception);
        } catch (Exception exception) {
            // Unlike the BadRequestException branch, this one logs the stack trace. It also wraps
            // the cause in a plain Exception, so a NotFoundException or similar thrown by
            // createRule loses its specific type here.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().errorStackTrace(exception.getMessage(), exception);
            throw new Exception(exception);
        }
        // On success the pipeline is emptied, then the rule that was passed to createRule is
        // written back as the response.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        // The rule is written only after the clear, so the reply holds the converted rule and none
        // of the request inputs.
        ruleConverter.convertToIData(rule, pipeline.getCursor());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Paths({
        // All three PUT paths reach this one method, which tells them apart only by the "$path"
        // value it reads from the pipeline.
        @Path(value = "/rule/{ruleId}",
                operations = @ApiOperation(
                        httpMethod = "PUT",
                        authorizations = {@Authorization(value = "Basic")},
                        nickname = "updateRule",
                        consumes = "application/json",
                        produces = "application/json",
                        params = {@Parameter(value = "This parameter specifies the id of an rule that is to be updated in API Gateway",
                                             name = "ruleId", required = true,
                                             paramType = "path", dataType = "string",
                                             example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc"),
                                  @Parameter(value = "This parameter describes the request payload of an rule that is to be updated in API Gateway.",
                                             name = "body",
                                             required = true, paramType = "body",
                                             dataType = "com.zallador.apigateway.api.model.rule.Rule")},
                        responses = {
                                @ApiResponse(code = 200, message = "Returns the updated rule", response = Rule.class),
                                @ApiResponse(code = 404, message = "Rule with specified id does not exist"),
                                @ApiResponse(code = 405, message = "Method is not allowed"),
                                @ApiResponse(code = 400, message = "Request body is not valid"),
                                @ApiResponse(code = 401) })),
        @Path(value = "/rule/{ruleId}/activate",
                operations = @ApiOperation(
                        httpMethod = "PUT",
                        authorizations = {@Authorization(value = "Basic")},
                        nickname = "activateRule",
                        consumes = "application/json",
                        produces = "application/json",
                        params = @Parameter(value = "This parameter specifies the id of an rule that is to be updated in API Gateway",
                                            name = "ruleId", required = true,
                                            paramType = "path", dataType = "string",
                                            example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc"),
                        responses = {
                                @ApiResponse(code = 200, message = "Returns the updated rule", response = Rule.class),
                                @ApiResponse(code = 404, message = "Rule with specified id does not exist"),
                                @ApiResponse(code = 405, message = "Method is not allowed"),
                                @ApiResponse(code = 400, message = "Request body is not valid"),
                                @ApiResponse(code = 401) })),
        @Path(value = "/rule/{ruleId}/deactivate",
                operations = @ApiOperation(
                        httpMethod = "PUT",
                        authorizations = {@Authorization(value = "Basic")},
                        nickname = "deactivateRule",
                        consumes = "application/json",
                        produces = "application/json",
                        params = @Parameter(value = "This parameter specifies the id of an rule that is to be updated in API Gateway",
                                            name = "ruleId", required = true,
                                            paramType = "path", dataType = "string",
                                            example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc"),
                        responses = {
                                @ApiResponse(code = 200, message = "Returns the updated rule", response = Rule.class),
                                @ApiResponse(code = 404, message = "Rule with specified id does not exist"),
                                @ApiResponse(code = 405, message = "Method is not allowed"),
                                @ApiResponse(code = 400, message = "Request body is not valid"),
                                @ApiResponse(code = 401) })) })
    public void handlePutRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("RuleResourceHandler.handlePutRequest() called");
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A PUT on /rule itself leaves this null, and the request is then refused by the outer
        // else branch.
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        // A non-null "$path" selects the activate or deactivate sub-resource. When it is null, the
        // request is a full update from the body.
        String updateAction = IDataUtil.getString(pipelineCursor, "$path");
        
        // Looked up before the try, so a failed lookup skips the catch block and leaves the
        // pipeline and cursor as they are.
        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
        try {
            if (id != null) {
                Rule newRule = null;
                // The converter is needed in every branch because it writes the response. Only the
                // full-update branch also uses it to read the body.
                Converter ruleConverter = getRuleConverter();
                // The id is removed before the body is converted, so the converter does not see it
                // in the pipeline.
                IDataUtil.remove(pipeline.getCursor(), "$resourceID");
                if (updateAction != null) {
                    // Activate and deactivate load the stored rule and change only its active
                    // flag; no body is read. The lookup comes before the action check, so an
                    // unknown action on a missing id gives NotFoundException rather than
                    // MethodNotAllowedException.
                    newRule = ruleManager.getRuleById(id);
                    // This throw, like every other throw inside the try, goes through the catch
                    // below, which clears the pipeline and creates a new exception of the same
                    // type and message.
                    if (newRule == null) {
						LocalizedMessage msg = LOG_RES.newMessage("0300.0216");
						LOG_RES.logger().errorString(msg);
						throw new NotFoundException(msg.getMessage());
                    }
                    if (updateAction.equals("activate")) {
                        newRule.setActive(true);
                    } else if (updateAction.equals("deactivate")) {
                        newRule.setActive(false);
                    } else {
						// The matching above is case-sensitive, so "Activate" or any other text
						// lands here. The unrecognised action is inserted into the message, so an
						// action of "enable" produces a MethodNotAllowedException that names
						// "enable".
						LocalizedMessage msg = LOG_RES.newMessage("0300.0214", new Object[] { updateAction });
						LOG_RES.logger().errorString(msg);
						throw new MethodNotAllowedException(msg.getMessage());
                    }
                } else {
                    // Conversion and validation run inside the try. A BadRequestException from the
                    // converter keeps its type through the catch, while other converter errors
                    // become a plain Exception.
                    newRule = (Rule) ruleConverter.convertAndValidate(pipeline);
                    // The id from the path always overrides any id carried in the body.
                    newRule.setId(id);
                }
                // All three branches pass a complete Rule to updateRule. For activate and
                // deactivate it is the stored rule as loaded, with only the active flag changed.
                ruleManager.updateRule(newRule);
                // The pipeline is cleared only after updateRule returns. A failed update is
                // cleared by the catch block instead, so the success response is never
                // half-written.
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                ruleConverter.convertToIData(newRule, pipeline.getCursor());
				LOG_RES.logger().traceString("RuleResourceHandler.handlePutRequest() completed");
            } else {
				// A PUT without an id targets the collection, which cannot be updated.
				LocalizedMessage msg = LOG_RES.newMessage("0300.0215");
				LOG_RES.logger().errorString(msg);
				throw new MethodNotAllowedException(msg.getMessage());
            }
        } catch (Exception e) {
            // The cursor is destroyed here because the throw below skips the destroy that follows
            // the try block.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            pipelineCursor.destroy();
            // Each known exception is created again with the original as its cause, so
            // NotFoundException, MethodNotAllowedException and BadRequestException stay distinct.
            // Anything else, for example a runtime error from updateRule, becomes a plain
            // Exception carrying the same message.
            if (e instanceof NotFoundException) {
                throw new NotFoundException(e.getMessage(), e);
            } else if (e instanceof MethodNotAllowedException) {
                throw new MethodNotAllowedException(e.getMessage(), e);
            } else if (e instanceof BadRequestException) {
				throw new BadRequestException(e.getMessage(), e);
            } else {
				throw new Exception(e.getMessage(), e);
            }
        }
        // On the success path the cursor is destroyed here.
        pipelineCursor.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Paths({
    	// Both GET paths share this method. A non-null "$resourceID" selects the single-rule form;
    	// otherwise the list form applies, with the query filters.
    	@Path(value = "/rule/{ruleId}",
    			operations = @ApiOperation(
    					httpMethod = "GET",
    					authorizations = { @Authorization(value="Basic") },
    					nickname = "getRule",
    					produces = "application/json",
    					params = @Parameter(
    							value = "This parameter specifies the id of an rule whose details are to be retrieved in API Gateway.",
    							name = "ruleId", required = false,
    							paramType = "path", dataType = "string",
    							example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc"),
					responses = { @ApiResponse(code = 200, message = "Returns the rule object",
							response = Rule.class,
							addExamples = true),
							@ApiResponse(code = 404, message = "Rule not found"),
    						@ApiResponse(code = 401, message = "Not authorized") })),
    	@Path(value = "/rule",
    			operations = @ApiOperation(
    					httpMethod = "GET",
    					authorizations = { @Authorization(value = "Basic") },
    					nickname = "getAllRule",
    					produces = "application/json",
    					params = {
							@Parameter(value = "ruleType : if supplied, returns the rules of this particular ruleType only",
									name = "ruleType",
									required = false,
									paramType = "query",
									dataType = "string",
									example = "teamAssignmentRule"),
							@Parameter(value = "active : if supplied, returns the active rules only",
									name = "active",
									required = false,
									paramType = "query",
									dataType = "string",
									example = "true") },
    					responses = { @ApiResponse(code = 200, message = "Returns the rule object(s)",
    							response = Rule.class,
								responseContainer = "List",
								addExamples = true),
    						@ApiResponse(code = 401, message = "Not authorized") }))
    })
    public void handleGetRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("RuleResourceHandler.handleGetRequest() called");
        IDataCursor pipelineCursor = pipeline.getCursor();
        // All three inputs are read before any branch, and nothing is removed from the pipeline
        // until a result is ready to write.
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        String ruleType = IDataUtil.getString(pipelineCursor, "ruleType");
        String active = IDataUtil.getString(pipelineCursor, "active");
        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");

        Converter ruleConverter = getRuleConverter();
        // Without an id the request lists rules, filtered by the optional "ruleType" and "active"
        // parameters.
        if (id == null) {
            Collection<Rule> rules;
            // The two filters give four cases: no type and no "true" lists every rule, "true"
            // alone lists active rules, a type alone lists that type, and a type with "true" lists
            // the active rules of that type.
            if (ruleType == null) {
				// Only the exact string "true" filters to active rules. "TRUE", "false" or any
				// other value returns every rule.
				if (active != null && active.equals("true")) {
					rules = ruleManager.getActiveRules();
				} else {
					rules = ruleManager.getRules();
				}
			} else {
				// ruleType must match a RuleType constant name exactly, otherwise
				// RuleType.valueOf throws IllegalArgumentException and a bad request is answered.
				RuleType type;
				try {
					type = RuleType.valueOf(ruleType);
				} catch (IllegalArgumentException e) {
					// Destroyed here because the throw skips the destroy at the end of the method.
					pipelineCursor.destroy();
					throw new BadRequestException(e.getMessage(), e);
				}
				if (active != null && active.equals("true")) {
					rules = ruleManager.getActiveRulesByRuleType(type);
				} else {
					rules = ruleManager.getRulesByRuleType(type);
				}
			}
            // When no rule matches, the pipeline is not cleared and no array is written.
            if (rules != null && !rules.isEmpty()) {
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                // toArray gives an Object array in the collection's iteration order, and the
                // converter writes it into the cleared pipeline as the response list.
                ruleConverter.convertToIDataArray(rules.toArray(), pipelineCursor);
            }
        } else {
            // A single rule that does not exist gives NotFoundException with message 0300.0216,
            // and the pipeline is left untouched.
            Rule rule = ruleManager.getRuleById(id);
            if (rule == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0216");
				LOG_RES.logger().errorString(msg);
				// As with the bad ruleType, the cursor is released before throwing, because the
				// final destroy is not reached.
				pipelineCursor.destroy();
				throw new NotFoundException(msg.getMessage());
            }
            // The pipeline is cleared before conversion, so the reply carries only the rule and
            // not the id, ruleType or active inputs.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            ruleConverter.convertToIData(rule, pipelineCursor);
        }
		LOG_RES.logger().traceString("RuleResourceHandler.handleGetRequest() completed");
        pipelineCursor.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Path(value = "/rule/{ruleId}",
            operations = @ApiOperation(
                    httpMethod = "DELETE",
                    nickname = "deleteRule",
                    authorizations = {@Authorization(value = "Basic")},
                    params = @Parameter(value = "This parameter specifies the id of an rule that is to be deleted in API Gateway",
                                        name = "ruleId", required = true,
                                        paramType = "path", dataType = "string",
                                        example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc"),
                    responses = {@ApiResponse(code = 204, message = "Successfully deleted the rule"),
                            @ApiResponse(code = 404, message = "Rule not found"),
                            @ApiResponse(code = 405, message = "This status code indicates that the specified HTTP method is not allowed for the requested rule in API Gateway."),
                            @ApiResponse(code = 401, message = "Not authorized") }))
    public int handleDeleteRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("RuleResourceHandler.handleDeleteRequest() called");
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A DELETE on /rule leaves this null and falls through to the MethodNotAllowedException at
        // the end of the method.
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
        if (id != null) {
            // Existence is checked first so a missing id always yields NotFoundException before
            // deleteRule is called.
            Rule rule = ruleManager.getRuleById(id);
            // The loaded rule is used only for this existence check. deleteRule receives just the
            // id.
            if (rule == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0216");
				LOG_RES.logger().errorString(msg);
				throw new NotFoundException(msg.getMessage());
            }
			LOG_RES.logger().traceString("Processing the delete request for rule " + id);
            // The pipeline is not cleared on this path. The outcome is carried by the returned
            // status code rather than by pipeline values.
            ruleManager.deleteRule(id);
            pipelineCursor.destroy();
			LOG_RES.logger().traceString("RuleResourceHandler.handleDeleteRequest() completed");
            // 204 is handed back as the response status, with no body.
            return 204;
        }
		// Reached only when no id is given, so a DELETE on the whole collection is refused.
		LocalizedMessage msg = LOG_RES.newMessage("0300.0215");
		LOG_RES.logger().errorString(msg);
		throw new MethodNotAllowedException(msg.getMessage());
    }

    /**
     * The converter is fetched from the bean registry on each call rather than cached.
     */
    private Converter getRuleConverter() {
        // The factory is fetched by bean name and asked for the RULE converter on every call.
        // Request parsing and response writing in this class both go through the converter it
        // returns.
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.RULE);
    }

}
