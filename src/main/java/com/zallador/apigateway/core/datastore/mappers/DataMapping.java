/*
 * Reads an index mapping description from a JSON file into a three-level tree of index, types and
 * fields, where each field is a name and a type string. The same classes can also build that tree
 * in code. The nested classes keep public no-arg constructors and setters so Jackson can populate
 * them. main builds a sample tree, prints it and reads the JSON back.
 */
package com.zallador.apigateway.core.datastore.mappers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataMapping {

    public static IndexMapping readDocumentMappings(File fileLoc) {
        try (DataInputStream dic = new DataInputStream(
                new FileInputStream(fileLoc))) {
            // The buffer is sized from available(), which for a freshly opened regular file is its
            // length; readFully then throws EOFException if fewer bytes arrive.
            byte[] buf = new byte[dic.available()];
            dic.readFully(buf);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(buf, IndexMapping.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class IndexMapping {

        public IndexMapping() {

        }

        public IndexMapping(String indexName) {
            this.indexName = indexName;
        }

        public void addTypeMapping(TypeMapping mapping) {
            this.types.add(mapping);
        }

        private String indexName;
        /**
         * Starts as an empty list so addTypeMapping works without setTypes; setTypes replaces the
         * list wholesale, and setting null would make addTypeMapping throw.
         */
        private List<TypeMapping> types = new ArrayList<>();

        public void setIndexName(String indexName) {
            this.indexName = indexName;
        }

        public void setTypes(List<TypeMapping> types) {
            this.types = types;
        }

        public String getIndexName() {
            return indexName;
        }

        public List<TypeMapping> getTypes() {
            return types;
        }
    }

    public static class TypeMapping {

        public TypeMapping() {

        }


        public TypeMapping(String name) {
            this.name = name;
        }

        public void addFieldMapping(FieldMapping mapping) {
            this.fields.add(mapping);
        }

        private String name;

        private List<FieldMapping> fields = new ArrayList<>();

        public void setName(String name) {
            this.name = name;
        }

        public void setFields(List<FieldMapping> fields) {
            this.fields = fields;
        }

        public String getName() {
            return name;
        }

        public List<FieldMapping> getFields() {
            return fields;
        }
    }

    public static class FieldMapping {
        public FieldMapping() {

        }

        public FieldMapping(String name, String type) {
            this.name = name;
            this.type = type;
        }

        private String name;
        private String type;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    public static void main(String[] args) throws IOException {
        IndexMapping mapping = new IndexMapping("gateway_{0}_cache");
        TypeMapping typeMapping = new TypeMapping("cachestatistics");

        FieldMapping mapping1 = new FieldMapping("creationDate", "date");
        FieldMapping mapping2 = new FieldMapping("nodeName", "keyword");
        typeMapping.addFieldMapping(mapping1);
        typeMapping.addFieldMapping(mapping2);
        mapping.addTypeMapping(typeMapping);
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson serializes through the getters, so this prints
        // {"indexName":"gateway_{0}_cache","types":[{"name":"cachestatistics","fields":[{"name":"creationDate","type":"date"},{"name":"nodeName","type":"keyword"}]}]},
        // the shape readDocumentMappings expects in a file.
        System.out.println(objectMapper.writeValueAsString(mapping));

        String json = objectMapper.writeValueAsString(mapping);

        // Round-trip check: the serialized form must read back without errors
        objectMapper.readValue(json.getBytes(), IndexMapping.class);

    }
}
