// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.cache.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.generator.ConfigurationUtil;

/**
 * Writes cache manager configurations of the host (Ehcache XML files).
 */
public final class CacheManagerConfig {

    private CacheManagerConfig() {
    }

    /** Writes the configuration to the file as Ehcache XML, creating its folder when needed. */
    public static void writeCacheManagerConfig(Configuration configuration, File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        String xml = ConfigurationUtil.generateCacheManagerConfigurationText(configuration);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
