/*
 * Serves GET requests for archive-and-purge job status. When the pipeline carries a resource ID it
 * reports a single job; otherwise it lists jobs filtered by status and action. handleGetRequest
 * reads all of its inputs first, fetches the purge manager bean and clears the pipeline, then
 * writes its results back through the same cursor. generateIData turns one ArchiveAndPurgeStatus
 * into cursor fields and is shared by both the single-job branch and the list branch. POST, PUT
 * and DELETE leave the pipeline untouched, and DELETE returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.apitransactions;

import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Map;

/**
 * This class handles API transactions jobs/{jobId} REST calls
 */
@SuppressWarnings("restriction")
public class JobsResourceHandler implements IResourceHandler {
    
    /** URL to get/list jobs status */
    public static final String API_TRANSACTIONS_JOBS_URL = "/apitransactions/jobs";
   
    /** Operation nickname for the job status */
    public static final String API_TRANSACTIONS_JOBS_GET_STATUS = "trackJobStatus";
    
    /** Operation nickname for listing all pending jobs */
    public static final String API_TRANSACTIONS_JOBS_LIST_ALL_PENDING_JOBS = "listAllPendingJobs";  
    
    /**
     * Output key for the job identifier in each job structure and the path parameter name in the
     * Swagger description; the request value itself is read from "$resourceID", not from this key.
     */
    public static final String JOB_ID = "jobId";

    /**
     * Serves as the optional status query input, as a field of each job output, and as the key for
     * the "jobId not found" message.
     */
    private static final String STATUS = "status";
    
    private static final String ACTION = "action";
    
    /**
     * Path template for the single-job GET; the bare jobs URL above is the listing GET.
     */
    public static final String API_TRANSACTIONS_JOBS__JOBID_URL = "/apitransactions/jobs/{jobId}";

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
    }

    @Override
    @Paths(value = {
            @Path(value = API_TRANSACTIONS_JOBS__JOBID_URL, operations = @ApiOperation(authorizations = @Authorization(value = "Basic"), produces = "application/json", consumes = "application/json", nickname = API_TRANSACTIONS_JOBS_GET_STATUS, httpMethod = "GET", responses = {
                    @ApiResponse(code = 200),
                    @ApiResponse(code = 401),
                    @ApiResponse(code = 500) }, params={
                              @Parameter(name = JOB_ID , required = true, paramType = "path", dataType = "string", example = "1234432412312") })),
            @Path(value = API_TRANSACTIONS_JOBS_URL, operations = @ApiOperation(authorizations = @Authorization(value = "Basic"), produces = "application/json", consumes = "application/json", nickname = API_TRANSACTIONS_JOBS_LIST_ALL_PENDING_JOBS, httpMethod = "GET", responses = {
                    @ApiResponse(code = 200),
                    @ApiResponse(code = 401),
                    @ApiResponse(code = 500) }, params={
                                 @Parameter(name = ACTION , required = false, paramType = "query", dataType = "string", example = "restore"),
                                 @Parameter(name = STATUS , required = false, paramType = "query", dataType = "string", example = "ALL") }))
    })
    public void handleGetRequest(IData pipeline) throws Exception {
        // The one cursor is used first to read inputs and then, after the pipeline is cleared, to
        // write outputs.
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A null resource ID selects the listing branch below; a present one selects the
        // single-job lookup.
        String jobId = IDataUtil.getString(pipelineCursor, "$resourceID");
        String status = IDataUtil.getString(pipelineCursor, STATUS);
        String action = IDataUtil.getString(pipelineCursor, ACTION);
        PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
        // Clearing must come after the three reads above, or status, action and jobId would all
        // come back null.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        if (jobId != null) {
            ArchiveAndPurgeStatus archiveAndPurgeStatus  = purgeManager.trackJobStatus(jobId);
            // An unknown job ID yields a plain status message in the response rather than an
            // exception.
            if (archiveAndPurgeStatus == null) { 
                IDataUtil.put(pipelineCursor, STATUS, "jobId not found");                
            } else {
                generateIData(pipelineCursor, archiveAndPurgeStatus); 
            }
        } else {
            // A missing status is queried as "In Progress"; the original null is still checked
            // below to choose the output shape.
            String defaultStatus = status == null ? "In Progress" : status;
            Map<String, ArchiveAndPurgeStatus> jobs = purgeManager.listPendingJobs(defaultStatus, action);
            // Without a status query parameter only the job IDs (the map keys) are returned under
            // "pendingJobs"; with any status, for example status=ALL, full per-job structures are
            // returned under "jobs".
            if(status == null) {
                IDataUtil.put(pipelineCursor, "pendingJobs", jobs.keySet().toArray(new String[jobs.size()]));
            } else {
                // The array is sized to the map and filled in entrySet iteration order, with i
                // advancing once per job.
                IData[] jobsDataArr = new IData[jobs.size()];
                int i = 0;
                for (Map.Entry<String, ArchiveAndPurgeStatus> job: jobs.entrySet()) {
                    jobsDataArr[i] = IDataFactory.create();
                    IDataCursor jobCursor = jobsDataArr[i].getCursor();
                    generateIData(jobCursor, job.getValue());
                    // Each job's cursor is destroyed once its fields are written; the job IData
                    // itself stays in the array.
                    jobCursor.destroy();
                    i++;
                }
                IDataUtil.put(pipelineCursor, "jobs", jobsDataArr);

            }
        }         
        pipelineCursor.destroy();
        
    }

    /**
     * Writes status, action, jobId and creationDate for every job. Document counts appear only
     * when totalDocuments is above 0, so a total of 0 omits both totalDocuments and
     * deletedDocuments. Filename appears only when an archive file name is set. archiveStatus and
     * purgeStatus are added only when the action is exactly "archiveAndPurge".
     */
    private void generateIData(IDataCursor pipelineCursor, ArchiveAndPurgeStatus archiveAndPurgeStatus) {
        String action = archiveAndPurgeStatus.getAction();      
        IDataUtil.put(pipelineCursor, STATUS, archiveAndPurgeStatus.getStatus());
        IDataUtil.put(pipelineCursor, ACTION, action);
        IDataUtil.put(pipelineCursor, JOB_ID, archiveAndPurgeStatus.getJobId());
        IDataUtil.put(pipelineCursor, "creationDate", archiveAndPurgeStatus.getCreationDate());
        if(archiveAndPurgeStatus.getTotalDocuments() > 0L) {
            IDataUtil.put(pipelineCursor, "totalDocuments", archiveAndPurgeStatus.getTotalDocuments());
            IDataUtil.put(pipelineCursor, "deletedDocuments", archiveAndPurgeStatus.getDeletedDocuments());
        }
        if(archiveAndPurgeStatus.getArchiveFileName() != null) {
            IDataUtil.put(pipelineCursor, "Filename", archiveAndPurgeStatus.getArchiveFileName());
        }
        if ("archiveAndPurge".equals(action)) {
            IDataUtil.put(pipelineCursor, "archiveStatus" , archiveAndPurgeStatus.getArchiveStatus());
            IDataUtil.put(pipelineCursor, "purgeStatus" , archiveAndPurgeStatus.getPurgeStatus());
        }
    }

    /**
     * DELETE does nothing and reports 0.
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
