/*
 * Runs DataMapping.main and captures what it prints to standard output. The output is compared
 * with the expected cache statistics index mapping. The text is then written to a temp file and
 * parsed back through readDocumentMappings, to check that the printed JSON reads back into
 * IndexMapping and TypeMapping objects.
 */
package com.zallador.apigateway.core.datastore.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DataMappingTest {

    /** main prints the cache statistics mapping; the printed JSON reads back through readDocumentMappings. */
    @Test
    void mainPrintsMappingThatReadsBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Standard output is swapped for an autoflushing UTF-8 stream over the buffer, and finally
        // restores it even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            DataMapping.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // trim removes surrounding whitespace, such as a trailing line break, before the exact
        // comparison.
        String json = out.toString("UTF-8").trim();
        assertEquals("{\"indexName\":\"gateway_{0}_cache\",\"types\":[{\"name\":\"cachestatistics\",\"fields\":["
                + "{\"name\":\"creationDate\",\"type\":\"date\"},{\"name\":\"nodeName\",\"type\":\"keyword\"}]}]}", json);

        // The {0} placeholder in the index name is kept literally through printing and reading.
        File file = File.createTempFile("mapping", ".json");
        try {
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            DataMapping.IndexMapping read = DataMapping.readDocumentMappings(file);
            assertEquals("gateway_{0}_cache", read.getIndexName());
            DataMapping.TypeMapping type = read.getTypes().get(0);
            assertEquals("cachestatistics", type.getName());
            // Index 1 is nodeName because fields read back in the order they were printed.
            assertEquals("nodeName", type.getFields().get(1).getName());
            assertEquals("keyword", type.getFields().get(1).getType());
        } finally {
            Files.delete(file.toPath());
        }
    }
}
