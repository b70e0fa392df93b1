package com.zallador.apigateway.approval.constants;

/**
 * public enum ApprovalStatus.
 *
 */
public enum ApprovalStatus {
	
	/** The approved. */
	APPROVED("approved"),
	/** The rejected. */
	REJECTED("rejected"),
	/** The pending. */
	PENDING("pending");

	/** The status. */
	private final String status;

	/**
	 * Instantiates a new approval status.
	 *
	 * @param status the status
	 */
	private ApprovalStatus(final String status) {
		this.status = status;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Gives the lowercase text, which is the form stored as a request's status.
		return status;
	}
	
	/**
	 * Gets the status.
	 *
	 * @param status the status
	 * @return the status
	 */
	public static ApprovalStatus getStatus(String status) {
		// Matching ignores case, so "Approved" or "PENDING" also map; null or any other text
		// returns null rather than throwing.
		if (ApprovalConstants.APPROVED.equalsIgnoreCase(status))
			return ApprovalStatus.APPROVED;
		if (ApprovalConstants.REJECTED.equalsIgnoreCase(status))
			return ApprovalStatus.REJECTED;
		if ("pending".equalsIgnoreCase(status))
			return ApprovalStatus.PENDING;
		return null;
		
	}
	
	
}
