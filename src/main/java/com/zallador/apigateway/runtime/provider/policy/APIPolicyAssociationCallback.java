package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.pg.policy.IAssociationCallback;

/**
 * This callback has the status of how the Association activity has gone. It
 * includes the policy id and API id, the information related to which
 * Association happened.
 */

public class APIPolicyAssociationCallback implements IAssociationCallback {
	private String policyID;
	private String apiID;
	private String status;

	public APIPolicyAssociationCallback(String policyID, String apiID,
			String status) {
		super();
		this.policyID = policyID;
		this.apiID = apiID;
		this.status = status;
	}

	/**
	 * The source of this association is the policy ID and the target is the API ID, both fixed
	 * when the callback is constructed.
	 */
	public String getSource() {
		return policyID;
	}

	public String getTarget() {
		return apiID;
	}

	@Override
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
