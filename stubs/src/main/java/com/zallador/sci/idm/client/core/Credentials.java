// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.idm.client.core;

import com.zallador.sci.entities.Product;

/** A user's login to a product within a cloud tenant. */
public class Credentials {

    private final String tenantId;
    private final String userName;
    private final String password;
    private final Product product;

    public Credentials(String tenantId, String userName, String password, Product product) {
        this.tenantId = tenantId;
        this.userName = userName;
        this.password = password;
        this.product = product;
    }
}
