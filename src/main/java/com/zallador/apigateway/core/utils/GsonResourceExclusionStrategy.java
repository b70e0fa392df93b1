/*
 * Gson exclusion strategy that skips a field only when its lowercased name contains "resource" and
 * its declared type is org.raml.model.Resource.
 */
package com.zallador.apigateway.core.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Skips fields whose name contains "resource" and whose type is org.raml.model.Resource.
 */
public class GsonResourceExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes fa) {
        String fieldName = fa.getName();
        String className = fa.getDeclaredClass().getName();

        // The declared type is matched by exact class name, so subclasses are not skipped.
        return ((fieldName.toLowerCase().indexOf("resource") > -1) && "org.raml.model.Resource".equals(className));
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
