/*
 * Declares an empty documentation model named Ports with no fields or methods.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "Ports", description = "This contains the list of ports.")
public class Ports {
}
