/*
 * Mutable record of one reindex step. It holds the source and target alias and index names,
 * whether each side's index is the write index, and a free-text status; toString renders them all
 * together for logs.
 */
package com.zallador.apigateway.migration.handlers;

public class ReindexStatus {

	private boolean writeIndexInSource;
	/**
	 * Names default to empty strings and the booleans to false, so an unset field prints as blank
	 * or false.
	 */
	private String sourceAliasName = "";
	private String sourceIndexName = "";
	private String targetIndexName = "";
	private String targetAliasName = "";
	private boolean writeIndexInTarget;
	
	/**
	 * Unlike the names, the status starts as null and prints as "null" until it is set.
	 */
	private String reindexStatus;
	
	public void setWriteIndexInSource(boolean writeIndexInSource) {
		this.writeIndexInSource = writeIndexInSource;
	}
	
	public void setSourceAliasName(String sourceAliasName) {
		this.sourceAliasName = sourceAliasName;
	}
	public void setSourceIndexName(String sourceIndexName) {
		this.sourceIndexName = sourceIndexName;
	}
	public void setTargetIndexName(String targetIndexName) {
		this.targetIndexName = targetIndexName;
	}
	public void setTargetAliasName(String targetAliasName) {
		this.targetAliasName = targetAliasName;
	}
	public void setWriteIndexInTarget(boolean writeIndexInTarget) {
		this.writeIndexInTarget = writeIndexInTarget;
	}
	public void setReindexStatus(String reindexStatus) {
		this.reindexStatus = reindexStatus;
	}


	public String getSourceAliasName() {
		return sourceAliasName;
	}

	public String getSourceIndexName() {
		return sourceIndexName;
	}

	public String getTargetIndexName() {
		return targetIndexName;
	}

	public String getTargetAliasName() {
		return targetAliasName;
	}

	public boolean isWriteIndexInSource() {
		return writeIndexInSource;
	}
	
	public boolean isWriteIndexInTarget() {
		return writeIndexInTarget;
	}

	public String getReindexStatus() {
		return reindexStatus;
	}
	
	@Override
	public String toString() {
		// Prints all seven fields in a fixed order: the source side, then the target side, then
		// the status.
		return String.format("Source Alias = %s, Source Index = %s, Is Write Index in Source = %s  ---> Target Alias = %s, Target Index = %s, Is Write Index in Target = %s, status = %s", sourceAliasName, sourceIndexName, writeIndexInSource, targetAliasName, targetIndexName, writeIndexInTarget, reindexStatus);
	}


}
