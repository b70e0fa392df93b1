/*
 * Represents a GraphQL object literal as an ordered list of GqlObjectField entries and converts it
 * to and from graphql-java's ObjectValue. eject converts each field in list order and builds a new
 * ObjectValue with the converted comments. inject copies the comments, then wraps each incoming
 * ObjectField in a new GqlObjectField and appends it to the existing list.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.ObjectField;
import graphql.language.ObjectValue;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This is a representation of a object type value
 */

public class GqlObjectValue extends GqlAbstractNode implements GqlValue {
    private static final long serialVersionUID = -4773779223011595515L;

    /**
     * Initialised eagerly, so the constructor's addAll and inject's add never start from a null
     * list.
     */
    @ApiModelProperty(value = "List of object fields")
    private List<GqlObjectField> objectFields = new ArrayList<>();

    public GqlObjectValue() {
    }

    public GqlObjectValue(List<GqlComment> comments, List<GqlObjectField> objectFields) {
        super(comments);
        // The caller's elements are copied into this instance's own list rather than the caller's
        // list being kept. Passing null here throws NullPointerException.
        this.objectFields.addAll(objectFields);
    }

    public List<GqlObjectField> getObjectFields() {
        return objectFields;
    }

    public void setObjectFields(List<GqlObjectField> objectFields) {
        this.objectFields = objectFields;
    }

    @Override
    public String toString() {
        return "GqlObjectValue{" +
                "objectFields=" + objectFields +
                ", comments=" + comments +
                '}';
    }

    /**
     * Mapping GqlDSL entities to GraphQL DSL model
     *
     * @param options preprocessing options
     * @return outValue GraphQL model object
     */

    @Override
    public ObjectValue eject(Options options) {
        // Field order is preserved: fields [a, b] produce ObjectFields [a, b].
        List<ObjectField> outObjectFields = objectFields
                .stream()
                .map(field -> field.eject(options))
                .collect(Collectors.toList());

        return ObjectValue.newObjectValue()
                .objectFields(outObjectFields)
                .comments(ejectComments(options))
                .build();
    }

    /**
     * Mapping GraphQL DSL model to GqlDsl entities
     *
     * @param object GraphQL model object which needs to be mapped
     */

    @Override
    public void inject(Object object) {
        if (!(object instanceof ObjectValue))
            return;

        ObjectValue guest = (ObjectValue) object;

        injectComments(guest);
        // Fields are appended rather than replacing the list, so an instance that already holds
        // fields keeps them ahead of the injected ones.
        guest.getObjectFields().forEach(
                (objectField) -> {
                    // Each incoming field gets its own new wrapper, so no wrapper is shared
                    // between entries.
                    GqlObjectField gqlObjectField = new GqlObjectField();

                    gqlObjectField.inject(objectField);
                    objectFields.add(gqlObjectField);
                });
    }
}
