package com.zallador.apigateway.is.rest.resource.handler.port;

import com.zallador.pg.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class PortClusterUtility {

	/**
	 * Property name in server.cnf file for diagnostic port
	 */
	private static final String DIAGNOSTIC_PORT= "watt.server.diagnostic.port";	
	
	/**
	 * Property name in server.cnf file for primary port
	 */
	private static final String PRIMARY_PORT= "watt.server.port";
	
    /**
     * System property holding the home dir for the is profile
     */
    private static final String IS_PROFILE_HOME_PROP = "watt.server.homeDir";

    /**
     * Relative path of server.cnf in config folder
     */
    private static final String IS_CONFIG_ROOT = "config/";

    /**
     * server.cnf file in IS_CONFIG_ROOT
     */
    private static final String IS_CONFIG = "server.cnf";
    
    /**
     * Primary port for the IS server
     */
    private int isPrimaryPort = -1;
    
    /**
     * Diagnostic port for the IS server
     */
    private int isDiagnosticPort = -1;
    
    /**
     * Returns the primary port of the IS node
     */
    public int getPrimaryPort() {
		// -1 means the file has not been read yet. A failed read leaves it at -1, so the next call
		// reads server.cnf again.
		if(isPrimaryPort == -1) {
			readPortConfigurationFromFile();
		}
		
		return isPrimaryPort;
	}
	
    /**
     * Returns the diagnostic port of the IS node
     */
	public int getDiagnosticPort() {
		if(isDiagnosticPort == -1) {
			 readPortConfigurationFromFile();
	     }
		 return isDiagnosticPort;
	 }
	
	/**
	 * Read server.cnf file and get the port configuration from that file
	 *  and save those ports 
	 */
	private void readPortConfigurationFromFile() {
       File f=null;
		try {
			// Resolves to <home>/config/server.cnf, where home comes from the watt.server.homeDir
			// system property.
			f = new File(getFilePathFromSysProperty(IS_PROFILE_HOME_PROP), IS_CONFIG_ROOT + IS_CONFIG);
			getPortsFromConfiguration(f);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the server.cnf file and get the property associated with 
	 *   primary port and diagnostic port configuration
	 * @param f file
	 */
	private void getPortsFromConfiguration(File f) {
		Properties props = new Properties();
		InputStreamReader inputStreamReader = null;
		try(FileInputStream fileInputStream =new FileInputStream(f)) {
			        inputStreamReader = new InputStreamReader(fileInputStream, Utils.getAPIGatewayCharsetEncoding());
			        props.load(inputStreamReader);
			        String primaryPort = props.getProperty(PRIMARY_PORT);
			        // The primary port is stored before the diagnostic one is parsed. A bad
			        // diagnostic value therefore leaves the primary port set and the diagnostic
			        // port at -1. A missing or non-numeric value throws NumberFormatException,
			        // which is caught below.
			        isPrimaryPort = Integer.parseInt(primaryPort);
			        String diagnosticPort = props.getProperty(DIAGNOSTIC_PORT);
			        isDiagnosticPort = Integer.parseInt(diagnosticPort);		        
			    
		} catch (IOException | NumberFormatException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
     * Gets the file path from a system property; resolves "file" URLs to their path
     * @param property name of the system property
     * @return the file path
     * @throws MalformedURLException if the property value is not a valid URL
     */
    private String getFilePathFromSysProperty(String property) throws MalformedURLException {
        String location = System.getProperty(property, property);
        // A "file" URL becomes its path, e.g. "file:/opt/is/" gives "/opt/is/". Any other value is
        // used as a plain path.
        if (location != null && location.startsWith("file")) {
            URL url = new URL(location);
            location = url.getFile();
        }
        return location;
    }
	

}
