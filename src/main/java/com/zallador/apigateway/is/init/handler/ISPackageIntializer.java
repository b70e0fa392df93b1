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

public class ISPackageIntializer implements Initializer {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPackageIntializer.class,
                                                                           ILoggerProvider.LoggingFacility.ADMINISTRATION);

  /**
   * The bean is looked up once, when the class loads, and shared by every call.
   */
  private  static ISPackagesManager isPackagesManager = (ISPackagesManager) BeanConfigUtil.getInstance().getBean("isPackagesManager");

  private static final String IS_PROFILE_HOME_PROP = "watt.server.homeDir";
  private static final String IS_REPLICATE = "replicate";
  private static final String IS_INBOUND = "inbound";
  private static final String APIGW_CLOUD_LICENSE = "apigw_packages_upload_contract_approved";

  /**
   * Installs the stored IS packages when package installation is enabled in the cloud configuration.
   * Failures of a single package are recorded in its status.
   *
   * @throws RuntimeException  the exception raised during internal error or servicing
   */
  @Override
  public void initialize () throws RuntimeException {

    // Nothing is copied or installed unless the cloud configuration flag reads true.
    if (isPkgInstallationEnabled()){
      List<ISPackages> installedPackages = isPackagesManager.getAll();
      for (ISPackages pkg : installedPackages) {
        try {
          // The archive must be in the inbound folder before packageInstall runs, because the
          // service is given only the file name.
          copyFiles(pkg.getPkgFileName());
          IData pkgData = IDataFactory.create();
          IDataCursor idc = pkgData.getCursor();
          idc.insertAfter("file", pkg.getPkgFileName());
          idc.insertAfter("activateOnInstall", "true");
          idc.insertAfter("archiveOnInstall", "true");
          idc = Service.doInvoke(NSName.create("wm.server.packages:packageInstall"), pkgData).getCursor();

          // The status and package name are read from the pipeline that the service returns.
          pkg.setStatus(IDataUtil.getString(idc, "message"));
          String pkgName = IDataUtil.getString(idc, "package");
          // The stored name is kept when the service reports no package name.
          if (pkgName != null) {
            pkg.setPkgName(pkgName);
          }
        } catch (Exception e) {
          // A failure is recorded on this package only, and the loop moves on to the next one.
          pkg.setStatus("Package installation failed: " + e.getMessage());
        }
      }
    }
  }

  /**
   * Return the file location from the given system property.
   *
   * @param property
   *     The property name to fetch
   */
  private String getFilePathFromSysProperty(String property) throws MalformedURLException {

    // Falls back to the property name itself when the property is not set
    String location = System.getProperty(property, property);

    // A file URL is reduced to its path, for example "file:/opt/is" becomes "/opt/is".
    if (location != null && location.startsWith("file")) {
      URL url = new URL(location);
      location = url.getFile();
    }

    return location;
  }

  /**
   * Helper method to copy the package file into the replicate/inbound folder.
   *
   * @param pkgName the package file name
   * @throws IOException if the file cannot be read or written
   */
  private void copyFiles(String pkgName) throws IOException {
    final File sourceLocation = new File(getPackageLoc() + pkgName);

    // <home>/replicate/inbound/<pkgName>
    final File targetFolder = new File(getFilePathFromSysProperty(IS_PROFILE_HOME_PROP),
                                       IS_REPLICATE + File.separator + IS_INBOUND + File.separator + pkgName);

    // Make sure the parent directory exists
    if (!targetFolder.getParentFile().mkdirs()) {
      // mkdirs also returns false when the directory already exists, so this is only traced.
      LOG_RES.logger().traceString("Creating the parent directory failed: " + targetFolder.getAbsolutePath());
    }

    // The target is opened without append, so an existing file of the same name is overwritten.
    try (InputStream in = new FileInputStream(sourceLocation);
         OutputStream out = new FileOutputStream(targetFolder, false)) {
      LOG_RES.logger().traceString("Copied: " + targetFolder);

      // Copy the bits from input stream to output stream
      byte[] buf = new byte[1024];
      int len;
      // The copy ends when read returns -1 at end of file.
      do {
        len = in.read(buf);
        if (len > 0) {
          out.write(buf, 0, len);
        }
      } while (len > 0);
    }
  }

  /**
   * Helper method to return the pkg location from cloud property.
   *
   */
  private String getPackageLoc() {
    String pkgLoc = "";
    ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    Configuration config = configMgr.getConfiguration("cloudConfig");
    // Only a String value is used; a missing value or one of another type leaves the location
    // empty.
    if (config.getProperties().containsKey("apigw_packages_location") && config.getProperties().get("apigw_packages_location") instanceof String) {
      pkgLoc = (String) config.getProperties().get("apigw_packages_location");
    }

    // A separator is appended unless the location already ends in one, for example "/data/pkgs"
    // becomes "/data/pkgs/". An empty location becomes just the separator.
    if (!pkgLoc.endsWith("/") && !pkgLoc.endsWith("\\")){
        return (pkgLoc + File.separator);
    }
    return pkgLoc;
  }

  /**
   * Helper method to return the license info from cloud property.
   *
   */
  private boolean isPkgInstallationEnabled() {
    ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    Configuration config = configMgr.getConfiguration("cloudConfig");
    // A missing or null flag disables installation.
    if (config.getProperties().containsKey(APIGW_CLOUD_LICENSE) && config.getProperties().get(APIGW_CLOUD_LICENSE) != null) {
      boolean licenseEnabled = false;
      if (config.getProperties().get(APIGW_CLOUD_LICENSE) instanceof String) {
        // A String counts as true only when it reads "true" in any case; any other type stays
        // false.
        licenseEnabled = Boolean.valueOf((String) config.getProperties().get(APIGW_CLOUD_LICENSE));
      } else if (config.getProperties().get(APIGW_CLOUD_LICENSE) instanceof Boolean) {
        licenseEnabled = (Boolean) config.getProperties().get(APIGW_CLOUD_LICENSE);
      }
      return licenseEnabled;
    }
    return false;
  }
}
