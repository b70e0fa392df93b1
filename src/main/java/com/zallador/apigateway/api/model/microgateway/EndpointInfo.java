/*
 * Pairs an endpoint string with a gateway pool id. The no-argument constructor sets both to empty
 * strings. toString prints the pool id first, so pool id p1 with endpoint e1 prints "p1, endpoint:
 * e1".
 */
package com.zallador.apigateway.api.model.microgateway;

public class EndpointInfo {
	    
	    private String  endpoint;
	    private String gatewayPoolId;
	    
	    public EndpointInfo(String endpoint,String gatewayPoolId)
	    {
	        this.gatewayPoolId = gatewayPoolId;
	        this.endpoint = endpoint;

	    }
	    public EndpointInfo()
	    {
	        this("","");
	    }
	    public String getEndpoint() {
	        return endpoint;
	    }
	    public void setEndpoint(String endpoint) {
			this.endpoint = endpoint;
		}
	    public String getGatewayPoolId() {
			return gatewayPoolId;
		}
	    public void setGatewayPoolId(String gatewayPoolId) {
			this.gatewayPoolId = gatewayPoolId;
		}
		
	    public String toString()
	    {
	        return gatewayPoolId+", endpoint: "+endpoint;
	    }
	       
}
