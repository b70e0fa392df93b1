/*
 * Contract for command processors: process runs one command line, and closeESClient by default
 * closes the client through BackupAndRestoreUtil.
 */
package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

public interface IProcessor
{

	public enum CommandOptions
	{
		tenant, file, name, include, sync, path, debug
	}

	void process (String[] args);

	default void closeESClient ()
	{
		BackupAndRestoreUtil.closeESClient();
	}

}
