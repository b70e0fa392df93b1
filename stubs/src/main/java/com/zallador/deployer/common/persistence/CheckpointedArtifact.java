// Stand-in for the deployer's persistence class (not served by any registry): only the members this project calls.
package com.zallador.deployer.common.persistence;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** An artifact saved at a checkpoint (to roll back to): id, type, content and extended properties. */
public class CheckpointedArtifact implements Closeable {

    private final String artifactId;
    private final String artifactType;
    private final boolean missingArtifact;
    private final InputStream artifactBinary;
    private final Properties extendedProperties;

    public CheckpointedArtifact(String artifactId, String artifactType, boolean missingArtifact,
            InputStream artifactBinary, Properties extendedProperties) {
        this.artifactId = artifactId;
        this.artifactType = artifactType;
        this.missingArtifact = missingArtifact;
        this.artifactBinary = artifactBinary;
        this.extendedProperties = extendedProperties;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getArtifactType() {
        return artifactType;
    }

    public boolean isMissingArtifact() {
        return missingArtifact;
    }

    public InputStream getArtifactBinary() {
        return artifactBinary;
    }

    public Properties getExtendedProperties() {
        return extendedProperties;
    }

    @Override
    public void close() throws IOException {
        if (artifactBinary != null) {
            artifactBinary.close();
        }
    }
}
