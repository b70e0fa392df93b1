/*
 * Checks that a schema taken into GqlSDLDefinitions and given back as a registry keeps its
 * descriptions. Also checks that an interface definition written through the base type reads back
 * as an interface.
 */
package com.zallador.apigateway.api.model.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.language.DescribedNode;
import graphql.language.EnumTypeDefinition;
import graphql.language.InputObjectTypeDefinition;
import graphql.language.ObjectTypeDefinition;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class GqlSDLDefinitionsTest {

    @Test
    void keepsTheDescriptionsOfAnImportedSchema() {
        GqlSDLDefinitions model = new GqlSDLDefinitions();
        // Each described element carries a one-letter description, so every element that must keep
        // its description has its own marker.
        model.injectRegistry(new SchemaParser().parse("\"D\" directive @d on FIELD_DEFINITION\n"
                + "\"I\" input In { \"V\" a: Int }\n"
                + "\"Q\" type Query implements Node { \"F\" id: ID }\n"
                + "\"N\" interface Node { id: ID }\n"
                + "\"E\" enum Kind { \"K\" A }\n"
                + "\"U\" union Any = Query\n"
                + "\"S\" scalar Date\n"
                + "\"R\" schema { query: Query }\n"));
        TypeDefinitionRegistry out = model.ejectRegistry(GqlModelEjector.Options.defaultOptions());

        // Nodes are read in a fixed order: directive, input, object, interface, enum, union,
        // scalar, then the Query field, the input value, the enum value and the schema. A lost
        // description shows as "-", so a dropped enum value description would give DIQNEUSFV-R.
        String seen = Stream.<DescribedNode<?>>of(out.getDirectiveDefinition("d").get(),
                (DescribedNode<?>) out.getType("In").get(), (DescribedNode<?>) out.getType("Query").get(),
                (DescribedNode<?>) out.getType("Node").get(), (DescribedNode<?>) out.getType("Kind").get(),
                (DescribedNode<?>) out.getType("Any").get(), (DescribedNode<?>) out.getType("Date").get(),
                out.getType("Query", ObjectTypeDefinition.class).get().getFieldDefinitions().get(0),
                out.getType("In", InputObjectTypeDefinition.class).get().getInputValueDefinitions().get(0),
                out.getType("Kind", EnumTypeDefinition.class).get().getEnumValueDefinitions().get(0),
                out.schemaDefinition().get())
            .map(node -> node.getDescription() == null ? "-" : node.getDescription().getContent())
            .collect(Collectors.joining());
        assertEquals("DIQNEUSFVKR", seen);
    }

    @Test
    void readsAnInterfaceBackAsAnSdlDefinition() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Written through writerFor of the base type; reading it back as the base type must still
        // give the interface class, or the cast throws.
        String json = mapper.writerFor(GqlSDLDefinition.class)
            .writeValueAsString(new GqlInterfaceTypeDefinition(null, null, "Node", null, null, null));

        assertEquals("Node", ((GqlInterfaceTypeDefinition) mapper.readValue(json, GqlSDLDefinition.class)).getName());
    }
}
