// Stand-in for the deployer's persistence class (not served by any registry): only the members this project calls.
package com.zallador.deployer.common.persistence;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** An artifact delivered for a deployment: its id, ACDL descriptor and binary (zip). */
public class DeliveredArtifact implements Closeable {

    private final String artifactId;
    private final InputStream acdl;
    private final InputStream artifactBinary;

    public DeliveredArtifact(String artifactId, InputStream acdl, InputStream artifactBinary) {
        this.artifactId = artifactId;
        this.acdl = acdl;
        this.artifactBinary = artifactBinary;
    }

    public InputStream getACDL() {
        return acdl;
    }

    public InputStream getArtifactBinary() {
        return artifactBinary;
    }

    @Override
    public void close() throws IOException {
        if (acdl != null) {
            acdl.close();
        }
        if (artifactBinary != null) {
            artifactBinary.close();
        }
    }
}
