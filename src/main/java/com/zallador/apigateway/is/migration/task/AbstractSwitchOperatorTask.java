/*
 * Gives the same logging lifecycle as the migration base, but lets a task branch: successors are
 * kept by integer key and nextFlow selects which one runs after finalizeTask. A subclass sets
 * nextFlow before finalizing to pick a branch. A negative value, or a key with no registered task,
 * makes this the last task, and the workflow state is then rolled up from all task logs and saved.
 * Unlike the migration base, the end of the chain does not fold in parent or subflow states, and
 * getESClient does no null check.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSwitchOperatorTask implements SwitchOperatorTask {
	private static final String ES_GATEWAY_INDEX_FORMAT = "gateway_{0}";
	
	/*Workflow names and the document ID's of their logs*/
	public static final String CORE_SOURCE = "CORE_SOURCE";
	public static final String CORE_TARGET = "CORE_TARGET";
	public static final String MIGRATE_CORE = "migrateCore";
	
	public static final String EVENTS_AND_LOGS_SOURCE = "EVENTS_AND_LOGS_SOURCE";
	public static final String EVENTS_AND_LOGS_TARGET = "EVENTS_AND_LOGS_TARGET";
	public static final String MIGRATE_EVENTS_LOGS = "migrateEventsLogs";
	
	public static final String ROLLBACK_SOURCE = "ROLLBACK_SOURCE";
	public static final String ROLLBACK_TARGET = "ROLLBACK_TARGET";
	public static final String MIGRATE_ROLLBACK = "migrateRollback";
	/**
	 * Branch targets keyed by index; created lazily by setNextTask, so it stays null until a
	 * branch is registered.
	 */
	private Map<Integer, MigrationTask> nextTasks;
	private MigrationWorkFlowContext migrationWorkFlowContext;
	/** Each Task instance can have only one log record */
	private TaskLog log;
	/**
	 * Key of the branch that next() returns; the default 0 lets a task with a single successor at
	 * key 0 proceed without setting it.
	 */
	private Integer nextFlow = 0;
	private MigrationWorkFlowTaskType workflowTask;
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private String taskName;
	

	@Override
	public MigrationWorkFlowTaskType getWorkflowTask() {
		return workflowTask;
	}

	@Override
	public void setWorkflowTask(MigrationWorkFlowTaskType workflowTask) {
		this.workflowTask = workflowTask;
	}

	/**
	 * Registering the same index twice replaces the earlier task.
	 */
	public void setNextTask(int index, MigrationTask task) {
		if(this.nextTasks == null ){
			this.nextTasks = new HashMap<>();
		}
		this.nextTasks.put(index, task);
	}

	/**
	 * E.g. nextFlow 1 with tasks at keys 0 and 1 returns the key-1 task; nextFlow -1, or 2 with no
	 * such key, returns null and ends the chain here.
	 */
	public MigrationTask next() {
		if(nextFlow < 0 || this.nextTasks == null){
			return null;
		}
		return this.nextTasks.get(nextFlow);
	}
	
	@Override
	public void execute(MigrationWorkFlowContext migrationWorkFlowContext) {
		this.migrationWorkFlowContext = migrationWorkFlowContext;
		// Clearing the log gives each run of a reused instance its own record, which joins the
		// context before the first save.
		this.log = null;
		migrationWorkFlowContext.addTaskLog(getLog());
		getLog().setTaskName(taskName);
		getLog().setStartTime(sdf.format(new Date()));
		this.persistLogInES();	
	}
	
	/**
	 * Same outcome rules as the migration base: INPROGRESS becomes SUCCESS, FAILURE stops and
	 * saves, and the end of the chain rolls up all logs, with FAILURE first, then PARTIAL, else
	 * SUCCESS. The branch is read from nextFlow here, so it must be set before this call.
	 */
	protected void finalizeTask(){
		getLog().setEndTime(sdf.format(new Date()));
		if(this.log.getState() == MigrationState.INPROGRESS){
			this.log.setState(MigrationState.SUCCESS);
		}
		if(this.log.getState() == MigrationState.FAILURE){
			this.migrationWorkFlowContext.setWorkFlowState(MigrationState.FAILURE);
			this.persistLogInES();
			return;
		}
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
			this.persistLogInES();
			return;
		}
		// The chosen branch receives the same context and continues the chain as a nested call.
		next().execute(migrationWorkFlowContext);
	}
	
	public TaskLog getLog() {
		if(log == null){
			log = new TaskLog();
		}
		return log;
	}

	public void setNextFlow(Integer nextFlow) {
		this.nextFlow = nextFlow;
	}

	public Integer getNextFlow() {
		return nextFlow;
	}
	
	/**
	 * Errors are recorded on this task's log and set the workflow to FAILURE instead of being
	 * thrown.
	 */
	void persistLogInES(){
		try {
			ElasticsearchClientImpl client = getESClient();
			client.createDocument(getIndexName(), "", getDocId(), getLogPayload(), true);
		} catch (Exception e) {
			getLog().addLog("Failed to update the ES with status logs: " + e.getMessage(), null);
			this.migrationWorkFlowContext.setWorkFlowState(MigrationState.FAILURE);
		}
	}

	/**
	 * The parent workflow takes precedence, and source/target pairs share one document ID, e.g.
	 * ROLLBACK_SOURCE gives migrateRollback; other names throw.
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
	 * Saves the top-level context whole, so subflow tasks update their parent's document.
	 */
	private String getLogPayload() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		if(this.migrationWorkFlowContext.getParent() != null){
			return mapper.writeValueAsString(this.migrationWorkFlowContext.getParent());
		}
		return mapper.writeValueAsString(this.migrationWorkFlowContext);
	}

	/**
	 * Tenant-specific index, e.g. tenant "t1" gives "gateway_t1_internalsettings".
	 */
	String getIndexName(){
		final TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
        String tenant = tenantBean.getTenantId();
		String gatewayIndexName = MessageFormat.format(ES_GATEWAY_INDEX_FORMAT, tenant);
		String internalSettings = "internalSettings".toLowerCase();
		return gatewayIndexName + "_" + internalSettings;
	}

	/**
	 * Returns whatever the repository holds without a null check; a null client makes the call in
	 * persistLogInES fail, which is recorded as FAILURE.
	 */
	protected ElasticsearchClientImpl getESClient(){
		GatewayAPIRepository repository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
		return (ElasticsearchClientImpl) repository.getEsClient();
	}
	
	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	
	/**
	 * The interface's single-successor setter does nothing here; successors must be registered
	 * through setNextTask(index, task).
	 */
	@Override
	public void setNextTask(MigrationTask task) {}
}
