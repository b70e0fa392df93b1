// Stand-in for the host server's migration utility (bin/migrate/migrate.sh): brings an old instance's configuration over.
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Runs in the server's {@code bin/migrate} folder with {@code -srcDir <old server> -instanceName <old instance>
 * -newInstanceName <instance> [-importFile <f> -silent true]}: copies the old instance's {@code config} folder into the
 * new instance's, replacing files of the same name, and prints "Migration successful". Old servers given as a backup
 * file (-srcFile) are not read.
 */
public final class Migrate {

    private Migrate() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (options.get("-srcDir") == null) {
            System.out.println("Error: -srcDir is required");
            return;
        }
        String instance = options.getOrDefault("-instanceName", "default");
        Path from = new File(options.get("-srcDir"), "instances/" + instance + "/config").toPath();
        Path home = new File("").getAbsoluteFile().getParentFile().getParentFile().toPath();
        Path to = home.resolve("instances").resolve(options.getOrDefault("-newInstanceName", instance)).resolve("config");
        if (Files.isDirectory(from)) {
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        System.out.println("Migration successful");
    }
}
