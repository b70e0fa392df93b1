/*
 * Entry point of the command-line utility: args[1] selects a processor from a fixed map, and the
 * whole args array is passed on, leaving args[0] for the processor to read as its action. Fewer
 * than two arguments, or an unknown key, print the help hint and return. DEBUG is a global flag
 * that the backup handler reads to decide whether to print exception details.
 */
package com.zallador.apigateway.utility.initializer;

import com.zallador.apigateway.utility.processor.ArchiveAndPurgeProcessor;
import com.zallador.apigateway.utility.processor.BackupAndRestoreProcessor;
import com.zallador.apigateway.utility.processor.IProcessor;
import com.zallador.apigateway.utility.processor.NFSConfigurationProcessor;
import com.zallador.apigateway.utility.processor.RepositoryProcessor;

import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class APIGatewayUtilityStartup
{
	public static final String					HELP_CMD_MSG	= "Type -help for information on command options";

	public static boolean						DEBUG			= false;

	public static final String					CURRENT_DIR		= System.getenv("CURR_DIR");

	private static final HashMap<String, IProcessor>	PROCESSOR_MAP	= new HashMap<>();

	static
	{
		PROCESSOR_MAP.put("backup", new BackupAndRestoreProcessor());
		PROCESSOR_MAP.put(ArchiveAndPurgeProcessor.ARCHIVE, new ArchiveAndPurgeProcessor());

		PROCESSOR_MAP.put("manageRepo", new RepositoryProcessor());
		PROCESSOR_MAP.put("fs_path", new NFSConfigurationProcessor());
	}

	public static void main (String[] args)
	{
		if (args.length <= 1)
		{
			System.out.println("\n Invalid command");
			System.out.println("\n" + HELP_CMD_MSG);
			return;
		}

		IProcessor processor = PROCESSOR_MAP.get(args[1]);

		if (processor != null)
		{
			Logger rootLogger = Logger.getRootLogger();
			// The log4j root logger is switched off just before the chosen processor runs; an
			// invalid command never reaches this point.
			rootLogger.setLevel(Level.OFF);
			processor.process(args);
		}
		else
		{ // Invalid command
			System.out.println("\n Invalid command");
			System.out.println("\n" + HELP_CMD_MSG);
		}
	}
}
