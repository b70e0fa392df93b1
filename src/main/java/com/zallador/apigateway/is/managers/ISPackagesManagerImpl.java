/*
 * Installs server packages. create copies the named package file from the configured package
 * location into the server's replicate/inbound directory, then invokes packageInstall with
 * activation and archiving on. If the thread has no invoke state, the install runs under a
 * temporary privileged internal user. The service's message and package name are written back onto
 * the ISPackages object, and any failure is recorded in its status instead of being thrown. update
 * and both delete methods do nothing.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.ISPackageManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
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

public class ISPackagesManagerImpl implements ISPackageManager {

	/**
	 * Member fields
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPackagesManagerImpl.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	
	/**
	 * System property naming the server home; the replicate/inbound folder under it is the copy
	 * target.
	 */
	private static final String IS_PROFILE_HOME_PROP = "watt.server.homeDir";
	
	private static final String IS_REPLICATE = "replicate";
	
	private static final String IS_INBOUND = "inbound";
	
	/**
	 * Caller name passed to initISState, so installs run as this user when no invoke state exists.
	 */
	private static final String GATEWAY_INTERNAL_TECHNICAL_USER = "GatewayInternalTechnicalUser";
	/**
	 * Install the IS package
	 */
	public void create(ISPackages pkg) throws Exception {
		// wm.server.packages:packageInstall

		try {
			// The copy comes first; if it fails, for example on a rejected file name,
			// packageInstall is never invoked and the catch records the error.
			copyFiles(pkg.getPkgFileName());
			IData pkgData = IDataFactory.create();
			IDataCursor idc = pkgData.getCursor();
			idc.insertAfter("file", pkg.getPkgFileName());
			idc.insertAfter("activateOnInstall", "true");
			idc.insertAfter("archiveOnInstall", "true");
			initISState(GATEWAY_INTERNAL_TECHNICAL_USER /*caller*/);
			idc = Service.doInvoke(NSName.create("wm.server.packages:packageInstall"), pkgData).getCursor();

			// update status message
			pkg.setStatus(IDataUtil.getString(idc, "message"));

			String pkgName = IDataUtil.getString(idc, "package");

			// The package name is only overwritten when the service returns one.
			if (pkgName != null) {
				pkg.setPkgName(pkgName);
			}
		} catch (Exception e) {
			// create never throws for these failures; callers must read the status to tell success
			// from failure.
			pkg.setStatus("Package installation failed: " + e.getMessage());
		}

	}

	/**
	 * Not supported; does nothing.
	 */
	public void update(ISPackages pkg) throws Exception {
	}

	/**
	 * Not supported; does nothing.
	 */
	public void delete(ISPackages pkg) throws Exception {
	}

	/**
	 * Not supported; does nothing.
	 */
	public void delete(String id) throws Exception {
	}

	
	/**
	 * An unset property falls back to the property name itself, so the result is never null. A
	 * file URL is reduced to its path, for example "file:/opt/server/" becomes "/opt/server/".
	 */
	private String getFilePathFromSysProperty(String property) throws MalformedURLException {
		String location = System.getProperty(property, property);
		if (location != null && location.startsWith("file")) {
			final URL url = new URL(location);
			location = url.getFile();
		}
		return location;
	}
	
	 private void copyFiles(String pkgName) throws IOException {
		String pkgLoc = getPackageLoc();
			// Both paths are confined to their base directories before any file is opened, so a
			// name cannot reach outside either directory.
			java.io.File sourceLocation = resolveWithin(new java.io.File(pkgLoc), pkgName);
			java.io.File targetFolder = resolveWithin(new java.io.File(getFilePathFromSysProperty(IS_PROFILE_HOME_PROP),
					IS_REPLICATE + File.separator + IS_INBOUND), pkgName);
				
			// mkdirs also returns false when the directory already exists, so a false result is
			// only traced and the copy still proceeds.
			if (!targetFolder.getParentFile().mkdirs()) {
				LOG_RES.logger().traceString("Creating the parent directory failed: "+ targetFolder.getAbsolutePath());
			}

			// The append flag is false, so an existing file of the same name in the target folder
			// is overwritten.
			try (InputStream in = new FileInputStream(sourceLocation); 
            OutputStream out = new FileOutputStream(targetFolder, false)) {
            LOG_RES.logger().traceString("Copied: "+ targetFolder);
            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            // The loop copies 1024-byte chunks and ends when read returns -1 at end of stream.
            do {
				len = in.read(buf);
                if (len > 0) {
                    out.write(buf, 0, len);
                }
            } while (len > 0);
            }
        }

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix check. With base /pkgs,
	 * "a/b.zip" resolves to /pkgs/a/b.zip and is accepted, while "../x.zip" resolves to /x.zip and
	 * is rejected. A null or empty name resolves to the base itself and is also rejected.
	 */
	private static File resolveWithin(File baseDir, String name) throws IOException {
		File base = baseDir.getCanonicalFile();
		File resolved = new File(base, name == null ? "" : name).getCanonicalFile();
		if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid package file name: " + name);
		}
		return resolved;
	}
		
	/**
	 * Get Package Location from cloudConfig
	 */
	
	private String getPackageLoc() {
		String pkgLoc = "";
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration("cloudConfig");
		// Only a String value counts; a missing or non-String property leaves the location empty.
		if (config.getProperties().containsKey("apigw_packages_location")	&& config.getProperties().get("apigw_packages_location") instanceof String) {
			pkgLoc = (String) config.getProperties().get("apigw_packages_location");
		}
		// A separator is appended when missing, so "/opt/pkgs" becomes "/opt/pkgs/", and an empty
		// location becomes the separator alone.
		if(!(pkgLoc.endsWith("/") || pkgLoc.endsWith("\\"))) {
			pkgLoc += java.io.File.separator;
		}
		return pkgLoc;
	}
	
	/**
	 * Does nothing when an invoke state exists. Otherwise it creates the caller's user through
	 * UMCUtil and installs a new state with access checks disabled as current.
	 */
	private void initISState(String caller) throws Exception {
		InvokeState is = InvokeState.getCurrentState();
		if (is == null) {
			User user = UMCUtil.createTemporaryPrevilegedUser(caller);
			is = new InvokeState();
			is.setCheckAccess(false);
			InvokeState.create();
			InvokeState.setCurrentState(is);
			InvokeState.setCurrentUser(user);
		}
	}
}
