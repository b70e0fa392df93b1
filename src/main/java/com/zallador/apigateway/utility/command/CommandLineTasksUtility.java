package com.zallador.apigateway.utility.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.status.StatusLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.yaml.snakeyaml.Yaml;

/**
 * Utility class that provides methods for performing common tasks of the command line utility like
 * <ul>
 * <li> File system operations (Creating zip file, un-zipping files, etc)
 * <li> Executing scripts
 * <li> Executing other commands
 * <li> Get the value of TenantName from the elasticsearch config properties
 * </ul>
 * 
 */
public class CommandLineTasksUtility {
  static {
    // This runs before LOGGER below is created, so Log4j's own status messages stay silent while
    // it configures itself.
    StatusLogger.getLogger().setLevel(Level.OFF);
  }
  private static final Logger LOGGER = LogManager.getLogger(CommandLineTasksUtility.class);
  private static final String PG_GATEWAY_ELASTICSEARCH_TENANT_ID = "pg.gateway.elasticsearch.tenantId";
  public static final String INTERNAL_DATA_STORE = "/InternalDataStore";

  /**
   * Create a zip file of source folder
   * 
   * @param zipDir {@link File} folder whose content has to zipped
   * @param destZipFile {@link File} destination zip file
   */
  public static void createZipFile(File zipDir, File destZipFile) {
    // Ant tasks need an initialised Project to run. perform() reports failure through Ant's
    // unchecked BuildException, which is why these methods declare no checked exceptions.
    Project project = new Project();
    project.init();
    Zip zipTask = new Zip();
    zipTask.setProject(project);
    zipTask.setDestFile(destZipFile);
    zipTask.setBasedir(zipDir);
    zipTask.perform();
  }

  /**
   * Create a zip file of source folder
   * 
   * @param zipDir {@link File} folder whose content has to zipped
   * @param folderNameToBeZipped Only folder name whose content has to be zipped within that zipDir
   * @param destZipFile {@link File} destination zip file
   */
  public static void createZipFile(File zipDir, String folderNameToBeZipped, File destZipFile) {
    Project project = new Project();
    project.init();
    Zip zipTask = new Zip();
    zipTask.setProject(project);
    zipTask.setDestFile(destZipFile);
    zipTask.setBasedir(zipDir);
    zipTask.setIncludes(folderNameToBeZipped + CommandLineUtilityConstants.WILD_CARD_INCLUDE_ALL);
    zipTask.perform();
  }

  /**
   * Un-zips a zip file to a given folder
   * 
   * @param zipFileToBeExtracted {@link File} path to the zip file that needs to be extracted
   * @param destDir {@link File} destination folder where the contents of the zip file has to be
   *        extracted
   */
  public static void unzipFile(File zipFileToBeExtracted, File destDir) {
    Project project = new Project();
    project.init();
    Expand expandTask = new Expand();
    expandTask.setProject(project);
    expandTask.setSrc(zipFileToBeExtracted);
    expandTask.setDest(destDir);
    // The task name only labels Ant's log output for this expansion.
    expandTask.setTaskName(CommandLineUtilityConstants.TASK_UNZIP);
    expandTask.perform();
  }

  /**
   * Delete a folder and its contents
   * 
   * @param dirToDelete {@link File} folder which needs to be deleted
   */
  public static void deleteDirectory(File dirToDelete) {
    Project project = new Project();
    project.init();
    Delete deleteTask = new Delete();
    deleteTask.setProject(project);
    // setDir removes the directory together with everything below it.
    deleteTask.setDir(dirToDelete);
    deleteTask.perform();
  }

  /**
   * Delete a file on filesystem
   * 
   * @param fileToDelete {@link File} which needs to be deleted
   */
  public static void deleteFile(File fileToDelete) {
    Project project = new Project();
    project.init();
    Delete deleteTask = new Delete();
    deleteTask.setProject(project);
    deleteTask.setFile(fileToDelete);
    deleteTask.perform();
  }

