/*
 * Models one schema operation entry, pairing an operation name with the type name that serves it,
 * and converts it to and from graphql-java's OperationTypeDefinition. eject passes the name, the
 * ejected type name and the comments to the builder. inject copies comments, the name and the
 * converted type name from a graphql-java node. The enabled flag is stored alongside these values
 * but is not read by eject, inject or toString.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.OperationTypeDefinition;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A type that represents a operation type definition.
 */

public class GqlOperationTypeDefinition extends GqlAbstractNode implements GqlNamedNode {
    private static final long serialVersionUID = -1634214796128830459L;

    @ApiModelProperty(value = "Name of the operation type definition")
    private String name;
    @ApiModelProperty(value = "Operation type")
    private GqlTypeName typeName;
    /**
     * Defaults to true, so an instance built by any constructor starts out enabled until
     * setEnabled(false) is called.
     */
    @ApiModelProperty(value = "Flag to specify if this field is enabled or not")
    private boolean enabled = true;

    public GqlOperationTypeDefinition() {
    }

    /**
     * No comments are passed to the base class, so this constructor leaves them at the base's
     * default.
     */
    public GqlOperationTypeDefinition(String name, GqlTypeName typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    public GqlOperationTypeDefinition(List<GqlComment> comments, String name, GqlTypeName typeName) {
        super(comments);
        this.name = name;
        this.typeName = typeName;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GqlTypeName getTypeName() {
        return typeName;
    }

    public void setTypeName(GqlTypeName typeName) {
        this.typeName = typeName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    @Override
    public String toString() {
        return "GqlOperationTypeDefinition{" +
                "name='" + name + '\'' +
                ", typeName=" + typeName +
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
    public OperationTypeDefinition eject(Options options) {
        // typeName must be set before calling this method; if it is null, typeName.eject throws
        // NullPointerException.
        return OperationTypeDefinition.newOperationTypeDefinition()
                .name(name)
                .typeName(typeName.eject(options))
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
        // Objects of other types, and null, are ignored and leave every field as it was.
        if (!(object instanceof OperationTypeDefinition)) {
            return;
        }

        OperationTypeDefinition guest = (OperationTypeDefinition) object;

        injectComments(guest);

        setName(guest.getName());
        // The result of injectType is cast to GqlTypeName, so if injectType returns any other
        // GqlType for this input, the cast throws ClassCastException.
        setTypeName((GqlTypeName) injectType(guest.getTypeName()));
    }
}
