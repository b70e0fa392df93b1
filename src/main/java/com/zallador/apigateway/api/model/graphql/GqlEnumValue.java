package com.zallador.apigateway.api.model.graphql;

import com.zallador.apigateway.api.model.graphql.GqlModelEjector.Options;

import graphql.language.EnumValue;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The Enum value
 */
public class GqlEnumValue extends GqlAbstractNode implements GqlValue, GqlNamedNode {

    /** Serial version UID */
    private static final long serialVersionUID = -3316935199858914165L;

    /**
     * Model counterpart of a graphql-java EnumValue. Only the name and the comments go through
     * eject and inject.
     */
    @ApiModelProperty(value = "Name of the enum value")
    private String name;

    /**
     * Creates an enum value
     */
    public GqlEnumValue() {
        super();
    }

    /**
     * Creates an enum value
     *
     * @param name the name
     * @param comments The list of comments
     */
    public GqlEnumValue(String name, List<GqlComment> comments) {
        super(comments);
        this.name = name;
    }

    /**
     * Gets the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GqlEnumValue{" +
            "name='" + name + '\'' +
            ", comments=" + comments +
            '}';
    }

    @Override
    public EnumValue eject(Options options) {
        // Each call builds a new EnumValue from the current name and comments.
        return EnumValue
            .newEnumValue()
            .name(name)
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // A guest of any other type, or null, is ignored and leaves this node unchanged.
        if (!(object instanceof EnumValue)) return;
        EnumValue guest = (EnumValue) object;
        setName(guest.getName());
        injectComments(guest);
    }
}
