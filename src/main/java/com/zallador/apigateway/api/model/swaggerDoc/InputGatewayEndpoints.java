/*
 * Request body for managing an API's gateway endpoints, holding one InputForGatewayEndpoints that
 * groups optional add, update and remove instructions. Each instruction class carries endpoint
 * names and values read through getters; update names the endpoint by its old name and supplies a
 * new name and value. The nested classes are non-static inner classes, so constructing one
 * directly needs an enclosing InputGatewayEndpoints instance.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

public class InputGatewayEndpoints {
    /**
     * Package-private with no setter, so it is filled only by code in this package or by
     * reflection; getGatewayEndpoints returns null until then.
     */
    InputForGatewayEndpoints gatewayEndpoints;

    public InputForGatewayEndpoints getGatewayEndpoints() {
        return gatewayEndpoints;
    }
    
    @ApiModel(description = "To manage gateway endpoints of an API")
    class InputForGatewayEndpoints {
        InputForAddGatewayEndpoint add;
        /**
         * No field here is initialized, so any of the three instructions may be null.
         */
        InputForUpdateGatewayEndpoint update;
        InputForRemoveGatewayEndpoint remove;
        
        public InputForAddGatewayEndpoint getAdd() {
            return add;
        }
        public InputForUpdateGatewayEndpoint getUpdate() {
            return update;
        }
        public InputForRemoveGatewayEndpoint getRemove() {
            return remove;
        }
    }

    @ApiModel(description = "To add a new Gateway endpoint of this API")
    class InputForAddGatewayEndpoint {
    	@ApiModelProperty(value="Name of the endpoint")
        String endpointName;
    	@ApiModelProperty(value="Gateway endpoint value")
        String gatewayEndpoint;
        public String getEndpointName() {
            return endpointName;
        }
        public String getGatewayEndpoint() {
            return gatewayEndpoint;
        }
    }

    @ApiModel(description = "To update an existing Gateway endpoint of this API")
    class InputForUpdateGatewayEndpoint {
    	@ApiModelProperty(value="Existing name of the endpoint")
        String oldEndpointName;
    	@ApiModelProperty(value="New name of the endpoint")
        String newEndpointName;
    	@ApiModelProperty(value="Gateway endpoint value to be updated")
        String gatewayEndpoint;
        public String getOldEndpointName() {
            return oldEndpointName;
        }
        public String getNewEndpointName() {
            return newEndpointName;
        }
        public String getGatewayEndpoint() {
            return gatewayEndpoint;
        }
    }

    @ApiModel(description = "To remove an existing Gateway endpoint of this API")
    class InputForRemoveGatewayEndpoint {
    	@ApiModelProperty(value="Name of the endpoint")
        String endpointName;
        public String getEndpointName() {
            return endpointName;
        }
    }
}
