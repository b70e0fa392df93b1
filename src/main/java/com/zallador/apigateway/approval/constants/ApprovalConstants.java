package com.zallador.apigateway.approval.constants;

/**
 * public class ApprovalConstants.
 *
 */
public class ApprovalConstants {
	
	/** The Constant ANYONE. */
	public static final String ANYONE = "anyone";
	
	/** The Constant EVERYONE. */
	public static final String EVERYONE = "everyone";
	
	/** The Constant INITIATE. */
	public static final String INITIATE = "initiate";
	
	/** The Constant COMPLETE. */
	public static final String COMPLETE = "complete";
	
	/** The Constant APPROVED. */
	public static final String APPROVED = "approved";
	
	/** The Constant REJECTED. */
	public static final String REJECTED = "rejected";
	

}
