/*
 * Mutable bean for cluster configuration values, each with a plain getter and setter, plus a
 * nested host and port pair type. Every value is held as a String, including the flag-like and
 * timeout fields, so no parsing or range checks happen here.
 */
package com.zallador.apigateway.api.model.administration;

public class ClusterSettings {
	
    private String terracottaLicenseFileName;
    
	/**
	 * Non-static inner class, so creating one needs an enclosing instance (outer.new Member()),
	 * and package-private access keeps it out of reach outside this package; a port such as "8080"
	 * is stored as text without checks.
	 */
	class Member {
		private String host;

		private String port;

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

	}
	
	/**
	 * Stored exactly as given, so "true", "TRUE" and "yes" are kept as distinct values with no
	 * normalising.
	 */
	private String clusterAware;
	
	private String clusterSessTimeout;
	
	private String clusterName;
	
	private String tsaURLs;
	
	private String actionOnStartupError;
	
	private String pendingRestart;
	
	public String getPendingRestart() {
		return pendingRestart;
	}

	public void setPendingRestart(String pendingRestart) {
		this.pendingRestart = pendingRestart;
	}

	public String getClusterAware() {
		return clusterAware;
	}

	public void setClusterAware(String clusterAware) {
		this.clusterAware = clusterAware;
	}

	public String getClusterSessTimeout() {
		return clusterSessTimeout;
	}

	public void setClusterSessTimeout(String clusterSessTimeout) {
		this.clusterSessTimeout = clusterSessTimeout;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getTsaURLs() {
		return tsaURLs;
	}

	public void setTsaURLs(String tsaURLs) {
		this.tsaURLs = tsaURLs;
	}

	public String getActionOnStartupError() {
		return actionOnStartupError;
	}

	public void setActionOnStartupError(String actionOnStartupError) {
		this.actionOnStartupError = actionOnStartupError;
	}

	public String getTerracottaLicenseFileName() {
		return terracottaLicenseFileName;
	}

	public void setTerracottaLicenseFileName(String terracottaLicenseFileName) {
		this.terracottaLicenseFileName = terracottaLicenseFileName;
	}

	

}
