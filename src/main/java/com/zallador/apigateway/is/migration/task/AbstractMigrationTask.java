/*
 * Base for chained migration tasks that share one workflow context and record progress in ES.
 * execute attaches a fresh TaskLog to the context, stamps the task name and start time, and saves
 * the context as JSON to the tenant's internal-settings index. Subclasses do their work after
 * super.execute and then call finalizeTask. finalizeTask stamps the end time and settles the
 * state, then either stops on failure, passes the same context to the next task, or, at the end of
 * the chain, rolls every task log into the workflow state and saves again. Every save in a
 * workflow, subflows included, targets one document ID chosen from the top-level workflow type.
 */
package com.zallador.apigateway.is.migration.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowTaskType;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.init.BeanConfigUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Base class for migration workflow tasks that record their status logs in ES
 *
 */
public abstract class AbstractMigrationTask implements MigrationTask {
	
	/*Workflow names and the document ID's of their logs*/
	public static final String CORE_SOURCE = "CORE_SOURCE";
	public static final String CORE_TARGET = "CORE_TARGET";
	/**
	 * Document ID for both CORE workflows; getDocId maps either CORE name to it, and the other
	 * pairs below work the same way.
	 */
	public static final String MIGRATE_CORE = "migrateCore";
	
	public static final String EVENTS_AND_LOGS_SOURCE = "EVENTS_AND_LOGS_SOURCE";
	public static final String EVENTS_AND_LOGS_TARGET = "EVENTS_AND_LOGS_TARGET";
	public static final String MIGRATE_EVENTS_LOGS = "migrateEventsLogs";
	
	public static final String ROLLBACK_SOURCE = "ROLLBACK_SOURCE";
	public static final String ROLLBACK_TARGET = "ROLLBACK_TARGET";
	public static final String MIGRATE_ROLLBACK = "migrateRollback";
	
	
	/**
	 * Filled with the tenant ID by getIndexName, e.g. tenant "t1" gives "gateway_t1", which then
	 * gets "_internalsettings" appended.
	 */
	private static final String ES_GATEWAY_INDEX_FORMAT = "gateway_{0}";
	/**
	 * Single successor in the chain; null marks this task as the last, which triggers the
	 * workflow-state roll-up in finalizeTask.
	 */
	private MigrationTask nextTask;
	/**
	 * Set by each execute call and handed on to the next task; finalizeTask, persistLogInES and
	 * getDocId dereference it, so they need execute to have run first.
	 */
	private MigrationWorkFlowContext migrationWorkFlowContext;
	/** Each Task instance can have only one log record */
	private TaskLog log;
	private MigrationWorkFlowTaskType workflowTask;
	private String taskName;
	/**
	 * Formats start and end stamps as day-month-year with 24-hour time.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	@Override
	public MigrationWorkFlowTaskType getWorkflowTask() {
		return workflowTask;
	}

	@Override
	public void setWorkflowTask(MigrationWorkFlowTaskType workflowTask) {
		this.workflowTask = workflowTask;
	}

	public void setNextTask(MigrationTask task) {
		this.nextTask = task;
	}

	public MigrationTask next() {
		return nextTask;
	}
	
	/**
	 * Called by a subclass once its work is done, and relies on the log that execute created.
	 */
	protected void finalizeTask(){
		getLog().setEndTime(sdf.format(new Date()));
		// A log still INPROGRESS at this point counts as SUCCESS; PARTIAL and FAILURE are kept as
		// set by the subclass.
		if(this.log.getState() == MigrationState.INPROGRESS){
			this.log.setState(MigrationState.SUCCESS);
		}
		// A failed task stops the chain: the context is marked FAILURE and saved, and no next task
		// runs.
		if(this.log.getState() == MigrationState.FAILURE){
			this.migrationWorkFlowContext.setWorkFlowState(MigrationState.FAILURE);
			this.persistLogInES();
			return;
		}
		// Last task: derive the overall state from every log in the context. FAILURE wins at once,
		// otherwise any PARTIAL gives PARTIAL, else SUCCESS; e.g. logs SUCCESS, PARTIAL, SUCCESS
		// give PARTIAL.
		if(next()==null){
			List<TaskLog> taskLogs = this.migrationWorkFlowContext.getTaskLogs();
			MigrationState workFlowState = MigrationState.SUCCESS;
			for(TaskLog l : taskLogs){
				if(l.getState() == MigrationState.FAILURE){
					workFlowState = MigrationState.FAILURE;
					break;
				}else if(l.getState() == MigrationState.PARTIAL){
					workFlowState = MigrationState.PARTIAL;
				}
			}
			this.migrationWorkFlowContext.setWorkFlowState(workFlowState);
			// Parent and subflow states are folded in before the final save so the stored document
			// reflects them.
			this.finalizeSubFlowTask(workFlowState);
			this.persistLogInES();
			return;
		}
		// Not last and not failed: the next task's execute appends its own log and saves again, so
		// the whole chain runs as nested calls.
		next().execute(migrationWorkFlowContext);
	}
	
