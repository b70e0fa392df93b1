// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.wm.util.Values;

/**
 * The host's packages: each one is the folder {@code <packages dir>/<name>}, where the packages dir is
 * the System property {@code watt.server.packages.dir} (default "packages", relative to the working
 * directory). A package exists when its folder does.
 */
public class PackageManager {

    public static final String PACKAGES_DIR_PROPERTY = "watt.server.packages.dir";

    private static final Map<String, Package> PACKAGES = new ConcurrentHashMap<>();

    public static File getPackagesDir() {
        return new File(System.getProperty(PACKAGES_DIR_PROPERTY, "packages"));
    }

    /**
     * The package of that name, or null when its folder does not exist.
     */
    public static Package getPackage(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File dir = new File(getPackagesDir(), name);
        if (!dir.isDirectory()) {
            return null;
        }
        return PACKAGES.computeIfAbsent(dir.getAbsolutePath(), k -> new Package(name, dir));
    }

    /**
     * The manifest of the package, read from its manifest.v3 (the top-level {@code <value name="...">}
     * entries); null when the package does not exist. A package without manifest.v3 has an empty
     * manifest (no version).
     */
    public static Manifest getManifest(String name) {
        Package pkg = getPackage(name);
        if (pkg == null) {
            return null;
        }
        File file = new File(pkg.getPackageDir(), "manifest.v3");
        Values values = new Values();
        if (file.isFile()) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(file);
                NodeList children = doc.getDocumentElement().getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node node = children.item(i);
                    if (node instanceof Element && "value".equals(node.getNodeName())) {
                        values.put(((Element) node).getAttribute("name"), node.getTextContent().trim());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        return new Manifest(values);
    }
}
