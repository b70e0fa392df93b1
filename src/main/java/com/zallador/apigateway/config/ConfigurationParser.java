/*
 * Reads the list of configuration sources from resources/configuration/config-sources.yml under
 * the directory named by the apigateway.home.uri system property, and uses it both to load the
 * merged configuration and to write a configuration back. readConfig and writeConfig each call
 * readConfigSources first. That call parses the file only once per instance and keeps the list in
 * configSources, so later calls also see any source that writeConfig added. Writes from REST go
 * only to CC_YAML sources, and a cc-config.yml source is created when none exists; other writes go
 * to every source marked allowEdit.
 */
package com.zallador.apigateway.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.models.ConfigurationSourceList;
import com.zallador.apigateway.config.models.ConfigurationSourceType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads configuration sources from resources/configuration/config-sources.yml file,
 * parses it and gets final configuration from them.
 * And updates the sources with a passed configuration.
 */ 
public class ConfigurationParser implements IConfigurationParser {

  /**
   * Null until readConfigSources has run, and non-null afterwards. When read from the file, the
   * first CC_YAML source is moved to the end of the list.
   */
  private List<ConfigurationSource> configSources;
  /**
   * Set after the first parse attempt, whether it succeeded or not, so the file is never re-read
   * by this instance.
   */
  private boolean sourcesParsingDone;
  /**
   * True when the file exists but could not be parsed; writeConfig then does not save the source
   * list, so the broken file is not replaced.
   */
  private boolean sourcesReadFailed;
  private IConfigurationLogger logger;
  
  public ConfigurationParser(IConfigurationLogger logger) {
    this.logger = logger;
  }

  @Override
  public APIGatewayConfig readConfig() throws Exception {
    readConfigSources();
    IConfigurationLoader configLoader = new ConfigurationLoaderImpl(logger);
    APIGatewayConfig config = configLoader.loadConfiguration(configSources);
    logger.debugString("Configuration loaded from configuration sources. APIGatewayConfig: " + config, getClass());
    return config;
  }
  
  @Override
  public void writeConfig(APIGatewayConfig config, boolean originREST) throws Exception {
    // A null configuration is ignored, so nothing is read or written.
    if (config == null) return;
    readConfigSources();
    // With no sources, a non-REST write does nothing, but a REST write goes on and creates a
    // cc-config.yml source.
    if (configSources.isEmpty() && !originREST) return;
    logger.debugString("Updating configuration in sources. APIGatewayConfig: " + config, getClass());

    List<ConfigurationSource> configSourcesToUpdate;
    if (originREST) {
      // Only the type is checked here; the allowEdit flag of these CC_YAML sources is not
      // consulted.
      configSourcesToUpdate = configSources.stream()
          .filter(c -> ConfigurationSourceType.CC_YAML == c.getType()).collect(Collectors.toList());
      // Adds a cc-config.yml source and saves the source list if no CC YAML source is configured
      if (configSourcesToUpdate.isEmpty()) {
        ConfigurationSource source = createCCConfigSource();
        configSources.add(source);
        // The list is saved here, unless the existing config-sources.yml could not be read, so that
        // the new cc-config.yml source is part of config-sources.yml on later reads.
        if (!sourcesReadFailed) writeConfigSources();
        configSourcesToUpdate = Collections.singletonList(source);
      }
    } else {
      configSourcesToUpdate = configSources.stream().filter(ConfigurationSource::isAllowEdit)
          .collect(Collectors.toList());
    }
    // A source for which the factory returns no updater is skipped without logging.
    for (ConfigurationSource source : configSourcesToUpdate) {
      IConfigurationSourceUpdater sourceUpdater = ConfigurationSourceUpdaterFactory
          .getConfigurationSourceUpdater(source, logger);
      if (sourceUpdater != null) sourceUpdater.update(config);
    }
  }
  
  //Reads configuration sources from config-sources.yml and stores the result list internally.
  private void readConfigSources() {
    if (sourcesParsingDone) return;
    logger.debugString("ConfigurationLoadingManager parseConfigSources", this.getClass());
    try {
      File file = getConfigSourcesFile();
      // A missing file is not an error: configSources stays null and becomes an empty list below.
      if (file.exists()) {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        ConfigurationSourceList sourceList = mapper.readValue(file, ConfigurationSourceList.class);
        configSources = sourceList.getSources();
        shiftCCYamlToLast();
      }
    } catch (URISyntaxException | IOException e) {
      // A malformed or unreadable file is logged at debug level and then handled like a missing
      // one, except that it is not overwritten.
      sourcesReadFailed = true;
      logger.debugString("Invalid config-sources.yml file. "
          + "Unable to read configuration sources: " + e.getMessage(), this.getClass());
    }
    // Set even after a failed read, so a bad file is not parsed again on later calls.
    sourcesParsingDone = true;
    if (configSources == null) {
      configSources = new ArrayList<>();
      logger.debugString("No configuration source is defined", this.getClass());
    } else
      logger.debugString("Configuration sources loaded: " + configSources, this.getClass());
  }
  
  private void writeConfigSources() throws IOException, URISyntaxException {
    File file = getConfigSourcesFile();
    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    ConfigurationSourceList sourceList = new ConfigurationSourceList();
    sourceList.setSources(configSources);
    // The whole file is overwritten with the current list, in memory order, so any CC_YAML source
    // that was moved last is saved in that position.
    mapper.writeValue(file, sourceList);
  }
  
  private File getConfigSourcesFile() throws URISyntaxException, MalformedURLException {
    // The property is parsed as a URI and only its path is used; for example, "file:/opt/gw"
    // resolves to /opt/gw/resources/configuration/config-sources.yml, and the default "." resolves
    // relative to the working directory.
    String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
    URI uri = new URI(apiGatewayHome);
    return new File(uri.getPath(), "resources/configuration/config-sources.yml");
  }
  
  /**
   * Only the first CC_YAML source is moved. For [CC_YAML a, X, CC_YAML b] the result is [X,
   * CC_YAML b, CC_YAML a], so the loader receives that source last.
   */
  private void shiftCCYamlToLast() {
    Iterator<ConfigurationSource> itr = configSources.iterator();
    ConfigurationSource ccyaml = null;
    while (itr.hasNext()) {
      ConfigurationSource cs = itr.next();
      if (ConfigurationSourceType.CC_YAML == cs.getType()) {
        ccyaml = cs;
        itr.remove();
        break;
      }
    }
    if (ccyaml != null) configSources.add(ccyaml);
  }

  private ConfigurationSource createCCConfigSource() {
    ConfigurationSource source = new ConfigurationSource();
    source.setAllowEdit(true);
    source.setType(ConfigurationSourceType.CC_YAML);
    // Collections.singletonMap is immutable, so this source's properties cannot be changed in
    // place later.
    source.setProperties(Collections.singletonMap("location", "cc-config.yml"));
    return source;
  }

}
