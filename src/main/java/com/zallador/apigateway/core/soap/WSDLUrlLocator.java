/*
 * Feeds a WSDL4J reader its input sources: the base document comes from the URI given at
 * construction, and each import comes from its location resolved against the importing document.
 * Every stream that is opened is recorded, and close shuts them all and empties the list, so close
 * belongs after the read. When a stream cannot be opened or the URI is not absolute, open returns
 * null instead of throwing.
 */
package com.zallador.apigateway.core.soap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Reads a WSDL from a URI (e.g. the file written by ReferenceFileStore) and its imports from
 * locations resolved against the importing document.
 */
public class WSDLUrlLocator implements WSDLLocator {

    private final String baseURI;
    private String latestImportURI;
    private final List<InputStream> openStreams = new ArrayList<>();

    public WSDLUrlLocator(String baseURI) {
        this.baseURI = baseURI;
    }

    @Override
    public InputSource getBaseInputSource() {
        return open(baseURI);
    }

    @Override
    public InputSource getImportInputSource(String parentLocation, String importLocation) {
        // A null parent means the import is named by the base document itself.
        String parent = parentLocation == null ? baseURI : parentLocation;
        // For example, parent file:/tmp/a/root.wsdl and import types.xsd resolve to
        // file:/tmp/a/types.xsd, and getLatestImportURI reports this value afterwards.
        latestImportURI = URI.create(parent).resolve(importLocation).toString();
        return open(latestImportURI);
    }

    @Override
    public String getBaseURI() {
        return baseURI;
    }

    @Override
    public String getLatestImportURI() {
        return latestImportURI;
    }

    @Override
    public void close() {
        for (InputStream stream : openStreams) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do with a stream that cannot be closed
            }
        }
        openStreams.clear();
    }

    private InputSource open(String uri) {
        try {
            InputStream stream = URI.create(uri).toURL().openStream();
            openStreams.add(stream);
            InputSource source = new InputSource(stream);
            // The system ID lets the parser resolve relative references found inside this stream.
            source.setSystemId(uri);
            return source;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
