/*
 * A function of two arguments that returns a result.
 */
package com.zallador.apigateway.acdl.base;

/**
 * The BinaryArgFunction interface
 */
@FunctionalInterface
public interface BinaryArgFunction<A1, A2, R> {
    R apply(A1 argument1, A2 arguement2);
}
