/*
 * Model form of one location where a directive may be used, a name with comments, converted to and
 * from graphql-java's DirectiveLocation.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.DirectiveLocation;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class GqlDirectiveLocation extends GqlAbstractNode implements GqlNamedNode {

    private static final long serialVersionUID = 188780014111998777L;

    @ApiModelProperty("Name of the directive location")
    private String name;

    public GqlDirectiveLocation() {
    }

    public GqlDirectiveLocation(String name) {
        this.name = name;
    }

    public GqlDirectiveLocation(List<GqlComment> comments, String name) {
        super(comments);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GqlDirectiveLocation{" +
                "name='" + name + '\'' +
                ", comments=" + comments +
                '}';
    }

    @Override
    public DirectiveLocation eject(GqlModelEjector.Options options) {
        // Builds a new DirectiveLocation from the name and the converted comments.
        return DirectiveLocation.newDirectiveLocation()
            .name(name)
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        // Other objects are ignored; a DirectiveLocation overwrites both the name and the comment
        // list.
        if (!(object instanceof DirectiveLocation)) return;
        DirectiveLocation guest = (DirectiveLocation) object;
        setName(guest.getName());
        injectComments(guest);
    }
}
