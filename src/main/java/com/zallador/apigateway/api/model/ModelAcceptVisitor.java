package com.zallador.apigateway.api.model;

/**
 * This interface is to be implemented by classes which can be visited by a ModelVisitorBase
 *
 * @param <T> The ModelVisitorBase type
 */
public interface ModelAcceptVisitor<T extends ModelVisitorBase> {
    /**
     * Accepts the visit by the provided ModelVisitorBase implementation
     *
     * @param visitor The visitor
     */
    void accept(T visitor) throws Exception;
}
