package com.zallador.apigateway.migration.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.zallador.apigateway.migration.core.MigrationContext;

/**
 * Settings of the migration tool, read from migration.properties: first the copy in the
 * gateway package (config/resources/migration), else the one on the class path. A system property
 * of the same name overrides the file; missing settings take the defaults below.
 */
public class MigrationProperties {

    public static final String FILE_NAME = "migration.properties";
    public static final String BATCH_SIZE = "batchSize";
    public static final String LOG_LEVEL = "logLevel";
    public static final String REINDEX_STATUS_CHECK_SLEEP_INTERVAL = "reindexStatusCheckSleepInterval";
    public static final String SRC_TENANT_NAME = "srcTenantName";
    /** Suffix of the per-index batch size keys: "&lt;index&gt;.batchSize". */
    public static final String INDEX_BATCH_SIZE_SUFFIX = "." + BATCH_SIZE;

    static final String DEFAULT_BATCH_SIZE = "1000";
    static final String DEFAULT_LOG_LEVEL = "INFO";
    static final String DEFAULT_REINDEX_STATUS_CHECK_SLEEP_INTERVAL = "5000";

    private final Properties properties;

    public MigrationProperties(MigrationContext ctx) throws IOException {
        this.properties = load(ctx == null ? null : ctx.getPkgDestLoc(), FILE_NAME);
    }

    /**
     * Loads a properties file of the migration tool: from &lt;pkgDir&gt;/config/resources/migration
     * when pkgDir is given and the file is there, else from the class path; empty when neither has it.
     */
    static Properties load(String pkgDir, String fileName) throws IOException {
        Properties props = new Properties();
        if (pkgDir != null) {
            File file = new File(pkgDir, "config" + File.separator + "resources" + File.separator + "migration"
                    + File.separator + fileName);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
                return props;
            }
        }
        try (InputStream in = MigrationProperties.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in != null) {
                props.load(in);
            }
        }
        return props;
    }

    public String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            value = properties.getProperty(key);
        }
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public String getBatchSize() {
        return getProperty(BATCH_SIZE, DEFAULT_BATCH_SIZE);
    }

    /**
     * Batch size for one index (key "&lt;index&gt;.batchSize"), else the general batch size.
     */
    public String getIndexBasedBatchSize(String indexName) {
        return getProperty(indexName + INDEX_BATCH_SIZE_SUFFIX, getBatchSize());
    }

    public String getLogLevel() {
        return getProperty(LOG_LEVEL, DEFAULT_LOG_LEVEL);
    }

    public String getReindexStatusCheckSleepInterval() {
        return getProperty(REINDEX_STATUS_CHECK_SLEEP_INTERVAL, DEFAULT_REINDEX_STATUS_CHECK_SLEEP_INTERVAL);
    }

    public String getSrcTenantName() {
        return getProperty(SRC_TENANT_NAME, Constants.INSTANCE_DEFAULT);
    }
}