  /**
   * Method to copy source file to destination file
   * 
   * @param sourceFile {@link File} source file that needs to copied
   * @param destFile {@link File} destination file 
   */
  public static void copyFile(File sourceFile, File destFile) {
    Project project = new Project();
    project.init();
    Copy copyTask = new Copy();
    copyTask.setProject(project);
    copyTask.setFile(sourceFile);
    copyTask.setTofile(destFile);
    copyTask.perform();
  }

  /**
   * Copy all the contents of a folder to destination folder
   * 
   * @param sourceDir {@link File} source folder which needs to be copied
   * @param destDir {@link File} destination folder
   * @param overwrite override existing files if any is set to true
   */
  public static void copyDirectory(File sourceDir, File destDir, boolean overwrite) {
    Project project = new Project();
    project.init();
    Copy copyTask = new Copy();
    copyTask.setProject(project);
    // When overwrite is false, Ant copies a file only if the source is newer than the existing
    // target.
    copyTask.setOverwrite(overwrite);
    copyTask.setTodir(destDir);
    FileSet fileSet = new FileSet();
    fileSet.setDir(sourceDir);
    copyTask.addFileset(fileSet);
    copyTask.perform();
  }

  /**
   * Copy all the contents of a folder to destination folder
   * 
   * @param sourceDir {@link File} source folder which needs to be copied
   * @param destDir {@link File} destination folder
   * @param excludePattern Pattern of the files that needs to excluded from copying
   * @param overwrite override existing files if any is set to true
   */
  public static void copyDirectory(File sourceDir, File destDir, String excludePattern, boolean overwrite) {
    Project project = new Project();
    project.init();
    Copy copyTask = new Copy();
    copyTask.setProject(project);
    copyTask.setOverwrite(overwrite);
    copyTask.setTodir(destDir);
    FileSet fileSet = new FileSet();
    fileSet.setDir(sourceDir);
    // The exclude pattern is an Ant pattern, matched relative to sourceDir.
    fileSet.setExcludes(excludePattern);
    copyTask.addFileset(fileSet);
    copyTask.perform();
  }

  /**
   * Method to execute a command in commandline
   * 
   * @param workingDir {@link Path} path to the working directory
   * @param command {@link List}&lt;{@link String}&gt; list of command plus arguments to be executed
   * @throws IOException if the command cannot be run
   * @throws InterruptedException if waiting for the command is interrupted
   */
  public static void executeCommand(Path workingDir, List<String> command) throws IOException, InterruptedException {
    StringBuilder outputTextBuilder = new StringBuilder();
    // The command runs with an empty extra environment map. Its output is gathered in the builder
    // and logged only after it ends.
    int exitCode = CommandLineExecutor.runCommandLine(command, new HashMap<>(), workingDir.toFile(), outputTextBuilder,
        true, null);
    LOGGER.info(outputTextBuilder.toString());
    LOGGER.debug("Executing command: " + command + ", Exit code: " + exitCode);
    // Only a positive exit code fails. Zero or a negative code returns normally, and the thrown
    // exception carries no message, so the log holds the only detail.
    if (exitCode > 0) {
      LOGGER.error("Terminating command execution since an error occurred");
      throw new RuntimeException();
    }
  }

  /**
   * Provides os specific (Windows or Unix) scripts
   * 
   * @param bat file to give in case of Windows
   * @param sh file to give in case of UnixServers(Linux or Solaris)
   * @return filename as per the OS
   */
  public static String getScriptExtensionBasedOnOS(String bat, String sh) {
    // On a platform that is neither Windows nor Unix the result is an empty string, not either
    // script name.
    return SystemUtils.IS_OS_WINDOWS ? bat : (SystemUtils.IS_OS_UNIX ? sh : "");
  }

