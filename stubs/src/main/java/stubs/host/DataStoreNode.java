// Stand-in for the host's bundled data store: a real Elasticsearch 7.10.2 node started in-process on 127.0.0.1.
package stubs.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.analysis.common.CommonAnalysisPlugin;
import org.elasticsearch.common.settings.Settings;
import org.springframework.util.FileSystemUtils;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Starts one single-node Elasticsearch cluster in this JVM. Usage: {@code DataStoreNode.start(9240)}, or run the class
 * with the HTTP port as its argument to keep a node up until the process ends.
 */
public final class DataStoreNode extends Node {

    private static DataStoreNode running;

    private DataStoreNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "apigateway-datastore"),
                List.of(Netty4Plugin.class, ReindexPlugin.class, CommonAnalysisPlugin.class), true);
    }

    /** Starts the node once per JVM, bound to 127.0.0.1 on the given HTTP port (the transport port is the first free one from 9300). */
    public static synchronized DataStoreNode start(int httpPort) throws Exception {
        if (running != null) {
            return running;
        }
        Path home = Files.createTempDirectory("datastore");
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("path.repo", home.resolve("repo").toString())
                .put("cluster.name", "APIGatewayDataStore")
                .put("node.name", "apigateway-datastore")
                .put("http.port", httpPort)
                .put("network.host", "127.0.0.1")
                .put("discovery.type", "single-node")
                // Reindex sources: the node itself and the other data stores on this machine.
                .put("reindex.remote.whitelist", "127.0.0.1:" + httpPort + ", 127.0.0.1:*, localhost:*")
                .build();
        DataStoreNode node = new DataStoreNode(settings);
        node.start();
        running = node;
        // The node's data lives only as long as the process.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                // the process ends anyway
            }
            FileSystemUtils.deleteRecursively(home.toFile());
        }));
        return node;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9240);
        Thread keeper = new Thread(() -> {
            try {
                Thread.currentThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        keeper.setDaemon(false);
        keeper.start();
    }
}
