/*
 * Keeps Kerberos settings consistent at startup between the gateway store and the integration
 * server. If the store has no settings, the server's current settings are read through the
 * readKerberosSettings service. The referenced config file's contents are read with them, and both
 * are saved to the store. Otherwise the stored config contents are written back to disk and the
 * server settings are updated from the store. Any exception is logged and not thrown.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.KerberosSettingsManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.util.StringUtils;

public class KerberosSettingsInitializer implements Initializer{
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(KerberosSettingsInitializer.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	
	
	/**
	 * Resolved once, when the class is initialized, and shared by every instance.
	 */
	private static KerberosSettingsManager kerberosESManager = (KerberosSettingsManager) BeanConfigUtil.getInstance()
			.getBean("kerberossettingsmanager");

	
	@Override
	public void initialize() throws RuntimeException {
		try{
			KerberosSettings kerberosSettings = kerberosESManager.getKerberosSettings();
			if (kerberosSettings == null) {
				loadKerberosSettingsInES();
			}else{
				synchronizeKerberosSettingsToIS(kerberosSettings);
			}
		}catch(Exception e){
			LOG_RES.logger().error("0005.0040",
					new Object[] { KerberosSettingsInitializer.class.getSimpleName() + " " +  e.getMessage()}, e);
		}

	}

	private void loadKerberosSettingsInES() throws Exception {
		IData kerberosSettingsIData = IDataFactory.create();
		// The outputs are read from the same IData passed in; the value doInvoke returns is not
		// used.
		Service.doInvoke(NSName.create("wm.server.kerberossettings", "readKerberosSettings"), kerberosSettingsIData);
		KerberosSettings kerberosSettings = convertIDataToESModel(kerberosSettingsIData);
		// Saved under the settings' entity id.
		kerberosESManager.getKerberosPersistanceHandler().saveEntity(kerberosSettings.getEntityId(), kerberosSettings);
	}
	
	private void synchronizeKerberosSettingsToIS(KerberosSettings kerberosSettings) throws Exception{
		// The file is written only when both a file name and non-empty contents are stored. The
		// server update below runs either way.
		if (!StringUtils.isEmpty(kerberosSettings.getKerberosConfigFileName()) && kerberosSettings.getKerberosConfigContents() != null
				&& !kerberosSettings.getKerberosConfigContents().isEmpty()) {
			// The target path comes from the full-location getter, not from the stored short file
			// name.
			Path fileLoc = Paths.get(kerberosSettings.getKerberosConfigFileFullLoc());
			// Any existing file at the target location is overwritten. It is encoded as UTF-8,
			// matching how the file is read.
			Files.copy(new ByteArrayInputStream(kerberosSettings.getKerberosConfigContents().getBytes(StandardCharsets.UTF_8)),
					fileLoc, StandardCopyOption.REPLACE_EXISTING);
		}
		kerberosESManager.getIsKerberosSettingsManger().update(kerberosSettings);
	}
	
	/**
	 * Copies realm, KDC and the subject-credentials flag as strings, then adds the file name and
	 * contents read from disk.
	 */
	private KerberosSettings convertIDataToESModel(IData kerberosSettingsIData) throws IOException {
		IDataCursor cursor = kerberosSettingsIData.getCursor();

		KerberosSettings kerberosSettings = new KerberosSettings();
		kerberosSettings.setKerberosRealm(IDataUtil.getString(cursor, "kerberosRealm"));
		kerberosSettings.setKerberosKDC(IDataUtil.getString(cursor, "kerberosKDC"));
		kerberosSettings.setUseSubjectCreds(IDataUtil.getString(cursor, "useSubjectCreds"));
		setupFileInfo(kerberosSettings, kerberosSettingsIData);

		return kerberosSettings;
	}

    private void setupFileInfo(KerberosSettings kerberosSettings, IData pipeline) throws IOException {
        IDataCursor idc = pipeline.getCursor();
        // "kerberosConfig" holds a full path, and only its last element is kept as the name. For
        // example, "/opt/conf/krb5.conf" gives "krb5.conf". A path with no name element, such as a
        // root, gives "".
        String fullFileName  = IDataUtil.getString(idc, "kerberosConfig");


        if(!StringUtils.isEmpty(fullFileName)) {
            Path filePath = Paths.get(fullFileName);
            Path shortFilePath = filePath.getFileName();

            if(shortFilePath != null) {
            	kerberosSettings.setKerberosConfigFileName(shortFilePath.toString());
            }else{
            	kerberosSettings.setKerberosConfigFileName("");
            }

            // Every line, including the last, gets "\r\n" appended. So lines "a" and "b" become
            // "a\r\nb\r\n", whatever line endings the file had.
            List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line);
                sb.append("\r\n");
            }
            kerberosSettings.setKerberosConfigContents(sb.toString());
        }else{
        	// With no config path, both name and contents are empty, so a later sync skips writing
        	// the file.
        	kerberosSettings.setKerberosConfigFileName("");
        	kerberosSettings.setKerberosConfigContents("");
        }

    }

}
