package com.zallador.apigateway.utility.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Runs an operating system command (a script of the installation) as a separate process.
 */
public final class CommandLineExecutor {

    private CommandLineExecutor() {
    }

    /**
     * Starts the command in the working directory, with the extra environment variables.
     *
     * @param command the command and its arguments
     * @param environment variables added to the process environment
     * @param workingDir the directory the command runs in
     * @param output receives the command's output (standard output and error) when it is waited for
     *        and no output file is given
     * @param waitForCompletion true to wait until the command ends; false to only start it
     * @param outputFile when given, the command's output is appended to this file instead
     * @return the exit code of the command; 0 when it is not waited for
     */
    public static int runCommandLine(List<String> command, Map<String, String> environment, File workingDir,
                                     StringBuilder output, boolean waitForCompletion, File outputFile)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDir);
        builder.redirectErrorStream(true);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        if (outputFile != null) {
            File parent = outputFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create the directory of " + outputFile.getAbsolutePath());
            }
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(outputFile));
        }
        Process process = builder.start();
        if (!waitForCompletion) {
            return 0;
        }
        if (outputFile == null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output != null) {
                        output.append(line).append(CommandLineUtilityConstants.STR_NEWLINE);
                    }
                }
            }
        }
        return process.waitFor();
    }
}