	/**
	 * Pushes a FAILURE up to the parent context and pulls FAILURE or PARTIAL up from child
	 * contexts. Once FAILURE is set, a later PARTIAL child cannot replace it, so children PARTIAL
	 * then FAILURE, or FAILURE then PARTIAL, both end as FAILURE.
	 */
	private void finalizeSubFlowTask(MigrationState workFlowState){
		if(this.migrationWorkFlowContext.getParent() != null && workFlowState == MigrationState.FAILURE){
			this.migrationWorkFlowContext.getParent().setWorkFlowState(workFlowState);
		}
		if(this.migrationWorkFlowContext.getSubWorkFlowContext() != null ){
			List<MigrationWorkFlowContext> subflowContexts = this.migrationWorkFlowContext.getSubWorkFlowContext();
			
			for(MigrationWorkFlowContext context : subflowContexts){
				if(context.getWorkFlowState() == MigrationState.FAILURE){
					this.migrationWorkFlowContext.setWorkFlowState(MigrationState.FAILURE);
				}
				if(this.migrationWorkFlowContext.getWorkFlowState() != MigrationState.FAILURE 
						&& context.getWorkFlowState() == MigrationState.PARTIAL
				) {
					this.migrationWorkFlowContext.setWorkFlowState(MigrationState.PARTIAL);
				}
			}
		}
	}

	@Override
	public void execute(MigrationWorkFlowContext migrationWorkFlowContext) {
		this.migrationWorkFlowContext = migrationWorkFlowContext;
		// Clearing the log lets a reused task instance start a new record instead of appending to
		// its previous run.
		this.log = null;
		// The log joins the context before it is filled, so the saved JSON already holds this
		// task's entry with its start time.
		migrationWorkFlowContext.addTaskLog(getLog());
		getLog().setTaskName(taskName);
		getLog().setStartTime(sdf.format(new Date()));
		// This first save shows the task as started; finalizeTask saves again at the end.
		persistLogInES();
	}

	public TaskLog getLog() {
		if(log == null){
			log = new TaskLog();
		}
		return log;
	}
	
	/**
	 * Any error here, including an unknown workflow name or a missing client, is not thrown: it is
	 * noted in this task's log and the workflow is marked FAILURE.
	 */
	protected void persistLogInES(){
		try {
			ElasticsearchClientImpl client = getESClient();
			client.createDocument(getIndexName(), "", getDocId(), getLogPayload(), true);
		} catch (Exception e) {
			getLog().addLog("Failed to update the ES with status logs: " + e.getMessage(), null);
			this.migrationWorkFlowContext.setWorkFlowState(MigrationState.FAILURE);
		}
	}

	/**
	 * The parent's workflow is used when there is one, so subflows write into their parent's
	 * document. E.g. CORE_TARGET gives migrateCore; any name outside the six cases throws.
	 */
	private String getDocId() throws APIGException {
		MigrationWorkFlowContext context = this.migrationWorkFlowContext.getParent() == null ? this.migrationWorkFlowContext
				: this.migrationWorkFlowContext.getParent();
		switch (context.getWorkFlow().toString()) {
		case CORE_SOURCE:
		case CORE_TARGET:
			return MIGRATE_CORE;
		case EVENTS_AND_LOGS_SOURCE:
		case EVENTS_AND_LOGS_TARGET:
			return MIGRATE_EVENTS_LOGS;
		case ROLLBACK_SOURCE:
		case ROLLBACK_TARGET:
			return MIGRATE_ROLLBACK;
		}
		throw new APIGException("Unable to generate doc Id");
	}

	/**
	 * The top-level context is serialized, so the stored document holds the whole tree rather than
	 * just this subflow.
	 */
	private String getLogPayload() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		if(this.migrationWorkFlowContext.getParent() != null){
			return mapper.writeValueAsString(this.migrationWorkFlowContext.getParent());
		}
		return mapper.writeValueAsString(this.migrationWorkFlowContext);
	}
	
	/**
	 * The tenant is looked up on every call; e.g. tenant "t1" gives "gateway_t1_internalsettings".
	 */
	String getIndexName(){
		final TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean(
	            "tenantInfoProvider");
        String tenant = tenantBean.getTenantId();
		String gatewayIndexName = MessageFormat.format(ES_GATEWAY_INDEX_FORMAT, tenant);
		String internalSettings = "internalSettings".toLowerCase();
		return gatewayIndexName + "_" + internalSettings;
	}
	
	/**
	 * Throws APIGException when the repository has no client, so callers such as persistLogInES
	 * and the subclasses handle it in their catch blocks.
	 */
	protected ElasticsearchClientImpl getESClient() throws APIGException{
		GatewayAPIRepository repository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
		ElasticsearchClientImpl client =  (ElasticsearchClientImpl) repository.getEsClient();
		if(client ==  null){
			throw new APIGException("Unable to get hold of ES Client");
		}
		return client;
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
}
