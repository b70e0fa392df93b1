/*
 * Holds a success count and a failure count as primitives that default to nothing but the
 * constructor arguments; the class has no setters, so values are fixed once an instance is built.
 */
package com.zallador.apigateway.packages;

import java.io.Serializable;

public class RestoredCounts implements Serializable {
    private int successCount;
    private int failureCount;

    public RestoredCounts(int successCount, int failureCount) {
        this.successCount = successCount;
        this.failureCount = failureCount;
    }

    /**
     * Copies both counts from another instance; a null argument throws NullPointerException.
     */
    public RestoredCounts(RestoredCounts restoredCounts) {
        this.successCount = restoredCounts.successCount;
        this.failureCount = restoredCounts.failureCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }
}
