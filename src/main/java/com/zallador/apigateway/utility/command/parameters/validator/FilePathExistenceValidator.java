package com.zallador.apigateway.utility.command.parameters.validator;

import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This is the implementation class of {@link ParameterValueValidator} which
 * validates if the file specified using the {@link CommandLineParameter}
 * for its value exists physically or not. An empty value is replaced by the
 * parameter's default value first, if one is set.
 *
 */
public class FilePathExistenceValidator implements ParameterValueValidator {

	private static final Logger LOGGER = Logger.getLogger(FilePathExistenceValidator.class);

	@Override
	public void validateParameterValue(final CommandLineParameter parameter) throws InvalidParameterValueException {
		// This runs before the existence check and writes the default back into the parameter, so
		// later readers of the value see the default path.
		assignDefaultParameterValueIfEmpty(parameter);

		// A relative value resolves against the working directory, not CURR_DIR. File.exists() is
		// also true for directories, so a directory path passes.
		File file = new File(parameter.getParameterValue());
		if (!file.exists()) {
			throw new InvalidParameterValueException("The file " + file.getAbsolutePath() + " provided for the parameter "
					+ parameter.getParameterName() + " does not exist. Please provide the path to a valid file.");
		}
	}

	private static void assignDefaultParameterValueIfEmpty(final CommandLineParameter parameter) {
		if (isEmpty(parameter.getParameterValue()) && !isEmpty(parameter.getDefaultParameterValue())) {
			LOGGER.info("No value provided for the parameter " + parameter.getParameterName() + ". It will default to "
					+ parameter.getDefaultParameterValue());
			parameter.setParameterValue(parameter.getDefaultParameterValue());
		}
	}

	private static boolean isEmpty(final String str) {
		// Whitespace-only values count as empty, so "  " falls back to the default.
		return (str == null) || str.isEmpty() || str.trim().isEmpty();
	}
}
