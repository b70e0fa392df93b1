/*
 * Serves the REST resource for promotion stages, the destinations that assets are promoted to.
 * POST creates a stage, PUT updates one by path id, GET lists every stage or fetches one, and
 * DELETE removes one. Each handler resolves StageManager and the stage Converter from
 * BeanConfigUtil by bean name per request and treats the "$resourceID" pipeline key as the path
 * id. Request bodies are converted from the pipeline before it is cleared, and output is written
 * only after clearing, so the response holds just the converted stage data. Missing ids, unknown
 * stages and mismatched ids surface as exceptions.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import com.zallador.apigateway.api.model.stage.Stage;
import com.zallador.apigateway.core.manager.StageManager;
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
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;

public class StageResourceHandler
  implements IResourceHandler
{
  /**
   * Supplies localized messages and the logger for this handler under the stage-management
   * facility; each error path uses one message key for both the exception text and the log entry.
   */
  private static final PGLoggingResources LOG_RES = new PGLoggingResources(StageResourceHandler.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
  
  /**
   * Creates a stage from the request body and writes the stored stage back as the response. A
   * BadRequestException from conversion or creation passes through unchanged. Any other exception
   * is logged with the method and message, then wrapped in a new Exception whose cause is the
   * original.
   */
  @Override
  @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/stages", operations={@ApiOperation(httpMethod="POST", authorizations={@Authorization("Basic")}, nickname="createStage", value="Configure a destination stage where assets will be promoted", consumes="application/json", produces="application/json", params={@Parameter(value="Stage request payload", name="body", required=true, paramType="body", dataType="com.zallador.apigateway.api.model.stage.Stage")}, responses={@ApiResponse(code=200, message="Returns the created stage object", response=Stage.class, addExamples=false), @ApiResponse(code=400, message="This status code shows when the user missed the mandatory fields like name, url, username, password and keyStoreAlias, keyAlias for https url in the request or provide a invalid request body"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})})
  public void handlePostRequest(IData pipeline)
    throws Exception
  {
    IDataCursor cursor = pipeline.getCursor();
    Converter converter = getStageConverter();
    Stage stage = null;
    try
    {
      // Must run before the finally block clears the pipeline, because the body is read from it.
      stage = (Stage)converter.convertToObject(pipeline);
      
      StageManager manager = (StageManager)BeanConfigUtil.getInstance().getBean("stageManager");
      // The object returned by createStage replaces the converted request, so the response
      // reflects what the manager produced rather than what was sent.
      stage = manager.createStage(stage);
    }
    catch (BadRequestException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      LOG_RES.logger().error("0011.0001", new Object[] { MethodType.POST, ex.getMessage() }, ex.getCause());
      throw new Exception(ex);
    }
    finally
    {
      // Cleared on success and on failure alike; the created stage is written only afterwards.
      Service.doInvoke("pub.flow", "clearPipeline", pipeline);
    }
    // If createStage returned null without throwing, nothing is written and the caller receives an
    // empty pipeline.
    if (stage != null) {
      converter.convertToIData(stage, cursor);
    }
    cursor.destroy();
  }
  
  /**
   * Updates the stage named by the path id. A missing path id gives MethodNotAllowedException, and
   * a body id that differs from the path id gives BadRequestException. A body with no id is
   * accepted and the path id is used, so PUT /stages/xyz with no id in the body updates xyz.
   */
  @Override
  @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/stages/{stageId}", operations={@ApiOperation(httpMethod="PUT", authorizations={@Authorization("Basic")}, nickname="updateStage", consumes="application/json", produces="application/json", params={@Parameter(value="Stage Id for the stage to be updated", name="stageId", required=true, paramType="path", dataType="string", example="353bd366-47d4-4703-aecf-9cb40cdcc864"), @Parameter(value="Stage request payload", name="body", required=true, paramType="body", dataType="com.zallador.apigateway.api.model.stage.Stage", addExamples=true)}, responses={@ApiResponse(code=200, message="Returns the updated stage object", response=Stage.class, addExamples=false), @ApiResponse(code=404, message="This status code indicates that the stageId specified is not found in the API Gateway"), @ApiResponse(code=400, message="This status code shows when the user missed the mandatory fields like name, url, username, password and keyStoreAlias, keyAlias for https url in the request or provide a invalid request body"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})})
  public void handlePutRequest(IData pipeline)
    throws Exception
  {
    IDataCursor pipelineCursor = pipeline.getCursor();
    Converter converter = getStageConverter();
    String id = IDataUtil.getString(pipelineCursor, "$resourceID");
    if (id == null)
    {
      LocalizedMessage msg = LOG_RES.newMessage("0011.0006", new Object[] { MethodType.PUT });
      LOG_RES.logger().errorString(msg);
      throw new MethodNotAllowedException(msg.getMessage());
    }
    Stage stage = null;
    Stage newStage = null;
    try
    {
      stage = (Stage)converter.convertToObject(pipeline);
      // The path id is authoritative; the body id is checked only when it is present.
      if ((stage.getId() != null) && (!id.equals(stage.getId())))
      {
        LocalizedMessage msg = LOG_RES.newMessage("0011.0005", new Object[0]);
        LOG_RES.logger().errorString(msg);
        throw new BadRequestException(msg.getMessage());
      }
      StageManager manager = (StageManager)BeanConfigUtil.getInstance().getBean("stageManager");
      
      // The path id is passed separately, so the update is keyed by the URL even when the body
      // carries no id.
      newStage = manager.updateStage(stage, id);
      // A null result from updateStage is reported as NotFoundException.
      if (newStage == null)
      {
        LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] { "stage", id });
        
        LOG_RES.logger().info("0011.0004", new Object[] { "stage", id });
        throw new NotFoundException(msg.getMessage());
      }
    }
    catch (BadRequestException ex)
    {
      // Bad-request and not-found errors are rethrown as they are, so the generic catch below
      // cannot rewrap them as a plain Exception.
      throw ex;
    }
    catch (NotFoundException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      // Other failures are logged with the method, message and cause, then wrapped in a new
      // Exception that keeps the original as its cause.
      LOG_RES.logger().error("0011.0001", new Object[] { MethodType.PUT, ex.getMessage() }, ex.getCause());
      throw new Exception(ex);
    }
    finally
    {
      // Runs whether the update succeeded or threw, so the request body never remains in the
      // pipeline.
      Service.doInvoke("pub.flow", "clearPipeline", pipeline);
    }
    // No null check is needed here: reaching this line means updateStage returned a non-null
    // stage.
    converter.convertToIData(newStage, pipelineCursor);
    pipelineCursor.destroy();
  }
  
  /**
   * One method serves both GET routes in the annotation. A null "$resourceID" lists every stage,
   * and any other value fetches one stage or fails with NotFoundException.
   */
  @Override
  @Paths({@com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/stages", operations={@ApiOperation(httpMethod="GET", authorizations={@Authorization("Basic")}, nickname="getStages", value="This REST operation is used to retrieve all the configured stages", produces="application/json", responses={@ApiResponse(code=200, message="Returns the list of all stages", response=Stage.class, responseContainer="List", addExamples=true), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})}), @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/stages/{stageId}", operations={@ApiOperation(httpMethod="GET", authorizations={@Authorization("Basic")}, nickname="getStage", value="This REST operation is used to retrieve a particular stage object based on a stage id", produces="application/json", params={@Parameter(value="Stage Id for the stage to be retrieved", name="stageId", required=true, paramType="path", dataType="string", example="353bd366-47d4-4703-aecf-9cb40cdcc864")}, responses={@ApiResponse(code=200, message="Returns the stage based on the stageId.", response=Stage.class), @ApiResponse(code=404, message="This status code indicates that the stageId specified is not found in the API Gateway"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API")})})})
  public void handleGetRequest(IData pipeline)
    throws Exception
  {
    IDataCursor pipelineCursor = pipeline.getCursor();
    StageManager manager = (StageManager)BeanConfigUtil.getInstance().getBean("stageManager");
    
    String id = IDataUtil.getString(pipelineCursor, "$resourceID");
    
    Converter converter = getStageConverter();
    if (id == null)
    {
      Collection<Stage> stages = manager.getAllStages();
      // With no stages, either null or empty, the pipeline is neither cleared nor written, so the
      // caller gets back the pipeline as it arrived.
      if ((stages != null) && (!stages.isEmpty()))
      {
        // Clearing first leaves only the converted stage array in the pipeline; the earlier cursor
        // is then used to write it.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        converter.convertToIDataArray(stages.toArray(), pipelineCursor);
      }
    }
    else
    {
      Stage stage = manager.getStage(id);
      // An unknown id is logged at info level and raised as NotFoundException with the same
      // localized message.
      if (stage == null)
      {
        LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] { "stage", id });
        
        LOG_RES.logger().info("0011.0004", new Object[] { "stage", id });
        
        throw new NotFoundException(msg.getMessage());
      }
      Service.doInvoke("pub.flow", "clearPipeline", pipeline);
      converter.convertToIData(stage, pipelineCursor);
    }
    pipelineCursor.destroy();
  }
  
  /**
   * Deletes one stage and returns 204 as the status code; nothing is written to the pipeline. A
   * DELETE without an id raises MethodNotAllowedException, and an unknown id raises
   * NotFoundException before deleteStage is reached.
   */
  @Override
  @com.zallador.apigateway.is.rest.swagger.annotations.Path(value="/stages/{stageId}", operations={@ApiOperation(httpMethod="DELETE", authorizations={@Authorization("Basic")}, nickname="deleteStage", value="Delete the stage", params={@Parameter(value="Stage Id for the stage to be deleted", name="stageId", required=true, paramType="path", dataType="string", example="353bd366-47d4-4703-aecf-9cb40cdcc864")}, responses={@ApiResponse(code=404, message="This status code indicates that the stageId specified is not found in the API Gateway"), @ApiResponse(code=401, message="This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API"), @ApiResponse(code=204, message="Success")})})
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
    StageManager manager = (StageManager)BeanConfigUtil.getInstance().getBean("stageManager");
    Stage stage = manager.getStage(id);
    if (stage == null)
    {
      LocalizedMessage msg = LOG_RES.newMessage("0011.0004", new Object[] { "stage", id });
      LOG_RES.logger().info("0011.0004", new Object[] { "stage", id });
      throw new NotFoundException(msg.getMessage());
    }
    LOG_RES.logger().trace("0011.8888", "Processing the delete request for stage " + id);
    
    // Deletes by the id of the loaded stage, after the lookup above has confirmed it exists.
    manager.deleteStage(stage.getId());
    
    pipelineCursor.destroy();
    return 204;
  }
  
  /**
   * Fetches the converter for STAGE resources from the shared factory bean on each call; every
   * handler here uses it both to read request bodies and to write responses.
   */
  private Converter getStageConverter()
  {
    ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
    return convFactory.getConverter(ResourceType.STAGE);
  }
}
