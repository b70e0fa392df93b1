package com.zallador.apigateway.core.soap;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Writes the WSDL of a SOAP API and the files it references into a temporary folder, so that a
 * WSDL reader can resolve the imports; cleanup deletes the folder.
 */
public class ReferenceFileStore {

    private Path folder;

    /**
     * Writes the referenced files and the API's WSDL (under the API's root file name, or its name
     * plus ".wsdl") into a new temporary folder.
     *
     * @return the URI of the written WSDL
     */
    public String storeReferences(GatewayAPI api) {
        try {
            folder = Files.createTempDirectory("apigw-wsdl");
            Map<String, String> files = api.getReferencedFiles();
            if (files != null) {
                for (Map.Entry<String, String> file : files.entrySet()) {
                    write(file.getKey(), file.getValue());
                }
            }
            String rootName = api.getRootFileName();
            if (rootName == null || rootName.trim().isEmpty()) {
                rootName = api.getApiName() + ".wsdl";
            }
            if (api.getApiDefinition() instanceof SOAPAPI && ((SOAPAPI) api.getApiDefinition()).getWsdl() != null) {
                write(rootName, ((SOAPAPI) api.getApiDefinition()).getWsdl());
            }
            return resolve(rootName).toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the folder and the files written into it. */
    public void cleanup() {
        if (folder == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            // the folder is gone already or cannot be read; nothing else to remove
        }
        folder = null;
    }

    private void write(String name, String content) throws IOException {
        Path path = resolve(name);
        Files.createDirectories(path.getParent());
        Files.write(path, content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
    }

    /** The path of a file in the folder; a name that leads out of the folder is refused. */
    private Path resolve(String name) throws IOException {
        Path base = folder.toAbsolutePath().normalize();
        Path path = base.resolve(name).normalize();
        if (!path.startsWith(base) || path.equals(base)) {
            throw new IOException("Invalid referenced file name: " + name);
        }
        return path;
    }
}
