/*
 * Checks that collecting the files a WSDL references keeps two imported schemas that share the
 * file name types.xsd but sit in different folders. The schemas are written to a temporary folder
 * and the WSDL is parsed from a string with AXIOM. Each non-WSDL entry in the collected map must
 * then be a distinct schema that the stored WSDL refers to by its map key.
 */
package com.zallador.apigateway.core.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.axiom.om.util.AXIOMUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WSDLReferencesTest {

  @Test
  void importsOfTheSameFileNameInTwoFoldersAreBothKept(@TempDir Path dir) throws Exception {
    // The two schemas differ only in their target namespace, urn:a or urn:b, so the map contents
    // show which files were kept.
    String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:%s\"/>";
    Files.createDirectories(dir.resolve("a"));
    Files.createDirectories(dir.resolve("b"));
    Files.write(dir.resolve("a/types.xsd"), String.format(xsd, "a").getBytes());
    Files.write(dir.resolve("b/types.xsd"), String.format(xsd, "b").getBytes());
    String wsdl = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"><wsdl:types>"
        + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xs:import namespace=\"urn:a\" schemaLocation=\"a/types.xsd\"/>"
        + "<xs:import namespace=\"urn:b\" schemaLocation=\"b/types.xsd\"/>"
        + "</xs:schema></wsdl:types></wsdl:definitions>";
    Map<String, String> files = new HashMap<>();
    // The base URL points at svc.wsdl in the temporary folder so the relative schemaLocation
    // values resolve against it. The WSDL file itself is never written there.
    new WSDLReferences().setReferencedFilesFromURL(dir.resolve("svc.wsdl").toUri().toString(), "svc.wsdl",
        AXIOMUtil.stringToOM(wsdl), null, "create", files);
    TreeSet<String> targets = new TreeSet<>();
    for (String name : files.keySet()) {
      if (!name.equals("svc.wsdl")) {
        // Extracts the target namespace from each stored schema. If one schema had replaced the
        // other, only one namespace would remain.
        targets.add(files.get(name).replaceAll("(?s).*targetNamespace=\"(urn:\\w)\".*", "$1"));
        // The WSDL in the map must refer to each schema by its key, which may differ from the
        // original schemaLocation.
        assertEquals(true, files.get("svc.wsdl").contains("schemaLocation=\"" + name + "\""));
      }
    }
    // A sorted set gives a fixed order for the comparison.
    assertEquals("[urn:a, urn:b]", targets.toString());
  }
}
