/*
 * Installs the packages recorded by ISPackagesManager when the cloudConfig flag
 * apigw_packages_upload_contract_approved is on. For each record, initialize copies the file from
 * the configured package folder into replicate/inbound under the server home directory. It then
 * calls the wm.server.packages:packageInstall service with that file name and writes the service's
 * message, plus the package name when one is returned, back onto the record. A failure for one
 * package is stored as that package's status, and the loop moves on to the next.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.ISPackagesManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ISPackageInitializer implements Initializer {
	private final static PGLoggingResources LOG_RES = new PGLoggingResources( ISPackageInitializer.class, ILoggerProvider.LoggingFacility.ADMINISTRATION );
	/**
	 * Fetched from the bean registry when the class loads, so the isPackagesManager bean must
	 * exist at that point.
	 */
	private static ISPackagesManager isPackagesManager = (ISPackagesManager) (BeanConfigUtil.getInstance().getBean("isPackagesManager"));

	private static final String IS_PROFILE_HOME_PROP = "watt.server.homeDir";
	private static final String IS_REPLICATE = "replicate";
	private static final String IS_INBOUND = "inbound";
	private static final String APIGW_CLOUD_LICENSE = "apigw_packages_upload_contract_approved";

	/**
	 * Locates the package and install.
	 *
	 * @see com.zallador.apigateway.core.init.Initializer#initialize()
	 */
	@Override
	public void initialize() throws RuntimeException {

		// With the flag off or missing, no package is read or installed.
		if(!isPkgInstallationEnabled()) {
			return;
		}
		List<ISPackages> installedPackages = isPackagesManager.getAll();
		for(ISPackages pkg: installedPackages) {
			try {
				// The copy comes before the install call. If the copy throws, the service is not
				// called and the catch below records the failure on this package.
				copyFiles(pkg.getPkgFileName());
				IData pkgData = IDataFactory.create();
				IDataCursor idc = pkgData.getCursor();
				idc.insertAfter("file", pkg.getPkgFileName());
	            // Both options are sent to the service as the string true.
	            idc.insertAfter("activateOnInstall", "true");
	            idc.insertAfter("archiveOnInstall", "true");
				IData result = Service.doInvoke(NSName.create("wm.server.packages:packageInstall"), pkgData);
				idc = result.getCursor();

				// The result is read from the pipeline that the service returns. The package
				// name is kept unless the result carries a new one.
				pkg.setStatus(IDataUtil.getString(idc, "message"));
				String pkgName = IDataUtil.getString(idc, "package");
				if(pkgName != null) {
					pkg.setPkgName(pkgName);
				}
			} catch (Exception e) {
				// Any exception, whether from the copy or from the service, becomes the status
				// message and is not rethrown.
				pkg.setStatus("Package installation failed: " + e.getMessage());
			}
		}
	}

	private String getFilePathFromSysProperty(String property) throws MalformedURLException {

    	String location = System.getProperty(property, property);
        // A value starting with file is parsed as a URL and reduced to its path part. Any other
        // value is used as a path unchanged.
        if(location != null && location.startsWith("file")) {
          URL url = new URL(location);
          location =  url.getFile();
        }
        return location;
	}

	private void copyFiles(String pkgName) throws IOException {
		File sourceLocation = new File(getPackageLoc() + pkgName);
		File targetFolder = new File(getFilePathFromSysProperty(IS_PROFILE_HOME_PROP), IS_REPLICATE+File.separator+IS_INBOUND+File.separator+pkgName);

		// mkdirs also returns false when the folders already exist, so this case is only traced
		// and the copy goes ahead.
		if (!targetFolder.getParentFile().mkdirs()) {
		   LOG_RES.logger().traceString("Creating the parent directory failed: "+targetFolder.getAbsolutePath());
		}

	    // The target is opened with append set to false, so an earlier file of the same name is
	    // overwritten.
	    try (InputStream in = new FileInputStream(sourceLocation);
	         OutputStream out = new FileOutputStream(targetFolder, false)) {
	    	LOG_RES.logger().traceString("Copied: "+targetFolder);

	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at the end of the stream, which stops the loop. With a non-empty
	        // buffer it does not return 0, so the whole file is copied.
	        do {
	          len = in.read(buf);
	          if(len>0) {
	            out.write(buf, 0, len);
	          }
	        } while (len > 0);
	    }
	}

	private String getPackageLoc() {
		String pkgLoc = "";
		ConfigurationManager configMgr = (ConfigurationManager) (BeanConfigUtil.getInstance().getBean("configManager"));
		Configuration config = configMgr.getConfiguration("cloudConfig");
		if(config.getProperties().containsKey("apigw_packages_location") && (config.getProperties().get("apigw_packages_location") instanceof String)) {
			pkgLoc = (String) config.getProperties().get("apigw_packages_location");
		}
		// Example: a location of /opt/pkgs gets the platform separator appended. A location
		// already ending in / or \ is kept as it is, and an empty value becomes just the
		// separator.
		if(!pkgLoc.endsWith("/") && !pkgLoc.endsWith("\\")) {
			pkgLoc = pkgLoc + File.separator;
		}
		return pkgLoc;
	}

	private boolean isPkgInstallationEnabled() {
		ConfigurationManager configMgr = (ConfigurationManager) (BeanConfigUtil.getInstance().getBean("configManager"));
		Configuration config = configMgr.getConfiguration("cloudConfig");
		// A String value counts as on only when Boolean.valueOf reads it as true, ignoring case. A
		// Boolean value is used as it is, and any other type means off.
		if(config.getProperties().containsKey(APIGW_CLOUD_LICENSE) && config.getProperties().get(APIGW_CLOUD_LICENSE) != null) {
			boolean licenseEnabled = false;
			if(config.getProperties().get(APIGW_CLOUD_LICENSE) instanceof String) {
				licenseEnabled = Boolean.valueOf((String)config.getProperties().get(APIGW_CLOUD_LICENSE));
			} else if(config.getProperties().get(APIGW_CLOUD_LICENSE) instanceof Boolean) {
				licenseEnabled = (Boolean)config.getProperties().get(APIGW_CLOUD_LICENSE);
			}
			return licenseEnabled;
		}
		return false;
	}
}
