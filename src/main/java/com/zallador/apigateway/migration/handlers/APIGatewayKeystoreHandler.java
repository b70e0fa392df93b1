package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Class will be used to migrate the keystore configuration directory for APIGateway.
 */
public class APIGatewayKeystoreHandler extends Handler{
	
	static Logger logger = LogManager.getLogger(APIGatewayKeystoreHandler.class);	
	private boolean handlerEnabled;
	private List<String> dependentFiles;
	
	/**
	 * Returns whether the Handler is enabled.
	 */
	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	/**
	 * Sets the handlerEnabled property of the Handler.
	 * 
	 * @param handlerEnabled
	 *            the new value of handlerEnabled
	 */
	@Override
	public void setHandlerEnabled(final boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}
	/**
	 * This method will be copy the file from backup to source location keystore directory
	 * 
	 * @param status
	 *            Status of the handler
	 * @param context
	 *            Context for migration from IS/APIGateway
	 * @throws Exception
	 *             In case of failure of the method
	 *
	 */
	@Override
	public void execute(StatusTracker status, MigrationContext context) throws Exception {
		
	
		try {
			// Built from the old installation's backup. For example, backup root "/bk" and source
			// instance "inst1" give "/bk/profiles/IS_inst1/apigateway/config/keystore".
			String bkp = context.getIsSourceBkp() + File.separator +"profiles"+File.separator+"IS_"+context.getSrcInstanceName()
					+File.separator+"apigateway"+ File.separator +"config"+File.separator+"keystore";
			 
			// The target profile sits one level above the destination location. For example,
			// "/new/IS" with instance "inst1" gives
			// "/new/IS/../profiles/IS_inst1/apigateway/config/keystore".
			String src = context.getIsDestLoc() + File.separator + ".." + File.separator +"profiles"+File.separator+"IS_"+context.getDestInstanceName()
			 		+File.separator+"apigateway"+File.separator +"config"+File.separator+"keystore";
			 
			// The target's current keystore files are copied here before the backup overwrites
			// them.
			String srcBkp = context.getIsDestLoc() + File.separator + ".."+ File.separator + "MigrationBkp"+ File.separator+ "profiles"+ 
					File.separator+"IS_"+context.getDestInstanceName()+File.separator+"apigateway"+ File.separator +"config"+File.separator+"keystore";
			 
			 
			File bkpLoc = new File(bkp);
			File srcLoc = new File(src);
			File bkpDir = new File(srcBkp);
			// Both paths must exist, otherwise the handler fails and nothing is copied.
			if (!bkpLoc.exists() || !srcLoc.exists() || !(bkpLoc.isDirectory()||srcLoc.isDirectory()) ) {
				status.setSuccess(false);
				status.setCauseOfFailure("Please check whether following location exist: \n" + bkp + "\n" + src);
				return;
			} else {
				logger.info("Taking the backup of orginal src directory before doing opertaion.");
				// mkdirs also returns false when the folder already exists. That result is only
				// logged, and the steps continue.
				if(!bkpDir.getParentFile().mkdirs()) 
					logger.error("Creating backup folder problem.");
				// This must run before the migration copy so the target's original files are saved
				// first.
				copyDirectory(srcLoc, srcBkp, status);
				logger.info("Performing the migration.");
				copyDirectory(bkpLoc, src, status);
			}
		}
		catch (Exception e) {
			// Any exception from either copy lands here. Files already written stay in place.
			status.setSuccess(false);
			status.setCauseOfFailure(
					"Exception occurred while copying directory keystore from bkp to source: " + e.getMessage());
			logger.error("Exception occurred while copying directory keystore from bkp to source: ", e);
			return;
		}
		// Only reached when both copies finished without an exception.
		status.setSuccess(true);
		
	}
	
	/**
	 * This method is used to fetch the config file 
	 */
	@Override
	public List<String> getDependentFiles() {
		return this.dependentFiles ;
	}
	
	/**
	 * This method is used for copying the files from source to destination
	 * 
	 * @param status
	 *            Status of the handler
	 * @param sourceLocation 
	 *            source directory location 
	 * @param destLocation 
	 *            destination directory location for copying
	 * @throws IOException
	 *             In case of failure of opearation
	 *
	 */
	public void copyDirectory(File sourceLocation, String destLocation, StatusTracker status) throws IOException {

		File targetFolder = new File(destLocation);

		if (sourceLocation.isDirectory()) {
			if (!targetFolder.exists()) {
				// mkdir creates one level only. A failure is traced, and the copy still goes on.
				if (!targetFolder.mkdir())
					logger.trace("Creation of directory " + targetFolder.getAbsolutePath() + " failed.");
			}

			// list() returns null on an I/O error. Such directories, like empty ones, are skipped.
			String[] children = sourceLocation.list();
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					File child = new File(sourceLocation, children[i]);
					copyDirectory(child, child.isDirectory() ? destLocation + File.separator + children[i] : destLocation, status);
				}
			}
		} else {
			String srcName = sourceLocation.getName();

			// Append is false, so an existing file with the same name is truncated and
			// overwritten.
			try (InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(targetFolder + File.separator + srcName, false);) {
				logger.trace("Copied: " + targetFolder + File.separator + srcName);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of file, which stops the loop. Both streams close when
				// the try block ends.
				do {
					len = in.read(buf);
					if (len > 0) {
						out.write(buf, 0, len);
					}
				} while (len > 0);
			}
		}
	}


	/**
	 * This method is used to set the config file 
	 * 
	 * @param dependentFiles
	 *            the location of file
	 */
	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
		
		
	}

}
