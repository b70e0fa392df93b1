/*
 * Lists the fix-management operations that FixManagementFactory returns an implementation of:
 * version lookup, schedules, contract information, release notes and scheduled operations. Every
 * method may throw any checked exception, so callers must handle Exception.
 */
package com.zallador.apigateway.cloud.fixmanagement;

import com.zallador.apigateway.cloud.fixmanagement.model.FixManagementMessage;
import com.zallador.apigateway.cloud.fixmanagement.model.FixSchedule;
import com.zallador.apigateway.cloud.fixmanagement.model.FixVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.MajorVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.ReleaseNotes;

import java.util.List;

public interface IFixManagement {
	
	List<FixVersion> getAvailableFixVersions() throws Exception;
	
	FixSchedule getFixSchedule() throws Exception;
	
	List<MajorVersion> getMajorVersions() throws Exception;
	
	boolean getContractInfo() throws Exception;
	
	/**
	 * In FixManagement, the version names the bucket folder that the release notes are read from.
	 */
	ReleaseNotes getReadmeFile(String version) throws Exception;
	
	boolean scheduleOperation(FixManagementMessage fixManagementMessage) throws Exception;
	
	boolean updateOperation(FixManagementMessage fixManagementMessage) throws Exception;
	
	boolean removeSchedule() throws Exception;

}
