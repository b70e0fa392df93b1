/*
 * Writes text to a file named FixManagementConstants.SUBDOMAIN plus ".txt" in a given directory,
 * creating the directory first if it is missing.
 */
package com.zallador.apigateway.cloud.utils;

import com.zallador.apigateway.cloud.fixmanagement.FixManagementConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class FileUtils {
	
	private static final  Logger LOGGER = Logger.getLogger(FileUtils.class);
	
	
	public static String saveInTemporaryLocation(String fileContent,String path) {
		String auditLogPath = null;
		String subDomain = FixManagementConstants.SUBDOMAIN;
		try {
			File directory = new File(path);
			if (!directory.exists()) {
				try{
					java.nio.file.Files.createDirectories(Paths.get(path));
				}
				catch(Exception e){
					// This runs only if the NIO call throws. A failure here is only logged, and
					// the write below then fails with an IOException.
					boolean isCreated = directory.mkdirs();
					if(!isCreated){
						LOGGER.error("Unable to make directory: " + path);
					}
				}
			}
			// The path is concatenated with no separator, so the caller must end it with one.
			// Because it is assigned before the write, it is returned even if the write fails.
			auditLogPath = path + subDomain + ".txt";
			Files.write(Paths.get(auditLogPath), fileContent.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LOGGER.error("Unable to write to audit log " + e.getMessage());
		}
		return auditLogPath;
	}

}
