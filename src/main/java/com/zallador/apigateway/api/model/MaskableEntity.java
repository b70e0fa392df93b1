/*
 * Ties a secret-holding entity to a parent Maskable whose MaskHandle names the store key and flags
 * Base64 values, and lets the entity write its secret to a store writer.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.alias.SecretsStore;

public interface MaskableEntity {
    void setMaskable(Maskable parent);
    interface Maskable {
        class MaskHandle {
            public final String handle;
            public final boolean isBase64;
            public MaskHandle(String handle, boolean isBase64) {
                this.handle = handle;
                this.isBase64 = isBase64;
            }
            public MaskHandle(String handle) { this(handle, false); }
        }
        MaskHandle getMaskHandle();
    }
    void writeSecret(SecretsStore.Writer writer);
}
