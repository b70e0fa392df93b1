// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.entities;

/** Products a cloud user can log in to. */
public enum Product {
    apigateway
}
