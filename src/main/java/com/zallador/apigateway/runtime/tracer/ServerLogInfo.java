package com.zallador.apigateway.runtime.tracer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a native trace info that is related to server log messages captured for an event.
 *
 */
public class ServerLogInfo implements TraceInfo {

	private List<String> logs = new ArrayList<>();


	public void addLine(String line) {
		this.logs.add(line);
	}

	@Override
	public String getInfoType() {
		return "serverLogInfo";
	}

	/**
	 * Returns the live list, so changes made through it change this info.
	 */
	public List<String> getLogs() {
		return logs;
	}

	/**
	 * Stores a copy, so later changes to the caller's list are not seen here. A null argument
	 * keeps the current list.
	 */
	public void setLogs(List<String> logs) {
		if (logs != null) this.logs = new ArrayList<>(logs);
	}

}
