package com.zallador.apigateway.api.model.graphql;

import java.io.Serializable;
import java.util.List;

/**
 * An interface that serves as the base for all node types.
 */

public interface GqlNode extends GqlModelEjector, GqlModelInjector, Serializable {
    /**
     * Nodes are Serializable, so every field a node holds must be serializable too.
     */
    List<GqlComment> getComments();
}
