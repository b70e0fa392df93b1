// Stand-in host start: plays the server for one package (WmAPIGateway): starts the data store, then the package's startup.
package stubs.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import com.wm.app.b2b.server.HTTPClientService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.security.OutboundPasswordStore;
import com.zallador.apigateway.is.init.ISPackageManager;

/**
 * The host server for the WmAPIGateway package. The packages folder is the System property
 * {@code watt.server.packages.dir} (default {@code packages}); the server home ({@code watt.server.homeDir}) defaults to
 * its parent folder. The data store listens on 127.0.0.1 at the port of the package's first data store host
 * ({@code pg.gateway.elasticsearch.hosts} in config/resources/elasticsearch/config.properties, default 9240).
 */
public final class Host {

    public static final String PACKAGE_NAME = "WmAPIGateway";

    private static final String HOSTS_PROPERTY = "pg.gateway.elasticsearch.hosts";

    private static final int DEFAULT_DATA_STORE_PORT = 9240;

    private Host() {
    }

    /**
     * Starts the data store and the package, and returns the package's load state.
     */
    public static PackageState start() throws Exception {
        File packagesDir = new File(System.getProperty(PackageManager.PACKAGES_DIR_PROPERTY, "packages")).getAbsoluteFile();
        System.setProperty(PackageManager.PACKAGES_DIR_PROPERTY, packagesDir.getPath());
        if (System.getProperty("watt.server.homeDir") == null) {
            System.setProperty("watt.server.homeDir", packagesDir.getParent());
        }
        Package pkg = PackageManager.getPackage(PACKAGE_NAME);
        if (pkg == null) {
            throw new IOException("No package folder " + new File(packagesDir, PACKAGE_NAME));
        }

        DataStoreNode.start(dataStorePort(pkg.getPackageDir()));
        // The server's outbound password store is open before any package starts.
        OutboundPasswordStore.getSCPasswordManager();
        // The package's ESAPI settings (validation rules of its input).
        if (System.getProperty("org.owasp.esapi.resources") == null) {
            System.setProperty("org.owasp.esapi.resources", new File(pkg.getPackageDir(), "config/resources/esapi").getPath());
        }

        // The server's own services that the package calls.
        Service.register("wm.server", "ping", pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            cursor.insertAfter("date", new Date().toString());
            cursor.destroy();
            return pipeline;
        });
        // The package's own HTTP client service, over the server's pub.client:http.
        Service.register("apigateway", "gatewayClient", new HTTPClientService());

        // The package's startup service runs on a server thread, as a service of the package.
        ServerThread startup = new ServerThread(() -> {
            InvokeState.setCurrentService(new NSService(NSName.create("apigateway:startup"), pkg));
            ISPackageManager.startup();
        });
        startup.start();
        startup.join();
        return pkg.getState();
    }

    /**
     * The port of the first data store host in the package's config.properties, else 9240.
     */
    static int dataStorePort(File packageDir) throws IOException {
        File file = new File(packageDir, "config/resources/elasticsearch/config.properties");
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            String hosts = props.getProperty(HOSTS_PROPERTY, "").trim();
            String first = hosts.split(",")[0].trim();
            int colon = first.lastIndexOf(':');
            if (colon > 0) {
                return Integer.parseInt(first.substring(colon + 1).trim());
            }
        }
        return DEFAULT_DATA_STORE_PORT;
    }

    public static void main(String[] args) throws Exception {
        PackageState state = start();
        System.out.println("WmAPIGateway " + (state.isLoaded() ? "loaded" : "not loaded " + state.getErrors()));
        // The server keeps running, with its data store, until the process is stopped.
        Thread.currentThread().join();
    }
}
