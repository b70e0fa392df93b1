/*
 * Reads the apigw/license section of the incoming API Gateway configuration and turns it into a
 * license update. addLicenseLocation validates the four possible inputs and puts the resolved API
 * Gateway and Terracotta paths into a fresh pipeline. update then sends that pipeline to the
 * license resource handler's PUT. If the handler reports failure through the pipeline's isSuccess
 * entry, update logs its message and throws BadRequestException with it.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationUpdater;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Configuration updater to update license - API Gateway and Terracotta.
 */
public class LicenseUpdater implements IConfigurationUpdater {
	@Override
	public void update(ConfigurationContext context) throws Exception {
		// A missing context, configuration or license section is a silent no-op rather than an
		// error.
		if (context == null || context.getApiGatewayConfigIData() == null) {
			return;
		}
		// Returning here keeps a request without a license section away from addLicenseLocation,
		// where empty input would be rejected with 0013.0006.
		IData licenseIData = getLicenseIData(context);
		if (licenseIData == null) {
			return;
		}
		IData pipeline = IDataFactory.create();
		addLicenseLocation(context, pipeline);
		// The handler writes isSuccess and message back into the same pipeline that carried the
		// paths, so both are read from it afterwards.
		ConfigurationUtils.getLicenseResourceHandler().handlePutRequest(pipeline);
		boolean success = IDataUtil.getBoolean(pipeline.getCursor(), "isSuccess");
		String message = IDataUtil.getString(pipeline.getCursor(), "message");
		if (!success) {
			logger.warnString("License is not updated successfully - " + message);
			throw new BadRequestException(message);
		}
	}

	/**
	 * Expects the configuration to contain an apigw entry, and returns null when that entry has no
	 * license child.
	 */
	public IData getLicenseIData(ConfigurationContext context) {
		IDataCursor cursor = context.getApiGatewayConfigIData().getCursor();
		IData apigw = IDataUtil.getIData(cursor, "apigw");
		return IDataUtil.getIData(apigw.getCursor(), "license");
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}

	/**
	 * Process the incoming license details from the IData.
	 * <p>
	 * 
	 * Acceptable user_input at this level: APIGatewayLicensePath, TerraCottaLicensePath, licenseFile and
	 * terraCottaLicenseFile, every combination are validated
	 *
	 * @param context
	 *            - Core container to hold the collection of objects that the updaters works with.
	 * @param iData
	 *            - Pipeline that receives the resolved license paths.
	 */

	private void addLicenseLocation(ConfigurationContext context, IData iData) throws Exception {
		logger.debugString(() -> "Processing License Details from IData");
		IData licenseIData = getLicenseIData(context);
		if (licenseIData == null) {
			return;
		}
		IDataCursor licenseIDataCursor = licenseIData.getCursor();
		String licenseFile = IDataUtil.getString(licenseIDataCursor, "licenseFile");
		String terraCottaLicenseFile = IDataUtil.getString(licenseIDataCursor, "terraCottaLicenseFile");
		String apiGwLicenseFileLocation = IDataUtil.getString(licenseIDataCursor, "APIGatewayLicensePath");
		String terraCottaLicenseLocation = IDataUtil.getString(licenseIDataCursor, "TerraCottaLicensePath");

		// Each product takes either a file or a path, never both: licenseFile with
		// APIGatewayLicensePath fails with 0013.0003, and the Terracotta pair fails with
		// 0013.0004. Because of the else-if, only the first conflict is reported.
		if (CollectionUtils.neitherNullNorEmpty(licenseFile)
				&& CollectionUtils.neitherNullNorEmpty(apiGwLicenseFileLocation)) {
			throw new BadRequestException(ConfigurationUtils.getMessage("0013.0003"));
		} else if (CollectionUtils.neitherNullNorEmpty(terraCottaLicenseFile)
				&& CollectionUtils.neitherNullNorEmpty(terraCottaLicenseLocation)) {
			throw new BadRequestException(ConfigurationUtils.getMessage("0013.0004"));
		}

		// At least one of the four values must be non-empty, otherwise the request fails with
		// 0013.0006.
		boolean anyLicenseSpecified = CollectionUtils.neitherNullNorEmpty(licenseFile)
				|| CollectionUtils.neitherNullNorEmpty(apiGwLicenseFileLocation)
				|| CollectionUtils.neitherNullNorEmpty(terraCottaLicenseFile)
				|| CollectionUtils.neitherNullNorEmpty(terraCottaLicenseLocation);

		if (!anyLicenseSpecified) {
			throw new BadRequestException(ConfigurationUtils.getMessage("0013.0006"));
		}

		// A file value is stored only when no path was given, and the location returned by
		// storeLicense replaces the empty path.
		if (CollectionUtils.eitherNullOrEmpty(apiGwLicenseFileLocation)
				&& CollectionUtils.neitherNullNorEmpty(licenseFile)) {
			apiGwLicenseFileLocation = ConfigurationUtils.storeLicense(licenseFile);
		}

		if (CollectionUtils.eitherNullOrEmpty(terraCottaLicenseLocation)
				&& CollectionUtils.neitherNullNorEmpty(terraCottaLicenseFile)) {
			terraCottaLicenseLocation = ConfigurationUtils.storeLicense(terraCottaLicenseFile);
		}

		// Only non-empty locations go into the pipeline, so the handler sees only the products
		// being updated. For example, input with only TerraCottaLicensePath yields a pipeline
		// holding just that key.
		if (CollectionUtils.neitherNullNorEmpty(apiGwLicenseFileLocation)) {
			IDataUtil.put(iData.getCursor(), "APIGatewayLicensePath", apiGwLicenseFileLocation);
		} else {
			logger.debugString(() -> "API Gateway license is not updated as it is not specified");
		}
		if (CollectionUtils.neitherNullNorEmpty(terraCottaLicenseLocation)) {
			IDataUtil.put(iData.getCursor(), "TerraCottaLicensePath", terraCottaLicenseLocation);
		} else {
			logger.debugString(() -> "Terracotta license is not updated as it is not specified");
		}

	}

}
