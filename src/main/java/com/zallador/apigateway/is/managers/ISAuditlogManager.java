/*
 * Connects gateway audit handling to the server's auditing component. setAuditLoggerDetails packs
 * logger settings into an IData and invokes the server service that applies them, first giving the
 * thread an invoke state under the named user if it has none. send routes a record to the audit
 * logger registered for its type, but only when that logger has a configuration and is enabled.
 * The record is tagged with one fresh UUID as context. UUIDs come from a lazily resolved generator
 * bean, with a Java-based generator as fallback.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.pg.common.IAuditlogManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.util.IUuidStringGenerator;
import com.zallador.pg.pgmen.util.JavaUuidStringGenerator;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.HashMap;
import java.util.UUID;

public class ISAuditlogManager implements IAuditlogManager {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISAuditlogManager.class,
			ILoggerProvider.LoggingFacility.MEN_EVENTS);

	public static final String SET_AUDIT_LOGGER_DETAILS_SVC = "wm.server.auditing:setAuditLoggerDetails";
	public static final String LOGGER_NAME = "loggerName";
	public static final String IS_ENABLED = "isEnabled";
	public static final String IS_DATABASE = "isDatabase";
	public static final String IS_ASYNC = "isAsynchronous";
	public static final String IS_GUARANTEED = "isGuaranteed";
	public static final String MAX_QUEUE_SIZE = "maxQueueSize";
	public static final String MAX_RETRIES = "maxRetries";
	public static final String RETRY_WAIT = "retryWait";

	/**
	 * Resolved on first use by getUuidGenerator and cached for the life of the instance.
	 */
	private transient IUuidStringGenerator idGen = null;

	public void setAuditLoggerDetails(String loggerName, String isEnabled, String isDatabase, String isAsynchronous,
			String isGuaranteed, String maxQueueSize, String maxRetries, String retryWait, String userName)
			throws Exception {
		IData input = IDataFactory.create();
		IDataCursor ic = input.getCursor();
		IDataUtil.put(ic, LOGGER_NAME, loggerName);
		IDataUtil.put(ic, IS_ENABLED, isEnabled);
		IDataUtil.put(ic, IS_DATABASE, isDatabase);
		IDataUtil.put(ic, IS_ASYNC, isAsynchronous);
		IDataUtil.put(ic, IS_GUARANTEED, isGuaranteed);
		IDataUtil.put(ic, MAX_QUEUE_SIZE, maxQueueSize);
		IDataUtil.put(ic, MAX_RETRIES, maxRetries);
		IDataUtil.put(ic, RETRY_WAIT, retryWait);

		// A state and user are created only when the thread has none; an existing state keeps its
		// own user, and userName is then unused.
		if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(new InvokeState());
			InvokeState.setCurrentUser(new User(userName));
		}

		Service.doInvoke(NSName.create(SET_AUDIT_LOGGER_DETAILS_SVC), input);
	}

	public void send(IWmAuditRecord auditRecord) throws Exception {
		IWmAuditLogger logger = null;

		// The logger is chosen by the record's type name through the registrar.
		String loggerName = AuditLoggerRegistrar.getLoggerName(auditRecord.getTypeName());
		AuditLoggerDefaultConfig cfg = AuditConfigurator.instance().getAuditLogger(loggerName);

		// With no configuration the record is not logged; only a debug message naming the logger
		// is written.
		if (cfg == null) {
			LOG_RES.logger().debug("0205.0515", new Object[] { loggerName });
		} else {
			if (cfg.isEnabled()) {
				logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
				// Each record gets a context stack of exactly one newly generated UUID.
				logger.setContextStack(createUuidArray(1));
				// for tracing purpose, dump the audit record here

				if (LOG_RES.logger().isTraceEnabled()) {
					IWmAuditField[] fields = auditRecord.getAuditFields();
					HashMap<String, String> fieldMap = new HashMap<String, String>();

					for (IWmAuditField field : fields) {
						String valStr = null;
						Object val = field.getValue();

						if (val == null) {
							valStr = "";
						} else {
							if (val instanceof byte[]) {
								valStr = "byte[] not shown";
							} else {
								valStr = val.toString();
							}
						}
						fieldMap.put(field.getTypeName(), valStr);
					}
					LOG_RES.logger().trace("0205.0506", new Object[] { auditRecord.getTypeName(), loggerName, fieldMap });
				}
				logger.logRecord(auditRecord);
			}
		}
	}

	/**
	 * Returns inCount UUIDs; 3 gives three distinct generated values and 0 gives an empty array. A
	 * negative count fails when the array is created.
	 */
	public UUID[] createUuidArray(int inCount) {
		UUID[] returnArray = new UUID[inCount];
		IUuidStringGenerator g = getUuidGenerator();
		String uuidString = null;
		for (int ndx = 0; ndx < inCount; ndx++) {
			uuidString = g.generate();
			// UUID.fromString throws IllegalArgumentException if the generator returns a string
			// not in standard UUID form.
			returnArray[ndx] = UUID.fromString(uuidString);
		}
		return returnArray;
	}

	/**
	 * The first call asks the bean registry for "UuidGenerator" and falls back to
	 * JavaUuidStringGenerator when none is registered; later calls reuse the cached generator.
	 */
	private IUuidStringGenerator getUuidGenerator() {
		if (this.idGen == null) {
			String beanName = "UuidGenerator";
			this.idGen = (IUuidStringGenerator) BeanConfigUtil.getInstance().getBean(beanName);
			if (this.idGen == null) {
				this.idGen = new JavaUuidStringGenerator();
			}
		}
		assert (this.idGen != null);
		return this.idGen;
	}
}
