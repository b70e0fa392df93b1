/*
 * Handles event archive and purge REST calls, all through GET. The action parameter or job ID
 * chooses the result: archive file names from the restore manager, mappings from the purge
 * manager, or the status of an archive-and-purge job. Inputs are read and manager beans fetched
 * first; then the pipeline is cleared, and response keys are written through the same cursor. A
 * request with neither a recognised action nor a job ID gets status 400 and no response keys.
 * POST, PUT and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.eventarchives;

import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.core.manager.RestoreManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler to process the event archives/purge rest calls
 *
 */
public class EventArchivesResourceHandler implements IResourceHandler {
    /**
     * Action value that returns archive file names under "archiveFiles".
     */
    public static final String LIST_ARCHIVES = "listArchives";
    /**
     * Action value that returns purge mappings under "Mappings".
     */
    public static final String LIST_MAPPINGS = "listMappings";
    public static final String EVENT_ARCHIVES_URL  = "/eventArchives";
    public static final String JOB_ID = "jobId";
    public static final String ACTION = "action";
    /**
     * Path form carrying the job ID, which the handler reads from "$resourceID".
     */
    public static final String EVENT_ARCHIVES_API_ID_URL = "/eventArchives/{jobId}";

    /**
     * Swagger nicknames for the two GET operations described on handleGetRequest.
     */
    public final static String EVENT_ARCHIVES_JOB_STATUS = "tracjJobStatus";
    public final static String EVENT_ARCHIVES_GET = "eventArchivesGetList";

    public static final String JOB_ID_EXAMPLE = "1487751344665";

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        // no POST requests
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        //no PUT requests
    }
    /**
     * Two swagger paths map to this one method: the job-status path takes jobId and the list path
     * takes action.
     */
    @Override
    @Paths(value = {
            @Path(value= EVENT_ARCHIVES_API_ID_URL,
                    operations = {@ApiOperation(
                            httpMethod = "GET",
                            authorizations = {@Authorization(value = "Basic")},
                            consumes = "application/json",
                            produces = "application/json",
                            nickname = EVENT_ARCHIVES_JOB_STATUS,
                            responses = {@ApiResponse(code = 200),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)},
                            params = {@Parameter(name = JOB_ID, required = true,
                                    paramType = "path", dataType = "string", example = JOB_ID_EXAMPLE)})
            }),
            @Path(value= EVENT_ARCHIVES_URL,
                    operations = {@ApiOperation(
                            httpMethod = "GET",
                            authorizations = {@Authorization(value = "Basic")},
                            consumes = "application/json",
                            produces = "application/json",
                            nickname = EVENT_ARCHIVES_GET,
                            responses = {@ApiResponse(code = 200),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)},
                            params = {@Parameter(name = ACTION, required = true,
                                    paramType = "query", dataType = "string", example = "action=listArchives")})
                    })
    })

    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A second name for the same cursor, not a separate one.
        IDataCursor restoreCursor = pipelineCursor;
        String action = IDataUtil.getString(restoreCursor, ACTION);
        String jobId = IDataUtil.getString(pipelineCursor, "$resourceID");

        RestoreManager restoreManager = (RestoreManager) BeanConfigUtil.getInstance().getBean("restoreManager");
        PurgeManager purgeManager =(PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
        // Clears the pipeline after action and jobId have been read, so the response holds only
        // the keys put below.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        // action is checked before jobId, so a request with both returns a list and ignores the
        // job ID.
        if(action != null && LIST_ARCHIVES.equals(action)) {
            ArrayList<String> list = restoreManager.listAllBackupFiles();
            // A null list becomes an empty array, so every listArchives response contains the key.
            if(list != null) {
                IDataUtil.put(pipelineCursor, "archiveFiles", list.toArray(new String[list.size()]));
            } else {
                IDataUtil.put(pipelineCursor, "archiveFiles", new String[0]);
            }
        }
        else if(action != null && LIST_MAPPINGS.equals(action)) {
            List<String> list = purgeManager.getMappings();
            // Same null handling as for archive files, so "Mappings" is always present for
            // listMappings.
            if(list != null) {
                IDataUtil.put(pipelineCursor, "Mappings", list.toArray(new String[list.size()]));
            } else {
                IDataUtil.put(pipelineCursor, "Mappings", new String[0]);
            }
        }
        else if (jobId != null) {
            // trackJobStatus returns null for an unknown job, which gives a null status here.
            ArchiveAndPurgeStatus archiveAndPurgeStatus = purgeManager.trackJobStatus(jobId);
            String  status = archiveAndPurgeStatus == null ? null : archiveAndPurgeStatus.getStatus();
            String fileName = archiveAndPurgeStatus == null ? null : archiveAndPurgeStatus.getArchiveFileName();
            // With both status and file name set, the response gives those two. With a status but
            // no file name, it gives totalDocuments and deletedDocuments. A null status, including
            // for an unknown job, gives "jobId not found" even if a file name exists.
            if(status != null && fileName != null) {
                IDataUtil.put(pipelineCursor, "status", status);
                IDataUtil.put(pipelineCursor, "Filename", fileName);
            } else if(status != null) {
                IDataUtil.put(pipelineCursor, "status", status);
                IDataUtil.put(pipelineCursor, "totalDocuments", archiveAndPurgeStatus.getTotalDocuments());
                IDataUtil.put(pipelineCursor, "deletedDocuments", archiveAndPurgeStatus.getDeletedDocuments());
            } else {
                IDataUtil.put(pipelineCursor, "status", "jobId not found");
            }
        }
        else {
            // Reached when action is absent or unrecognised and there is no job ID; since the
            // pipeline is already cleared, no response keys are put.
            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
        }

    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // no DELETE requests
        return 0;
    }
}
