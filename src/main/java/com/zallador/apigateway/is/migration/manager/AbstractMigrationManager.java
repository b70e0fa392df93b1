/*
 * Base for the migration managers: it holds the current workflow context and a lazily made task
 * manager, and it stores a status document in the tenant's internal settings Elasticsearch index.
 * Callers must create a context with getNewMigrationWorkFlowContext and set its workflow type
 * before calling isWorkFlowInProgress or initMigrationLogInES, since both derive the document id
 * from that type. processWorkFlow then runs the context through the task manager on a separate
 * thread. The constructor writes two JVM-wide system properties derived from apigateway.home.uri.
 */
package com.zallador.apigateway.is.migration.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.migration.model.MigrateRequest;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractMigrationManager implements MigrationManager {
	
	private static final String WATT_MIGRATION_SERVER_PKG_DIR = "watt.migration.server.pkgDir";
	private static final String WATT_MIGRATION_SERVER_HOME_DIR = "watt.migration.server.homeDir";
	/**
	 * MessageFormat pattern in which {0} becomes the tenant id.
	 */
	private static final String ES_GATEWAY_INDEX_FORMAT = "gateway_{0}";
	/**
	 * Created on the first getTaskManager call and reused for every workflow this manager starts.
	 */
	private MigrationTaskManager taskManager;
	/**
	 * The single current context. Each getNewMigrationWorkFlowContext replaces it, so an instance
	 * tracks only its latest workflow.
	 */
	private MigrationWorkFlowContext migrationWorkFlowContext;
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractMigrationManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Reads the document with id docId from the internal settings index, passing an empty type,
	 * and returns what the client deserializes into a context.
	 */
	@Override
	public MigrationWorkFlowContext getStatus(String docId) throws IOException {
		MigrationWorkFlowContext context = null;
		String indexName = getIndexName();
		ElasticsearchClientImpl client = getESClient();
		context = client.getDocument(indexName, "", docId, MigrationWorkFlowContext.class);
		return context;
	}
	
	/**
	 * True only when a stored document exists and its state is INPROGRESS. A workflow type without
	 * a doc id makes getDocId throw APIGException.
	 */
	protected boolean isWorkFlowInProgress() throws APIGException, IOException {
		MigrationWorkFlowContext context = getStatus(getDocId());
		return context != null && context.getWorkFlowState() == MigrationState.INPROGRESS ;
	}
	
	/**
	 * Every new instance rewrites the two JVM-wide properties.
	 */
	protected AbstractMigrationManager() {
		setSystemProperties();
	}

	public MigrationWorkFlowContext getMigrationContext() {
		return migrationWorkFlowContext;
	}
	
	public void setMigrationWorkFlowContext(MigrationWorkFlowContext migrationWorkFlowContext) {
		this.migrationWorkFlowContext = migrationWorkFlowContext;
	}
	
	/**
	 * The new context starts as INPROGRESS before anything is stored; callers still need to set
	 * its workflow type.
	 */
	public MigrationWorkFlowContext getNewMigrationWorkFlowContext() {
		this.migrationWorkFlowContext = new MigrationWorkFlowContext();
		this.migrationWorkFlowContext.setWorkFlowState(MigrationState.INPROGRESS);
		return this.migrationWorkFlowContext;
	}
	
	public MigrationTaskManager getTaskManager() {
		if (this.taskManager == null) {
			this.taskManager = new MigrationTaskManager();
		}
		return taskManager;
	}
	
	/**
	 * Each call makes a new single-thread executor, and shutdown right after submit lets the
	 * queued run finish and then ends the thread. The method returns at once and keeps no Future,
	 * so the caller gets no result or error from the run.
	 */
	public void processWorkFlow(MigrationWorkFlowContext context) {
		MigrateThread thread = new MigrateThread(context, getTaskManager());
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(thread);
		executor.shutdown();
	}
	
	/**
	 * Runnable that hands its context to the task manager on the executor thread.
	 */
	protected class MigrateThread implements Runnable {
		
		private MigrationWorkFlowContext context;
		private MigrationTaskManager manager;
		
		MigrateThread(MigrationWorkFlowContext context, MigrationTaskManager manager) {
			this.context = context;
			this.manager = manager;
		}

		@Override
		public void run() {
			this.manager.processWorkFlow(this.context);
		}
		
	}

	/**
	 * These four defaults do nothing and report false; the managers shown override only
	 * migrateSource and migrateTarget.
	 */
	@Override
	public boolean rollbackSource() throws APIGException {
		return false;
	}

	@Override
	public boolean rollbackTarget() throws APIGException {
		return false;
	}

	@Override
	public boolean migrateSource(MigrateRequest payload) throws APIGException {
		return false;
	}

	@Override
	public boolean migrateTarget(MigrateRequest payload) throws APIGException {
		return false;
	}
	
	/**
	 * The package dir is the path of apigateway.home.uri. The home dir is three levels up, joined
	 * with the platform file separator. A malformed URI is only logged and both properties stay unset.
	 */
	private void setSystemProperties() {
		try {
			String apiGatewayHome = System.getProperty("apigateway.home.uri");
	        File file = new File(new URI(apiGatewayHome).getPath());
	        System.setProperty(WATT_MIGRATION_SERVER_PKG_DIR, file.getAbsolutePath());
	        // The path is not normalized: a package dir of /a/b/c/d gives a home dir of
	        // /a/b/c/d/../../.., which resolves to /a.
	        System.setProperty(WATT_MIGRATION_SERVER_HOME_DIR, file.getAbsolutePath() + File.separator + ".." + File.separator + ".." + File.separator + "..");
		}catch(URISyntaxException e) {
			LOG_RES.logger().errorString("Setting system property failed: "+e.getMessage());
		}
	}
	
	/**
	 * The tenant bean is fetched on each call. A tenant id of default gives
	 * gateway_default_internalsettings.
	 */
	String getIndexName() {
		TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
		String tenant = tenantBean.getTenantId();
		String gatewayIndexName = MessageFormat.format(ES_GATEWAY_INDEX_FORMAT, tenant);
		gatewayIndexName = gatewayIndexName + "_" +  "internalSettings".toLowerCase();
		return gatewayIndexName;
	}
	
	/**
	 * The cast to ElasticsearchClientImpl throws ClassCastException if the repository holds
	 * another client type.
	 */
	protected ElasticsearchClientImpl getESClient() {
		GatewayAPIRepository repository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
		return (ElasticsearchClientImpl)repository.getEsClient();
	}
	
	/**
	 * Source and target of the same kind share one id, so a running CORE_SOURCE also blocks
	 * CORE_TARGET. IMPORT_DATA and the RESTORE_REINDEX_SWITCH types fall through to the exception,
	 * and a null context or workflow gives NullPointerException.
	 */
	private String getDocId() throws APIGException {
		switch(migrationWorkFlowContext.getWorkFlow().toString()) {
			case "CORE_SOURCE":
			case "CORE_TARGET":
				return "migrateCore";
			case "EVENTS_AND_LOGS_SOURCE":
			case "EVENTS_AND_LOGS_TARGET":
				return "migrateEventsLogs";
			case "ROLLBACK_SOURCE":
			case "ROLLBACK_TARGET":
				return "migrateRollback";
		}
		
		throw new APIGException("Doc ID not found");
	}
	
	/**
	 * Any failure, including a missing doc id or a serialization error, is caught and only marks
	 * the context FAILURE. Nothing is rethrown, so callers go on to process the workflow.
	 */
	protected void initMigrationLogInES() {
		try {
			ElasticsearchClientImpl client = getESClient();
			client.createDocument(getIndexName(), "", getDocId(), getLogPayload(), true);
		}catch(Exception e) {
			migrationWorkFlowContext.setWorkFlowState(MigrationState.FAILURE);
		}
	}
	
	/**
	 * When the context has a parent, the parent is serialized instead of the current context. A
	 * new ObjectMapper is built on each call.
	 */
	private String getLogPayload() throws JsonProcessingException {
		ObjectMapper mapper =  new ObjectMapper(); 
		if (migrationWorkFlowContext.getParent() != null) {
			return mapper.writeValueAsString(migrationWorkFlowContext.getParent());
		}
		return mapper.writeValueAsString(migrationWorkFlowContext);
	}
	
	
}
