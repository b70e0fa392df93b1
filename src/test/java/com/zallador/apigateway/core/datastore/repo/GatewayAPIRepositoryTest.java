/*
 * Integration tests for GatewayAPIRepository against a local stub data store node. loadBeans reads
 * the package's elasticsearch config.properties and starts the node on the port of the first
 * configured host. Only when the Spring context is not yet loaded does it set the home URI and
 * config path and initialise BeanConfigUtil, so repeated calls from this class or from
 * GatewayElasticsearchRepositoryTest skip the init. Tests import the PETS definition through
 * ImporterFactoryTest, index it under fixed ids, query it and delete it in finally.
 */
package com.zallador.apigateway.core.datastore.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wm.app.b2b.server.PackageManager;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.importer.impl.ImporterFactoryTest;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.DataStoreNode;

public class GatewayAPIRepositoryTest {

    /**
     * Starts the data store on the port of the package's config.properties, loads the package's
     * Spring beans as the package startup does (apigateway.home.uri, then config/resources/springbeans.xml),
     * which make the data store's indices.
     */
    @BeforeAll
    public static void loadBeans() throws Exception {
        // Every path below is resolved against this absolute package directory.
        File home = PackageManager.getPackage("WmAPIGateway").getPackageDir().getAbsoluteFile();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "config/resources/elasticsearch/config.properties"))) {
            props.load(in);
        }
        // Only the first entry of the comma-separated host list is used, for example
        // "localhost:9240,other:9240" gives "localhost:9240".
        String host = props.getProperty("pg.gateway.elasticsearch.hosts").split(",")[0];
        // The port is the text after the last colon, trimmed, so "localhost: 9240" also yields
        // 9240.
        DataStoreNode.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1).trim()));
        // The guard skips a second init when another test class has already loaded the context.
        if (!BeanConfigUtil.getInstance().isContextLoaded()) {
            // The home URI property is set before init so the bean definitions that read it can
            // resolve it.
            System.setProperty("apigateway.home.uri", home.toURI().toString());
            BeanConfigUtil.getInstance().setPackageConfigPath(new File(home, "config").getPath());
            BeanConfigUtil.getInstance().init();
        }
    }

    /** An imported API is saved, read back by id and found by the name query the create path uses. */
    @Test
    void savesAndFindsImportedApi() throws Exception {
        GatewayAPIRepository repo = BeanConfigUtil.getInstance().getBean("apiRepository");
        RESTGatewayAPI api = ImporterFactoryTest.importFile(ImporterFactoryTest.PETS, "pets.yaml", "openapi");
        // A fixed id lets findOne and the delete in finally reach the same record.
        api.setId("pets-api");
        repo.index(api);
        try {
            BaseGatewayAPI found = repo.findOne("pets-api");
            assertEquals("Pets", found.getApiName());
            assertEquals("2.1", found.getApiVersion());
            // PETS defines two paths, /pets and /pets/{id}.
            assertEquals(2, ((RestAPI) found.getApiDefinition()).getPaths().size());

            // An equals query on apiName that returns only the four listed fields, as the create
            // path's name lookup does.
            GatewayQuery.RootQuery<BaseGatewayAPI> byName = new GatewayQuery.RootQuery.RootQueryBuilder<BaseGatewayAPI>()
                    .withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<GatewayQuery.EqualsQuery<BaseGatewayAPI>, BaseGatewayAPI>(
                            new GatewayQuery.EqualsQuery<>()).withValue("pets").withKey("apiName").build())
                    .includeField("apiName").includeField("id").includeField("type").includeField("apiVersion")
                    .build();
            List<BaseGatewayAPI> named = repo.findRecords(byName);
            assertEquals(1, named.size());
            assertEquals("pets-api", named.get(0).getId());
            // apiDefinition is not among the included fields, so the record comes back without it.
            assertNull(named.get(0).getApiDefinition());
        } finally {
            repo.delete("pets-api");
        }
        // After the delete, findOne returns null instead of throwing.
        assertNull(repo.findOne("pets-api"));
    }

    /** With the search window exceeded on purpose, a page larger than the window is read by scrolling. */
    @Test
    void readsAPageLargerThanTheSearchWindow() throws Exception {
        GatewayAPIRepository repo = BeanConfigUtil.getInstance().getBean("apiRepository");
        ConfigurationManager configs = BeanConfigUtil.getInstance().getBean("configManager");
        // The stored configuration is kept so finally can put it back unchanged.
        Configuration extended = configs.getConfigurationDataStoreSafe("extended");
        // Overrides go on a copy, so the saved extended configuration keeps its own properties.
        Map<String, Object> small = new HashMap<>(extended.getProperties());
        // A window of 2 with exceeding allowed means the page of 5 below must be read by
        // scrolling.
        small.put("maxWindowSize", "2");
        small.put("allowExceedMaxWindowSize", "true");
        RESTGatewayAPI api = ImporterFactoryTest.importFile(ImporterFactoryTest.PETS, "pets.yaml", "openapi");
        api.setApiName("windowpets");
        // One API object is indexed eight times, changing only the id, giving windowpets-0 to
        // windowpets-7.
        for (int i = 0; i < 8; i++) {
            api.setId("windowpets-" + i);
            repo.index(api);
        }
        // The small window is installed only after indexing, so it affects only the read.
        configs.putConfiguration(new Configuration.Builder(extended).withProperties(small).build());
        try {
            GatewayQuery.RootQuery<BaseGatewayAPI> page = new GatewayQuery.RootQuery.RootQueryBuilder<BaseGatewayAPI>()
                    .withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<GatewayQuery.EqualsQuery<BaseGatewayAPI>, BaseGatewayAPI>(
                            new GatewayQuery.EqualsQuery<>()).withValue("windowpets").withKey("apiName").build())
                    .withSortBy(new GatewayQuery.SortBy("id.keyword", GatewayQuery.GatewaySortOrder.ASC))
                    .withSize(5).includeField("id").includeField("type")
                    .build();
            List<String> ids = new ArrayList<>();
            repo.findRecords(page).forEach(found -> ids.add(found.getId()));
            assertEquals(List.of("windowpets-0", "windowpets-1", "windowpets-2", "windowpets-3", "windowpets-4"), ids);
        } finally {
            // The configuration is restored before the records are deleted, so cleanup runs with
            // the original window.
            configs.putConfiguration(extended);
            for (int i = 0; i < 8; i++) {
                repo.delete("windowpets-" + i);
            }
        }
    }
}
