/*
 * Turns a multipart package upload in the pipeline into an ISPackages object, and writes its
 * result back. convertToObject hands the raw content stream to the internal createMimeData
 * service. It then calls extractContent once per part index and passes each part to setToContext.
 * setToContext reads the part's Content-Disposition and acts only on a part named file whose file
 * name ends in .zip. It copies that part's bytes into the directory configured as
 * apigw_packages_location and records the file name on the shared ISPackages instance.
 * convertToIData writes the file name and status back; the array form writes nothing.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.mail.internet.ContentDisposition;

public class ISPackagesConverter extends AbstractConverter {

	/**
	 * Pipeline and service keys: CONTENT_STREAM names the raw upload; INPUT, INDEX and MIME_DATA
	 * are inputs of the internal services; HEADERS and CONTENT name the fields of each extracted
	 * part.
	 */
	public static final String HEADERS = "headers";
	public static final String CONTENT = "content";
	public static final String LINE_SEPARATOR = "line.separator";
	public static final String EMPTY_STRING = "";
	public static final String CONTENT_STREAM = "contentStream";
	public static final String INPUT = "input";
	public static final String APIGATEWAY_INTERNAL_ESB_SERVICES = "apigateway.internalEsbServices";
	public static final String CREATE_MIME_DATA = "createMimeData";
	public static final String MIME_DATA = "mimeData";
	public static final String NUM_PARTS = "numParts";
	public static final String INDEX = "index";
	public static final String EXTRACT_CONTENT = "extractContent";
	public static final String KEY_NAME = "keyName";
	public static final String VALUE = "value";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPackagesConverter.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * Allowed part names, matched case-sensitively by valueOf; file is the only one acted on.
	 */
	private enum Variables {
		file
	}

	// Stores an uploaded .zip part and records its file name on the package object
	private void setToContext(IData idata, ISPackages importerContext) throws Exception {

		IDataCursor cur = idata.getCursor();

		String header = IDataUtil.getString(cur, HEADERS);
		ObjectMapper mapper = new ObjectMapper();
		// The headers field is a JSON string whose Content-Disposition value, for example
		// form-data; name=file; fileName=Pkg.zip, supplies the name and fileName parameters read
		// below.
		ContentHeader contentHeader = mapper.readValue(header, ContentHeader.class);
		ContentDisposition cd = new ContentDisposition(contentHeader.getContentDisposition());

		ByteArrayInputStream contentObj = (ByteArrayInputStream) IDataUtil.get(cur, CONTENT);
		Variables key = null;
		try {
			// Any other name makes valueOf throw, and so does a missing name parameter (null).
			// Either way the part is logged and skipped, and the package object is left untouched.
			key = ISPackagesConverter.Variables.valueOf(cd.getParameter("name"));

		} catch (Exception e) {
			LOG_RES.logger().error("0001.0076", new Object[] { cd.getParameter("name") });
			return;
		}

		switch (key) {
		case file:
			String fileName = cd.getParameter("fileName");
			// The check is case-sensitive, so Pkg.ZIP or a non-zip file is ignored and leaves the
			// package file name unchanged.
			if (fileName.endsWith(".zip")) {
				try {
					storeZipStream(contentObj, fileName);
				} catch (IOException e) {
					LOG_RES.logger().errorStackTrace(e.getMessage(), e);
					// Only an IOException from the copy becomes a BadRequestException here. It
					// ends the part loop in convertToObject, so later parts are not read.
					throw new BadRequestException(LOG_RES.newMessage("0001.0025", new Object[] { e.getMessage() }).getMessage(), e);
				}
				// Set only after a successful copy; if several zip parts arrive, the last one
				// processed wins.
				importerContext.setPkgFileName(fileName);
			}
			break;
		default:
			break;

		}

	}

	/**
	 * Copies the part's in-memory bytes into the packages directory, overwriting any file of the
	 * same name. For example, location /opt/pkgs and pkgName a/b/Pkg.zip give /opt/pkgs/Pkg.zip.
	 */
	private void storeZipStream(Object contentObj, String pkgName) throws Exception {
		
		// only the bare file name is used so the upload stays inside the packages location
		File targetFile = new File( getPackageLoc() + new File(pkgName).getName());
		Files.copy((ByteArrayInputStream)contentObj, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Reads apigw_packages_location from the cloudConfig configuration and adds a trailing
	 * separator so a file name can be appended. /opt/pkgs becomes /opt/pkgs/, while /opt/pkgs/ or
	 * C:\pkgs\ is returned unchanged. When the property is absent or not a String, the result is
	 * just the separator.
	 */
	private String getPackageLoc() {
		String pkgLoc = EMPTY_STRING;
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration("cloudConfig");
		Map<String, Object> properties = config.getProperties();
		if (properties.containsKey("apigw_packages_location") && properties.get("apigw_packages_location") instanceof String) {
			pkgLoc = (String) properties.get("apigw_packages_location");
		}
		
		if (!pkgLoc.endsWith("/") &&
		    !pkgLoc.endsWith("\\"))
		   return pkgLoc + File.separator;

		return pkgLoc;
		   
	}

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
		// The raw multipart body is passed through untouched as the createMimeData input.
		Object contentStream = IDataUtil.get(pipelineCursor, CONTENT_STREAM);

		IData mimeSrvcInput = IDataFactory.create();
		IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();
		IDataUtil.put(mimeSrvcInputCursor, INPUT, contentStream);
		ISPackages packageInfo = new ISPackages();
		// The inherited service manager is looked up from the bean container only on first use and
		// is reused afterwards.
		if (service == null) {
			service = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		}
		IData responseIData = service.doInvoke(APIGATEWAY_INTERNAL_ESB_SERVICES, CREATE_MIME_DATA, mimeSrvcInput);
		IDataCursor cursor = responseIData.getCursor();

		Object mimeData = IDataUtil.get(cursor, MIME_DATA);
		// numParts defaults to -1 when absent, so the loop runs zero times and an empty ISPackages
		// is returned.
		int numParts = IDataUtil.getInt(cursor, NUM_PARTS, -1);
		LOG_RES.logger().info("0001.0075", new Object[] { Integer.valueOf(numParts) });

		for (int index = 0; index < numParts; index++) {

			// READ in part
			IData extractContentInput = IDataFactory.create();
			IDataCursor extractContentCursor = extractContentInput.getCursor();
			// Each part is fetched by its zero-based index from the same mimeData object, so parts
			// are handled in order.
			IDataUtil.put(extractContentCursor, INDEX, index);
			IDataUtil.put(extractContentCursor, MIME_DATA, mimeData);
			IData idata = service.doInvoke(APIGATEWAY_INTERNAL_ESB_SERVICES, EXTRACT_CONTENT, extractContentInput);
			setToContext(idata, packageInfo);
		}
		return packageInfo;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		// Any object that is not an ISPackages fails the cast. The output keys contain spaces and
		// are written exactly as shown.
		ISPackages pkg = (ISPackages) object;
		IDataUtil.put(pipelineCursor, "Package File", pkg.getPkgFileName());
		IDataUtil.put(pipelineCursor, "Status", pkg.getStatus());

	}

	/**
	 * Arrays leave the pipeline unchanged.
	 */
	@Override
	public void convertToIDataArray(Object[] object, IDataCursor pipelineCursor) throws Exception {

	}

}
