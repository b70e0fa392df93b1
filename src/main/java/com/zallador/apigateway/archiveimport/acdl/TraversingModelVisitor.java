/*
 * Declares an empty public class with no fields or methods.
 */
package com.zallador.apigateway.archiveimport.acdl;

public class TraversingModelVisitor {}
