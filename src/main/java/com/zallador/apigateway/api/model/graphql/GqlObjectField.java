package com.zallador.apigateway.api.model.graphql;

import graphql.language.ObjectField;
import graphql.language.Value;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A class that represents an object field
 */

public class GqlObjectField extends GqlAbstractNode implements GqlNamedNode {
    private static final long serialVersionUID = 7922850222313448486L;

    @ApiModelProperty(value = "Name of the object field")
    private String name;
    @ApiModelProperty(value = "Value of the object field")
    private GqlValue value;

    public GqlObjectField() {
    }

    public GqlObjectField(List<GqlComment> comments, String name, GqlValue value) {
        super(comments);
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GqlValue getValue() {
        return value;
    }

    public void setValue(GqlValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GqlObjectField{" +
                "name='" + name + '\'' +
                ", value=" + value +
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
    public ObjectField eject(Options options) {
        // value must be set before ejecting, or this call fails. Its ejected form is cast to
        // Value, so it must be a GraphQL value node.
        return ObjectField.newObjectField()
                .name(name)
                .value((Value) value.eject(options))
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
        // Any other object leaves the field unchanged.
        if (!(object instanceof ObjectField))
            return;

        ObjectField guest = (ObjectField) object;

        setName(guest.getName());
        // The value is replaced with the result of injectValue, not updated in place.
        setValue(injectValue(guest.getValue()));

        injectComments(guest);
    }
}
