package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.APIResponse;

//Documentation-only model for Swagger; the getters return no data.
public class APIResponseDelete {
	
	/**Identifier of the API deleted or created. 
	 * This element exists if the API was successfully deleted or created.
	 */
	public String getApiId() {
		// Each getter returns null. Subclasses inherit these three properties into their
		// documented schemas.
		return null;
	
	}
	
	/** Status of the API deletion.*/
	public APIResponse.ResponseStatus getResponseStatus() {
		return null;
	}
	
	/** Reason for failure if delete fails. This element is returned only if an API was not deleted.  */
	public String getErrorReason() {
		return null;
	}
}
