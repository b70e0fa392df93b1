// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.auth.jaas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import com.wm.app.b2b.server.Server;

/**
 * The host's JAAS configuration file: System property {@code watt.server.jaas.config} (default
 * {@code <server dir>/config/is_jaas.cnf}).
 */
public final class ConfigFileUtil {

    private ConfigFileUtil() {
    }

    public static File getConfigFile() {
        String path = System.getProperty("watt.server.jaas.config");
        return path != null ? new File(path) : new File(Server.getResources().getConfigDir(), "is_jaas.cnf");
    }

    /**
     * Appends the login context entry (the whole "name { ... };" text) to the file unless a context
     * of that name is there already; returns true when it was added.
     */
    public static synchronized boolean addToConfigFile(String contextName, String entries) throws IOException {
        File file = getConfigFile();
        String content = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        if (Pattern.compile("(?m)^\\s*" + Pattern.quote(contextName) + "\\s*\\{").matcher(content).find()) {
            return false;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        String entry = System.lineSeparator() + entries + System.lineSeparator();
        Files.write(file.toPath(), (content + entry).getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
