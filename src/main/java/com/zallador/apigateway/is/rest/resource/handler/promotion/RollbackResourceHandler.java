/*
 * Serves the REST resource for rollbacks of promoted assets: GET lists every rollback or fetches
 * one, PUT carries out a rollback for the calling user, and DELETE removes one. Each handler reads
 * the path id from the pipeline key "$resourceID" and looks up RollbackManager and the rollback
 * Converter from BeanConfigUtil by bean name on every call. Each handler writes its result back
 * into the same pipeline it was given. The pipeline is cleared before output is written, so PUT
 * must read its request body before that clear. A missing id or an unknown rollback ends in an
 * exception rather than an empty result.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import com.zallador.apigateway.api.model.stage.Rollback;
import com.zallador.apigateway.core.manager.RollbackManager;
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
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;

public class RollbackResourceHandler
  implements IResourceHandler
{
  /**
   * Builds the localized messages and log entries for this handler under the stage-management
   * facility; every error path below uses it both for the exception text and for the log line.
   */
  private static final PGLoggingResources LOG_RES = new PGLoggingResources(RollbackResourceHandler.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
  private static final PGLogger logger = LOG_RES.logger();
  
  /**
   * POST is accepted but does nothing: the pipeline is neither read nor changed.
   */
  @Override
  public void handlePostRequest(IData pipeline)
    throws Exception
  {}
  
  /**
   * One method serves both GET routes described in the annotation. A null "$resourceID" selects
   * the collection branch, and any other value selects the single-rollback branch.
   */
  @Override
  @Paths({@com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/rollback", operations={@ApiOperation(httpMethod="GET", authorizations={@Authorization("Basic")}, nickname="getRollbacks", value="This REST operation is used to retrieve the list of possible rollbacks a user can do from the local (target) API Gateway instance. Each rollback entry was created when a promotion of assets to the local (target) API Gateway instance from another stage", produces="application/json", responses={@ApiResponse(code=200, message="Returns the list of all rollbacks", response=Rollback.class, responseContainer="List", addExamples=false), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})}), @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/rollback/{rollbackId}", operations={@ApiOperation(httpMethod="GET", authorizations={@Authorization("Basic")}, nickname="getRollback", value="Retrieve a rollback based on the rollback id.", produces="application/json", params={@Parameter(value="Rollback Id for the rollback to be retrieved", name="rollbackId", required=true, paramType="path", dataType="string", example="353bd366-47d4-4703-aecf-9cb40cdcc864")}, responses={@ApiResponse(code=200, message="Returns the rollback based on the rollbackId.", response=Rollback.class, addExamples=false), @ApiResponse(code=404, message="This status code indicates that the rollbackId specified is not found in the API Gateway"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})})})
  public void handleGetRequest(IData pipeline)
    throws Exception
  {
    IDataCursor pipelineCursor = pipeline.getCursor();
    RollbackManager manager = (RollbackManager)BeanConfigUtil.getInstance().getBean("rollbackManager");
    
    // Stays null when the request targeted the collection path, as in GET /rollback rather than
    // GET /rollback/{rollbackId}.
    String id = IDataUtil.getString(pipelineCursor, "$resourceID");
    
    Converter converter = getRollbackConverter();
    if (id == null)
    {
      Collection<Rollback> rollbacks = manager.getAllRollbacks();
      // When there are no rollbacks, either null or empty, the pipeline is neither cleared nor
      // written to, so the caller gets back whatever it already held.
      if ((rollbacks != null) && (!rollbacks.isEmpty()))
      {
        // Clearing before writing leaves only the converted data in the pipeline; the cursor
        // opened above is then used to write the array.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        converter.convertToIDataArray(rollbacks.toArray(), pipelineCursor);
      }
    }
    else
    {
      Rollback rollback = manager.getRollback(id);
      // An unknown id raises NotFoundException; the same message key and arguments feed both the
      // exception text and the info log entry.
      if (rollback == null)
      {
        LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] { "rollback", id });
        LOG_RES.logger().info("0011.0004", new Object[] { "rollback", id });
        throw new NotFoundException(msg.getMessage());
      }
      Service.doInvoke("pub.flow", "clearPipeline", pipeline);
      converter.convertToIData(rollback, pipelineCursor);
    }
    pipelineCursor.destroy();
  }
  
  /**
   * Deletes one rollback and returns 204 as the status code. A DELETE without an id, meaning on
   * the collection path, raises MethodNotAllowedException. The rollback is loaded first so that an
   * unknown id raises NotFoundException instead of reaching deleteRollback.
   */
  @Override
  @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/rollback/{rollbackId}", operations={@ApiOperation(httpMethod="DELETE", authorizations={@Authorization("Basic")}, nickname="deleteRollback", value="Delete the rollback", params={@Parameter(value="Rollback Id for the rollback to be deleted", name="rollbackId", required=true, paramType="path", dataType="string", example="353bd366-47d4-4703-aecf-9cb40cdcc864")}, responses={@ApiResponse(code=404, message="This status code indicates that the rollbackId specified is not found in the API Gateway"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API"), @ApiResponse(code=204, message="Success")})})
  public int handleDeleteRequest(IData pipeline)
    throws Exception
  {
    IDataCursor pipelineCursor = pipeline.getCursor();
    
    String id = IDataUtil.getString(pipelineCursor, "$resourceID");
    if (id == null)
    {
      LocalizedMessage msg = LOG_RES.newMessage("0011.0006", new Object[] { MethodType.DELETE });
      LOG_RES.logger().errorString(msg);
      throw new MethodNotAllowedException(msg.getMessage());
    }
    RollbackManager manager = (RollbackManager)BeanConfigUtil.getInstance().getBean("rollbackManager");
    Rollback rollback = manager.getRollback(id);
    if (rollback == null)
    {
      LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] { "rollback", id });
      
      LOG_RES.logger().info("0011.0004", new Object[] { "rollback", id });
      throw new NotFoundException(msg.getMessage());
    }
    LOG_RES.logger().trace("0011.8888", "Processing the delete request for rollback " + id);
    
    // Deletes by the id of the loaded object, which the lookup above has just confirmed exists.
    manager.deleteRollback(rollback.getId());
    
    pipelineCursor.destroy();
    return 204;
  }
  
  /**
   * Runs the rollback named by the path id and returns the resulting Rollback. The body's id may
   * be absent, but if present it must equal the path id: a body id "abc" sent to /rollback/xyz
   * fails with BadRequestException, while a body with no id goes ahead using "xyz".
   */
  @Override
  @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/rollback/{rollbackId}", operations={@ApiOperation(httpMethod="PUT", authorizations={@Authorization("Basic")}, nickname="doRollback", value="This REST operation is used to rollback the assets to the previous state i.e the state prior to promotion. Rollback should be initiated from the local gateway instance.", consumes="application/json", produces="application/json", params={@Parameter(value="Rollback Id for the promotion to be rollbacked", name="rollbackId", required=true, paramType="path", dataType="string", example="353bd366-47d4-4703-aecf-9cb40cdcc864")}, responses={@ApiResponse(code=200, message="Returns the rollback object", response=Rollback.class, addExamples=false), @ApiResponse(code=404, message="This status code indicates that the rollbackId specified is not found in the API Gateway"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})})
  public void handlePutRequest(IData pipeline)
    throws Exception
  {
    IDataCursor pipelineCursor = pipeline.getCursor();
    Converter converter = getRollbackConverter();
    String id = IDataUtil.getString(pipelineCursor, "$resourceID");
    if (id == null)
    {
      LocalizedMessage msg = LOG_RES.newMessage("0011.0006", new Object[] { MethodType.PUT });
      LOG_RES.logger().errorString(msg);
      throw new MethodNotAllowedException(msg.getMessage());
    }
    Rollback rollback = null;
    Rollback newRollback = null;
    try
    {
      // Reads the request body out of the pipeline, so it must run before the finally block clears
      // it.
      rollback = (Rollback)converter.convertToObject(pipeline);
      if ((rollback.getId() != null) && (!id.equals(rollback.getId())))
      {
        LocalizedMessage msg = LOG_RES.newMessage("0011.0005", new Object[0]);
        LOG_RES.logger().errorString(msg);
        throw new BadRequestException(msg.getMessage());
      }
      RollbackManager manager = (RollbackManager)BeanConfigUtil.getInstance().getBean("rollbackManager");
      // The name of the user running this invocation is passed to the manager as the owner of the
      // update.
      User owner = InvokeState.getCurrentUser();
      newRollback = manager.updateRollback(rollback, id, owner.getName());
      // A null result from updateRollback is reported as NotFoundException.
      if (newRollback == null)
      {
        LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] { "rollback", id });
        
        LOG_RES.logger().info("0011.0004", new Object[] { "rollback", id });
        throw new NotFoundException(msg.getMessage());
      }
    }
    catch (BadRequestException ex)
    {
      // Bad-request and not-found errors are rethrown as they are, so their own types survive.
      // Without these clauses, the generic catch below would wrap them as a plain Exception.
      throw ex;
    }
    catch (NotFoundException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other failure is logged with the HTTP method, the message and the exception's cause.
      // It is then rethrown as a new Exception carrying only the message text, so the original
      // type and stack trace are not passed on.
      LOG_RES.logger().error("0011.0001", new Object[] { MethodType.PUT, ex.getMessage() }, ex.getCause());
      throw new Exception(ex.getMessage());
    }
    finally
    {
      // Runs on success and on every failure caught above, so the request body is gone from the
      // pipeline either way.
      Service.doInvoke("pub.flow", "clearPipeline", pipeline);
    }
    // Reaching this point means no exception was thrown, so both rollback and newRollback are
    // non-null and newRollback becomes the response.
    if (rollback != null) {
      converter.convertToIData(newRollback, pipelineCursor);
    }
    pipelineCursor.destroy();
  }
  
  /**
   * Fetches the converter for ROLLBACK resources from the shared factory bean; it is looked up on
   * each request, not cached in a field.
   */
  private Converter getRollbackConverter()
  {
    ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
    return convFactory.getConverter(ResourceType.ROLLBACK);
  }
}
