// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.deployer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;

/**
 * Keeps the artifacts the deployer delivers and the checkpoints it takes, as files under
 * {@code <server dir>/deployer}: {@code delivered/<deploymentId>/<artifactId>.bin} (and {@code .acdl}),
 * {@code checkpoints/<checkpointId>/<artifactId>.bin} (and {@code .properties}).
 */
public final class PersistenceHelper {

    private static final PersistenceHelper INSTANCE = new PersistenceHelper();

    private PersistenceHelper() {
    }

    public static PersistenceHelper getPersistenceMgr() {
        return INSTANCE;
    }

    private static File root(String kind, String id) throws PersistenceException {
        if (id == null || id.isEmpty() || id.contains("/") || id.contains("\\") || id.contains("..")) {
            throw new PersistenceException("Invalid id: " + id);
        }
        return new File(new File(new File(Server.getResources().getServerDir(), "deployer"), kind), id);
    }

    private static String safeName(String artifactId) throws PersistenceException {
        if (artifactId == null || artifactId.isEmpty()) {
            throw new PersistenceException("Artifact without id");
        }
        return artifactId.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    /**
     * Stores the delivered artifacts of the deployment; each has "id", "instream" (its binary) and
     * optionally "acdl" (its descriptor, a stream or a string).
     */
    public static void persistDeliveredArtifacts(String deploymentId, IData[] artifacts)
            throws IOException, PersistenceException {
        File dir = root("delivered", deploymentId);
        Files.createDirectories(dir.toPath());
        for (IData artifact : artifacts) {
            IDataCursor cursor = artifact.getCursor();
            String name = safeName(IDataUtil.getString(cursor, "id"));
            Object binary = IDataUtil.get(cursor, "instream");
            Object acdl = IDataUtil.get(cursor, "acdl");
            cursor.destroy();
            copy(binary instanceof InputStream ? (InputStream) binary : null, new File(dir, name + ".bin"));
            if (acdl instanceof InputStream) {
                copy((InputStream) acdl, new File(dir, name + ".acdl"));
            } else if (acdl != null) {
                copy(new ByteArrayInputStream(acdl.toString().getBytes("UTF-8")), new File(dir, name + ".acdl"));
            }
        }
    }

    public static List<DeliveredArtifact> getDeliveredArtifacts(String deploymentId) throws PersistenceException {
        File dir = root("delivered", deploymentId);
        File[] files = dir.listFiles((d, n) -> n.endsWith(".bin"));
        List<DeliveredArtifact> result = new ArrayList<>();
        if (files == null) {
            // Nothing was delivered for this deployment.
            return result;
        }
        try {
            for (File file : files) {
                String id = file.getName().substring(0, file.getName().length() - 4);
                File acdl = new File(dir, id + ".acdl");
                result.add(new DeliveredArtifact(id, acdl.isFile() ? new FileInputStream(acdl) : null, new FileInputStream(file)));
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
        return result;
    }

    public static void deleteDeliveredArtifact(String deploymentId) throws PersistenceException {
        delete(root("delivered", deploymentId));
    }

    public void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts)
            throws PersistenceException {
        File dir = root("checkpoints", checkpointId);
        try {
            Files.createDirectories(dir.toPath());
            for (CheckpointedArtifact artifact : artifacts) {
                String name = safeName(artifact.getArtifactId());
                copy(artifact.getArtifactBinary(), new File(dir, name + ".bin"));
                Properties props = new Properties();
                if (artifact.getExtendedProperties() != null) {
                    props.putAll(artifact.getExtendedProperties());
                }
                props.setProperty("$artifactId", artifact.getArtifactId());
                props.setProperty("$artifactType", artifact.getArtifactType() == null ? "" : artifact.getArtifactType());
                props.setProperty("$missingArtifact", String.valueOf(artifact.isMissingArtifact()));
                try (OutputStream out = new FileOutputStream(new File(dir, name + ".properties"))) {
                    props.store(out, null);
                }
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    public static List<CheckpointedArtifact> getCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        File dir = root("checkpoints", checkpointId);
        File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
        if (files == null) {
            throw new PersistenceException("No checkpoint " + checkpointId);
        }
        List<CheckpointedArtifact> result = new ArrayList<>();
        try {
            for (File file : files) {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
                String id = (String) props.remove("$artifactId");
                String type = (String) props.remove("$artifactType");
                boolean missing = Boolean.parseBoolean((String) props.remove("$missingArtifact"));
                String base = file.getName().substring(0, file.getName().length() - ".properties".length());
                result.add(new CheckpointedArtifact(id, type, missing, new FileInputStream(new File(dir, base + ".bin")), props));
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
        return result;
    }

    public static void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException {
        delete(root("checkpoints", checkpointId));
    }

    private static void delete(File dir) throws PersistenceException {
        if (!dir.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }
}
