/*
 * Declares an empty class with no fields or methods.
 */
package com.zallador.apigateway.apiImport.acdl;

public class TraversingModelVisitor {
}