  /**
   * Reads a file, processes it line by line based on the params and returns the data as a {@link Set}&lt;{@link String}
   * &gt;
   * 
   * @param filePath {@link String} path to the file to be processed
   * @param skipComments flag indicating if content beginning with comments char has to be ignored
   * @param commentChar {@link String} comment character
   * @param terminateOnError flag indicating if execution should be terminated when given file doesn't
   *        exist, other I/O errors occur or the file has no content
   * @return {@link Set}&lt;{@link String}&gt; file contents are returned and this list has a uniqueness assured
   * @throws IOException if reading fails and terminateOnError is set
   */
  public static Set<String> readFileByLines(String filePath, boolean skipComments, String commentChar, boolean terminateOnError) throws IOException {
    File fileToBeRead = new File(filePath);

    Set<String> fileContents = new HashSet<>();
    // If the file is missing, the result is an empty set, or a RuntimeException when
    // terminateOnError is set.
    if (!fileToBeRead.exists()) {
      LOGGER.error("The file does not exist at the given location " + filePath);
      if (terminateOnError) {
        throw new RuntimeException();
      } else {
        return fileContents;
      }
    }

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToBeRead), StandardCharsets.UTF_8));) {
      String line = reader.readLine();
      while (line != null) {
        // Trimming comes first, so indented comment lines are still recognised and whitespace-only
        // lines are dropped. Because the result is a HashSet, duplicates collapse and file order
        // is lost.
        line = line.trim();
        if (!line.isEmpty()) {
          if (skipComments) {
            // A null commentChar means nothing is treated as a comment.
            if (commentChar == null || !line.startsWith(commentChar)) {
              fileContents.add(line);
            }
          } else {
            fileContents.add(line);
          }
        }
        line = reader.readLine();
      }
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
      // Without terminateOnError the lines read before the failure are still returned.
      if (terminateOnError) {
        throw e;
      }
    }
    // A file holding only blank or comment lines counts as empty here and also stops execution.
    if (terminateOnError && fileContents.isEmpty()) {
      LOGGER.error("Given file contains empty list. Hence terminating the command execution.");
      throw new RuntimeException();
    }
    return fileContents;
  }

  /**
   * Reads the EDS configuration file and navigates through the yaml file to derive out the path to repo configured
   * while taking backup of EDS
   * 
   * @param esRootDir The root directory of the installation
   * @return the first configured repository path, or null if none can be determined
   * @throws IOException if the configuration file cannot be read
   * @throws RuntimeException if the configuration has no readable repository setting
   */
  public static String getEventDataStoreRepositoryPath(File esRootDir) throws IOException {
    // The file resolves to esRootDir/InternalDataStore/config/elasticsearch.yml, because File
    // treats the child as relative even with its leading slash.
    File esYmlConfigFile = new File(esRootDir,
        getESConfLocation());
    Yaml esYaml = new Yaml();
    try (FileInputStream fis = new FileInputStream(esYmlConfigFile);) {
      Object obj = esYaml.load(fis);
      // An empty YAML document loads as null, so it fails this check like any non-map root.
      if (!(obj instanceof Map)) {
        LOGGER.error("Cannot read the location where the repository is configured to copy the EventDataStore backup. Hence terminating command execution.");
        throw new RuntimeException();
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> esConfig = (Map<String, Object>) obj;

      // "path.repo" can have one (or) more repo paths.
      // Such as:
      // path.repo: /opt/zallador/elasticsearch-5.0.0/repo
      // (Or)
      // path.repo:
      // - "/opt/zallador/elasticsearch-5.0.0/repo"
      // - "/opt/zallador/elasticsearch-2.0.0/repo"
      // - ...

      obj = esConfig.get(CommandLineUtilityConstants.ES_CONFIG_PATH_REPO);
      if (obj == null) {
        LOGGER.error("Cannot read the location where the repository is configured to copy the EventDataStore backup. Hence terminating command execution.");
        throw new RuntimeException();
      }
      // The class check is exact. SnakeYAML builds sequences as ArrayList, and any other value
      // type returns null. Only the first listed repository path is used.
      if (obj.getClass().equals(String.class)) {
        return (String) obj;

      } else if (obj.getClass().equals(ArrayList.class)) {
        @SuppressWarnings("unchecked")
        ArrayList<String> paths = (ArrayList<String>) obj;
        if (paths.isEmpty()) {
          return null;
        } else {
          return paths.get(0);
        }
      } else {
        return null;
      }
    }
  }

  /**
   * Method to get the root path or path to components which is N levels above from the given {@link Path}.
   * 
   * @param rootPath path to the folder from which the navigation should be relative to
   * @param n 0, 1, 2,...,n levels above from the given path
   * @return {@link Path}
   */
  public static Path navigateNLevelsUp(Path rootPath, int n) {
    // Climbing past the filesystem root yields a null parent and ends here. A negative n never
    // reaches zero, so it fails the same way.
    if (rootPath == null) {
      LOGGER.error("Unable to navigate the folder structure. Hence terminating command execution.");
      throw new RuntimeException();
    }
    if (n == 0) {
      return rootPath;
    } else {
      // For /a/b/c/d and n = 2 the result is /a/b.
      return navigateNLevelsUp(rootPath.getParent(), --n);
    }
  }

  /**
   * Method to read the default tenant name from
   * {GatewayUtilityPackage}/config/resources/elasticsearch/config.properties
   * 
   * @param currentDir directory two levels below the gateway utility package
   * @return the configured tenant id, or "default" if it cannot be read
   */
  public static String getTenantNameForEDS(String currentDir) {
    // A relative currentDir is resolved against the JVM working directory before climbing two
    // levels, so x/pkg/sub/leaf gives x/pkg.
    Path gatewayUtilityPath = Paths.get(currentDir).toAbsolutePath();
    Path gtwUtilPkg = navigateNLevelsUp(gatewayUtilityPath, 2);
    File configPropertiesXmlFile = new File(gtwUtilPkg.toFile(), CommandLineUtilityConstants.GTW_ES_CONFIG_FILE_PATH);
    try {
      Properties properties = new Properties();
      // Properties.load(InputStream) decodes the file as ISO-8859-1.
      try (FileInputStream fis = new FileInputStream(configPropertiesXmlFile)) {
        properties.load(fis);
      }
      // A missing key and an unreadable file both yield "default". The read error is logged only
      // at debug level.
      String value = properties.getProperty(PG_GATEWAY_ELASTICSEARCH_TENANT_ID, "default");
      LOGGER.debug("Tenant ID as read from " + configPropertiesXmlFile.getAbsolutePath() + " : " + value);
      return value;
    } catch (IOException e) {
      LOGGER.debug("Error occurred while trying to read the XML file " + configPropertiesXmlFile.getAbsolutePath(), e);
    }
    return "default";
  }

  /**
   * Processes template file contents. Substitute (or) replace any placeholders encountered. For ex: If the instance
   * name is placed as placeholder inside the contents of the file, that would be substituted with actual name of the
   * instance
   * 
   * @param fileContents lines of the template file
   * @param currentInstanceName name substituted for the instance name placeholder
   * @return the lines with placeholders substituted
   */
  public static Set<String> processTemplateFileContents(Set<String> fileContents, String currentInstanceName) {
    Set<String> newSet = new HashSet<>();
    LOGGER.debug("Processing template file contents....");
    LOGGER.debug("File Contents before processing: " + fileContents);
    // Every occurrence of the placeholder is replaced literally. A null instance name fails only
    // on lines that contain the placeholder, and lines that become equal after substitution merge
    // into one.
    for (String string : fileContents) {
      if (string.contains(CommandLineUtilityConstants.PATTERN_INSTANCE_NAME)) {
        string = string.replace(CommandLineUtilityConstants.PATTERN_INSTANCE_NAME, currentInstanceName);
        LOGGER.debug("----> " + string);
      }
      newSet.add(string);
    }
    LOGGER.debug("File Contents after processing: " + newSet);
    return newSet;
  }

  /**
   * Provides the location of the elasticsearch.yml relative to the installation directory
   */
  public static String getESConfLocation() {
    // Both parts begin with "/", giving "/InternalDataStore/config/elasticsearch.yml", which
    // callers resolve under an installation directory.
    return INTERNAL_DATA_STORE + CommandLineUtilityConstants.ES_CONFIG_FILE_PATH;
  }
}
