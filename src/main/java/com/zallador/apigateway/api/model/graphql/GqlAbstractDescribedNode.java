/*
 * Adds an optional GraphQL description to the comment handling inherited from GqlAbstractNode, so
 * subclasses can copy a description in from a graphql-java DescribedNode and build one back out.
 * Subclasses call injectDescription while injecting and ejectDescription while ejecting.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.DescribedNode;
import graphql.language.Description;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public abstract class GqlAbstractDescribedNode extends GqlAbstractNode implements GqlDescribedNode {

    private static final long serialVersionUID = -8344892541437016540L;

    @ApiModelProperty("Description of this element")
    protected GqlDescription description;

    protected GqlAbstractDescribedNode() {
        super();
    }

    protected GqlAbstractDescribedNode(GqlDescription description, List<GqlComment> comments) {
        super(comments);
        this.description = description;
    }

    @Override
    public GqlDescription getDescription() {
        return description;
    }

    public void setDescription(GqlDescription description) {
        this.description = description;
    }

    /**
     * A null description ejects as null, so the built node has none.
     */
    protected Description ejectDescription(GqlModelEjector.Options options) {
        return description == null ? null : description.eject(options);
    }

    /**
     * Replaces the description with the node's, or clears it when the node has none.
     */
    protected void injectDescription(DescribedNode<?> node) {
        // Cleared first so that a node injected twice does not keep an old description when the
        // new source has none.
        description = null;
        if (node.getDescription() != null) {
            description = new GqlDescription();
            description.inject(node.getDescription());
        }
    }

}
