/*
 * Migrates the API Gateway UI configuration properties from a source instance backup into a
 * destination instance during migration. execute loads both properties files, first copies the
 * destination file into a MigrationBkp folder, then overwrites a fixed set of UI keys in the
 * destination file and saves it. It finally turns the SAML, timeout and dashboard settings from
 * the source file into configuration documents in the destination data store. The status tracker
 * and context are kept in fields by execute because the helper methods read them. Any exception
 * thrown during these steps marks the status as failed with the exception message.
 */
package com.zallador.apigateway.migration.handlers;

import com.google.gson.JsonObject;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UIConfPropHandler extends Handler {

	static Logger logger = LogManager.getLogger(UIConfPropHandler.class);

	private boolean handlerEnabled;
	private List<String> dependentFiles;
	/**
	 * Assigned at the start of execute, before loadPropertyFile runs, because that method logs
	 * through this tracker.
	 */
	private StatusTracker status;
	private MigrationContext context;

	/**
	 * The same file name is resolved under the destination profile, the source backup profile and
	 * the MigrationBkp copy.
	 */
	private static final String UIPROPFILE = "uiconfiguration.properties";

	/**
	 * These eight keys are copied straight from the source file into the destination file.
	 */
	private static final String CONF_AUTOSTART = "apigw.kibana.autostart";
	private static final String CONF_AUTH_PRIORITY = "apigw.auth.priority";
	private static final String CONF_FORM_ENABLED = "apigw.auth.form.enabled";
	private static final String CONF_FORM_REDIRECT = "apigw.auth.form.redirect";
	private static final String CONF_LANG = "apigw.user.lang.default";
	private static final String CONF_ES_URL = "apigw.es.url";
	private static final String CONF_MIN_SEARCH_CHAR = "apigw.search.minimum.num.chars";
	private static final String CONF_SEARCH_RESULT_SIZE = "apigw.num.results.search";
	private static final String CONF_PAGINATION_SIZE = "apigw.num.results.pagination";
	/**
	 * The keys from here on are read from the source file and written to the data store rather
	 * than to the destination file.
	 */
	private static final String SAML_ENABLED = "apigw.auth.saml.enabled";
	private static final String TIMEOUT = "apigw.is.timeout";
	private static final String DASHBOARD = "apigw.dashboard.url";
	private static final String SAML_REDIRECT = "apigw.auth.saml.redirect";
	private static final String KEYSTORE_LOC = "apigw.auth.saml.keystore.location";
	private static final String KEYSTORE_TYPE = "apigw.auth.saml.keystore.type";
	private static final String KEYSTORE_PWD = "apigw.auth.saml.keystore.pwd";
	private static final String DEFAULT_ALIAS = "apigw.auth.saml.defaultkey.alias";
	private static final String DEFAULT_ALIAS_PWD = "apigw.auth.saml.defaultkey.pwd";
	private static final String SIGN_ALIAS = "apigw.auth.saml.signkey.alias";
	private static final String SIGN_ALIAS_PWD = "apigw.auth.saml.signkey.pwd";
	private static final String ENC_ALIAS = "apigw.auth.saml.encrypkey.alias";
	private static final String ENC_PWD = "apigw.auth.saml.encrypkey.pwd";
	private static final String REQ_SIGNED = "apigw.auth.saml.authreq.signed";
	private static final String ASS_SIGNED = "apigw.auth.saml.assertion.signed";
	private static final String SP_ID = "apigw.auth.saml.sp.id";
	private static final String IDP = "apigw.auth.saml.ldp.metadata.url";
	private static final String SP = "apigw.auth.saml.sp.metadata.url";

	/**
	 * Holds the message from the most recent failed load. Both files are loaded before the null
	 * check, so if both fail the message names the backup file path.
	 */
	private String errorReason = null;

	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}

	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
	}

	@Override
	public void execute(StatusTracker status, MigrationContext context) {
		this.status = status;
		this.context = context;
		try {
			PropertiesConfiguration destPropFile = loadPropertyFile(context.getIsDestLoc() + File.separator + ".."
					+ File.separator + "profiles" + File.separator + "IS_" + context.getDestInstanceName()
					+ File.separator + "apigateway" + File.separator + "config" + File.separator + UIPROPFILE);
			PropertiesConfiguration bkpPropFile = loadPropertyFile(context.getIsSourceBkp() + File.separator
					+ "profiles" + File.separator + "IS_" + context.getSrcInstanceName() + File.separator + "apigateway"
					+ File.separator + "config" + File.separator + UIPROPFILE);
			// Either file missing or unreadable stops the migration before anything is copied or
			// changed.
			if (destPropFile == null || bkpPropFile == null) {
				this.status.setCauseOfFailure(errorReason);
				this.status.setSuccess(false);
				return;
			}
			logger.info("Taking the backup of original src file before doing operation.");
			// The destination file is copied before migratePropRelatedChanges saves over it, so
			// the pre-migration content stays in
			// <destLoc>/../MigrationBkp/profiles/IS_<dest>/apigateway/config.
			copyFiles(new File(context.getIsDestLoc() + File.separator + ".." + File.separator + "profiles"
					+ File.separator + "IS_" + context.getDestInstanceName() + File.separator + "apigateway"
					+ File.separator + "config" + File.separator + UIPROPFILE),
					context.getIsDestLoc() + File.separator + ".." + File.separator + "MigrationBkp" + File.separator
							+ "profiles" + File.separator + "IS_" + context.getDestInstanceName() + File.separator
							+ "apigateway" + File.separator + "config" + File.separator + UIPROPFILE,
					status);
			logger.info("Performing the migration.");
			migratePropRelatedChanges(bkpPropFile, destPropFile);
			migartePropToES(bkpPropFile, context.getDestESIndex());

		} catch (Exception e) {
			this.status.setCauseOfFailure(e.getMessage());
			this.status.setSuccess(false);
			logger.error("Exception occurred:", e);
			return;
		}
		// Reached only when no step threw. Failed data store writes inside the transfer methods
		// are caught there, so they do not reach this point.
		this.status.setSuccess(true);
	}

	private void migartePropToES(PropertiesConfiguration bkp, String index) {
		logger.info("Starting to transfer the properties to ES...");
		// SAML settings are sent only when the flag equals "true", ignoring case. A missing key or
		// any other value skips them.
		if (bkp.getString(SAML_ENABLED) != null && "true".equalsIgnoreCase(bkp.getString(SAML_ENABLED)))
			transferSAML(bkp, index);
		// Timeout and dashboard are each skipped inside their method when the key is absent.
		transferTimeout(bkp.getString(TIMEOUT), index);
		transferDashboard(bkp.getString(DASHBOARD), index);
	}

	private void transferSAML(PropertiesConfiguration bkp, String index) {
		JsonObject jso = new JsonObject();
		jso.addProperty("configId", "samlsso");
		// Gson stores a null element as JSON null, so the document carries explicit null userName
		// and internalPorts fields.
		jso.add("userName", null);
		jso.add("internalPorts", null);
		JsonObject payload = new JsonObject();
		// Each key missing from the source file falls back to the given default. For example, a
		// missing keystore type is sent as "JKS" and a missing signing alias as "sign".
		payload.addProperty("saml_enabled", bkp.getString(SAML_ENABLED, "false"));
		payload.addProperty("saml_redirect", bkp.getString(SAML_REDIRECT, "/saml/sso/login"));
		payload.addProperty("saml_keystore_location", bkp.getString(KEYSTORE_LOC, ""));
		payload.addProperty("saml_keystore_type", bkp.getString(KEYSTORE_TYPE, "JKS"));
		payload.addProperty("saml_keystore_pwd", bkp.getString(KEYSTORE_PWD, ""));
		payload.addProperty("saml_defaultkey_alias", bkp.getString(DEFAULT_ALIAS, "default"));
		payload.addProperty("saml_defaultkey_pwd", bkp.getString(DEFAULT_ALIAS_PWD, ""));
		payload.addProperty("saml_signkey_alias", bkp.getString(SIGN_ALIAS, "sign"));
		payload.addProperty("saml_signkey_pwd", bkp.getString(SIGN_ALIAS_PWD, ""));
		payload.addProperty("saml_authreq_signed", bkp.getString(REQ_SIGNED, "true"));
		payload.addProperty("saml_sp_id", bkp.getString(SP_ID, ""));
		payload.addProperty("saml_ldp_metadata_url", bkp.getString(IDP, ""));
		payload.addProperty("saml_sp_metadata_url", bkp.getString(SP, ""));
		payload.addProperty("saml_encrypkey_alias", bkp.getString(ENC_ALIAS, "encrypt"));
		payload.addProperty("saml_encrypkey_pwd", bkp.getString(ENC_PWD, ""));
		payload.addProperty("saml_assertion_signed", bkp.getString(ASS_SIGNED, "true"));
		jso.add("properties", payload);
		try {
			// Written to index "gateway_" + index under type "configurations", with the fixed id
			// "samlsso", so repeated runs target the same document.
			context.getEsClient().createDocumentAsync("gateway_" + index, "configurations", "samlsso", jso.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error("Error occurred while creating samlsso in data store ", e);
		}
	}

	private void transferTimeout(String time, String index){
		if(time != null){
			JsonObject jso = new JsonObject();
			jso.addProperty("configId", "misc");
			jso.add("userName", null);
			jso.add("internalPorts", null);
			JsonObject payload = new JsonObject();
			// The timeout is sent as the raw string from the file, with no numeric parsing.
			payload.addProperty("gateway_timeout", time);
			jso.add("properties", payload);

			try {
				context.getEsClient().createDocumentAsync("gateway_" + index, "configurations", "misc", jso.toString());
			} catch (UnsupportedEncodingException e) {
				logger.error("Error occurred while creating misc in data store ", e);
			}
		}
	}

	private void transferDashboard(String url, String index){
		if(url != null){
			StringBuilder replaceURL = new StringBuilder();
			// The scheme is chosen by a substring check anywhere in the URL, and only https or
			// http is kept. The host is always replaced with the "<localhost>" placeholder.
			if(url.contains("https"))
				replaceURL.append("https://");
			else
				replaceURL.append("http://");
			replaceURL.append("<localhost>");
			String[] urlPath = url.split(":");
			if (urlPath.length > 2)
				replaceURL.append(":").append(urlPath[2]);
			JsonObject jso = new JsonObject();
			jso.addProperty("configId", "dashboard");
			jso.add("userName", null);
			jso.add("internalPorts", null);
			JsonObject payload = new JsonObject();
			payload.addProperty("dashboardInstance", replaceURL.toString());
			jso.add("properties", payload);
			try {
				context.getEsClient().createDocumentAsync("gateway_" + index, "configurations", "dashboard", jso.toString());
			} catch (UnsupportedEncodingException e) {
				logger.error("Error occurred while creating dashboard in data store ", e);
			}
		}
	}

	private void migratePropRelatedChanges(PropertiesConfiguration bkp, PropertiesConfiguration dest) throws Exception {
		transferProp(bkp, dest, CONF_AUTOSTART);
		transferProp(bkp, dest, CONF_AUTH_PRIORITY);
		transferProp(bkp, dest, CONF_FORM_ENABLED);
		transferProp(bkp, dest, CONF_FORM_REDIRECT);
		transferProp(bkp, dest, CONF_LANG);
		transferProp(bkp, dest, CONF_MIN_SEARCH_CHAR);
		transferProp(bkp, dest, CONF_SEARCH_RESULT_SIZE);
		transferProp(bkp, dest, CONF_PAGINATION_SIZE);
		logger.info("The changes are made in configuration file trying to save it.");
		// Writes the updated keys back to the destination file that destPropFile was loaded from.
		dest.save();
	}

	private void transferProp(PropertiesConfiguration bkp, PropertiesConfiguration dest, String key) throws Exception {
		// A key is overwritten only when the values differ. Keys the source file does not define
		// are left as they are in the destination.
		if (bkp.getString(key) != null && !bkp.getString(key).equals(dest.getString(key))) {
			logger.info("The property: " + key + " is different. Migrating the changes");
			// A key absent from the destination gives null there, which never equals the source
			// value, so the key gets added. For example, source "en" with destination "de" sets
			// the destination to "en".
			dest.setProperty(key, bkp.getString(key));
		}
	}

	/**
	 * Returns null both when the file does not exist and when construction throws. In either case
	 * the message goes to the console log and errorReason instead of propagating.
	 */
	private PropertiesConfiguration loadPropertyFile(String loc) {
		try {
			File configFile = new File(loc);
			if (configFile.exists())
				return new PropertiesConfiguration(configFile);
			status.addConsoleLog("Error occurred while loading the " + UIPROPFILE + " file from: " + loc);
			errorReason = new StringBuilder().append("Error occurred while loading the ").append(UIPROPFILE)
					.append(" file from: ").append(loc).toString();
			return null;
		} catch (Exception e) {
			status.addConsoleLog("Error occurred while loading the " + UIPROPFILE + " file from: " + loc);
			errorReason = new StringBuilder().append("Error occurred while loading the ").append(UIPROPFILE)
					.append(" file from: ").append(loc).toString();
			return null;
		}
	}

	public void copyFiles(File sourceLocation, String destLocation, StatusTracker status) throws IOException {

		File targetFolder = new File(destLocation);
		// mkdirs also returns false when the folders already exist, so this trace message does not
		// by itself mean the copy will fail.
		if (!targetFolder.getParentFile().mkdirs())
			logger.trace("Creating the parent directory failed: " + targetFolder.getAbsolutePath());
		try (InputStream in = new FileInputStream(sourceLocation);
				OutputStream out = new FileOutputStream(targetFolder, false);) {
			logger.trace("Copied: " + targetFolder);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
			// returns at least one byte otherwise, so the whole file is copied in chunks of up to
			// 1024 bytes.
			do {
				len = in.read(buf);
				if (len > 0)
					out.write(buf, 0, len);
			} while (len > 0);
		}
	}
}
