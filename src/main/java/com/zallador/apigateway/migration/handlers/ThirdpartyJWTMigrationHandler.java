/*
 * Migrates third-party JWT issuer settings from a source instance's configuration file into a
 * gateway configuration document. `execute` decodes the file into an IData tree and reads the
 * `issuerCertificateMappings` and `trustedIssuers` arrays from it. It builds one certificate
 * mapping per issuer mapping and takes its description from the matching trusted issuer. It adds
 * an audience from `globalSettings`, wraps everything in a `Configuration` with id
 * `externalJWTConfig` and serializes it to JSON with Jackson. It then hands the JSON to the
 * context's client and records success or failure on the `StatusTracker`.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.jwt.CertificateMapping;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ThirdpartyJWTMigrationHandler extends Handler {

	private static Logger logger = Logger.getLogger(ThirdpartyJWTMigrationHandler.class);
	private boolean handlerEnabled;

	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}

	@Override
	public void execute(StatusTracker status, MigrationContext context) throws Exception {
		logger.info("ThirdpartyJWTMigrationHandler migration started");
		try {

			// Combines the destination location with the source instance name; for example,
			// location `/opt/dest` and instance `default` give
			// `/opt/dest/instances/default/config/JWT/jwt.cnf` on Unix.
			String thirdPartyJWTConfigLocation = context.getIsDestLoc() + File.separator + "instances"
					+ File.separator + context.getSrcInstanceName() + File.separator + "config" + File.separator + "JWT"
					+ File.separator + "jwt.cnf";

			logger.info("Thirdparty JWT configuration file location " + thirdPartyJWTConfigLocation);

			ThirdPartyJWTConfiguration thirdPartyJWTConfiguration = new ThirdPartyJWTConfiguration();

			IDataXMLCoder dataXMLCoder = new IDataXMLCoder();

			IData data;
			// Try-with-resources closes the stream even if decoding fails; a missing file throws
			// here and the outer catch records it as a failure.
			try (FileInputStream jwtConfigStream = new FileInputStream(new File(thirdPartyJWTConfigLocation))) {
				data = dataXMLCoder.decode(jwtConfigStream);
			}

			IDataCursor dataCursor = data.getCursor();

			IData[] trustedIssuersArray = IDataUtil.getIDataArray(dataCursor, "trustedIssuers");
			IData[] issuerCertificatemappingArray = IDataUtil.getIDataArray(dataCursor, "issuerCertificateMappings");

			// Both arrays must be non-empty; if either is absent or empty, nothing is written and
			// the migration still counts as successful.
			if (issuerCertificatemappingArray == null || issuerCertificatemappingArray.length == 0
					|| trustedIssuersArray == null || trustedIssuersArray.length == 0) {
				logger.info("There are no thrid party JWT issuers configured in IS so no need for migration.");
				status.setSuccess(true);
				logger.info("ThirdpartyJWTMigrationHandler migration completed");
				return;
			}

			List<CertificateMapping> certificateMappingsList = new ArrayList<>();

			for (IData issuerCertIdata : issuerCertificatemappingArray) {

				IDataCursor issuerCertIdataCursor = issuerCertIdata.getCursor();

				String issuer = IDataUtil.getString(issuerCertIdataCursor, "issuer");
				String trustStoreAlias = IDataUtil.getString(issuerCertIdataCursor, "truststoreAlias");
				String certificateAlias = IDataUtil.getString(issuerCertIdataCursor, "certificateAlias");

				CertificateMapping certificateMapping = new CertificateMapping();
				certificateMapping.setIssuer(issuer);
				certificateMapping.setTrustStoreAlias(trustStoreAlias);
				certificateMapping.setCertificateAlias(certificateAlias);

				// Takes the description from the first trusted issuer with the same issuer name
				// and a non-empty description; with no such match, the mapping keeps no
				// description. A mapping with no issuer makes `equals` throw, which the outer
				// catch turns into a failed status.
				for (IData trueIsserIData : trustedIssuersArray) {
					IDataCursor trueIsserIDataCursor = trueIsserIData.getCursor();
					String trustedIssuer = IDataUtil.getString(trueIsserIDataCursor, "issuer");
					String description = IDataUtil.getString(trueIsserIDataCursor, "description");
					if (issuer.equals(trustedIssuer) && StringUtils.isNotEmpty(description)) {
						certificateMapping.setDescription(description);
						break;
					}
				}

				certificateMappingsList.add(certificateMapping);
			}

			// Holds at most one entry, the global audience, and stays empty when `globalSettings`
			// or its audience is missing or empty.
			List<String> audienceList = new ArrayList<>();

			IData globalSettingsIdata = IDataUtil.getIData(dataCursor, "globalSettings");

			if (globalSettingsIdata != null) {
				String audience = IDataUtil.getString(globalSettingsIdata.getCursor(), "audience");

				if (StringUtils.isNotEmpty(audience)) {
					audienceList.add(audience);
				}
			}

			thirdPartyJWTConfiguration.setAudience(audienceList);
			thirdPartyJWTConfiguration.setCertificateMappings(certificateMappingsList);

			Map<String, Object> propertiesMap = new HashMap<>();
			Configuration.Builder builder = new Configuration.Builder();
			// This id is also used as the document id when the JSON is written below.
			builder.withConfigId("externalJWTConfig");
			propertiesMap.put("thirdPartyJWTConfiguration", thirdPartyJWTConfiguration);

			builder.withProperties(propertiesMap);

			Configuration configuration = builder.build();

			ObjectMapper objectMapper = new ObjectMapper();

			String jsonContent = objectMapper.writeValueAsString(configuration);

			logger.info("Converted thirdparty JWT Configuration to JSON " + jsonContent);

			// The index name is the destination index with a `gateway_` prefix, so `prod` becomes
			// `gateway_prod`, and the document goes under the `configurations` type.
			context.getEsClient().createDocumentAsync("gateway_" + context.getDestESIndex(), "configurations",
					configuration.getConfigId(), jsonContent);
		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occured while migrating third party JWT issuers: " + e.getMessage());
			logger.error(e.getMessage());
			logger.error(MigrationHandlersUtil.stackTraceToString(e));
			return;
		}
		logger.info("ThirdpartyJWTMigrationHandler migration completed");
		status.setSuccess(true);
	}

	@Override
	public List<String> getDependentFiles() {
		// Returns `null` rather than an empty list, so callers must check for `null`;
		// `setDependentFiles` below keeps nothing.
		return null;
	}

	@Override
	public void setDependentFiles(List<String> dependentFiles) {

	}

}
