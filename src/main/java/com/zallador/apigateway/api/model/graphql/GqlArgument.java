/*
 * Model form of a GraphQL argument, a name paired with a value, which converts to and from
 * graphql-java's Argument.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Argument;
import graphql.language.Value;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class GqlArgument extends GqlAbstractNode implements GqlNamedNode {

    private static final long serialVersionUID = 8047876264874956306L;

    @ApiModelProperty("Name of the argument")
    private String name;

    @ApiModelProperty("Value of the argument")
    private GqlValue value;

    public GqlArgument() {
    }

    public GqlArgument(String name, GqlValue value) {
        this.name = name;
        this.value = value;
    }

    public GqlArgument(List<GqlComment> comments, String name, GqlValue value) {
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
        return "GqlArgument{" +
            "name='" + name + '\'' +
            ", value=" + value +
            ", comments=" + comments +
            '}';
    }

    @Override
    public Argument eject(GqlModelEjector.Options options) {
        // The value ejects as a graphql-java node and is cast to Value for the builder, and the
        // comments are converted alongside.
        return Argument.newArgument()
            .name(name)
            .value((Value) value.eject(options))
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // Any object that is not an Argument is ignored and leaves this instance unchanged.
        if (!(object instanceof Argument)) return;
        Argument guest = (Argument) object;
        setName(guest.getName());
        // If the source value is of a kind injectValue does not map, the stored value becomes
        // null.
        setValue(injectValue(guest.getValue()));
        injectComments(guest);
    }
}
