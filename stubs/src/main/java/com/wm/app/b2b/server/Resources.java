// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.File;

/**
 * Where the host server lives on disk. Install root: System property {@code watt.server.install.root}
 * (default: the working directory); instance name: {@code watt.server.instance.name} (default
 * "default"); the server folder is {@code <install root>/IntegrationServer/instances/<instance>}.
 */
public class Resources {

    public File getInstallRootDir() {
        return new File(System.getProperty("watt.server.install.root", ".")).getAbsoluteFile();
    }

    public String getInstanceName() {
        return System.getProperty("watt.server.instance.name", "default");
    }

    public File getServerDir() {
        return new File(new File(new File(getInstallRootDir(), "IntegrationServer"), "instances"), getInstanceName());
    }

    public File getConfigDir() {
        return new File(getServerDir(), "config");
    }

    /** The folder where the deployer drops and picks up replicated packages. */
    public File getReplicateDeployerDir() {
        return new File(new File(getServerDir(), "replicate"), "deployer");
    }
}
