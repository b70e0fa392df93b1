package com.zallador.apigateway.config.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.models.APIGatewayConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.YamlMapFactoryBean;
import org.springframework.beans.factory.config.YamlProcessor;
import org.springframework.core.io.ByteArrayResource;

/**
 * Static helpers only; the constructor throws so no instance is ever made.
 */
public final class Utils {

  private static final ObjectMapper mapper = new ObjectMapper();

  private Utils() {
    throw new IllegalStateException();
  }

  public static ObjectMapper getObjectMapper() {
    // This mutates the shared static mapper on every call. Callers get that same instance, so any
    // setting they change affects every later user.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    return mapper;
  }

  /**
   * Deeply merges the given APIGatewayConfig objects into one. Later objects override
   * earlier ones; null objects are skipped.
   *
   * @param configArray configurations to merge
   * @return merged APIGatewayConfig object
   * @throws IOException
   */
  public static APIGatewayConfig merge(APIGatewayConfig... configArray) throws IOException {
    // Argument order matters: the last non-null config wins on conflicting keys.
    return merge(Arrays.asList(configArray));
  }

  /**
   * Deeply merges the given APIGatewayConfig objects into one. Later objects override
   * earlier ones; null objects are skipped.
   *
   * @param configList configurations to merge
   * @return merged APIGatewayConfig object
   * @throws IOException
   */
  public static APIGatewayConfig merge(List<APIGatewayConfig> configList) throws IOException {
    // Each non-null config is serialized to JSON. JSON is valid YAML, so the Spring YAML loader
    // can read it.
    List<ByteArrayResource> resourceList = createResources(configList);
    YamlMapFactoryBean factory = new YamlMapFactoryBean();
    // Later resources override earlier ones and nested maps are merged deeply; lists are replaced,
    // not merged.
    factory.setResolutionMethod(YamlProcessor.ResolutionMethod.OVERRIDE_AND_IGNORE);
    factory.setResources(resourceList.toArray(new ByteArrayResource[]{}));
    Map<String, Object> yamlValueMap = factory.getObject();
    // With no non-null input the map is empty, so this returns an empty config, not null.
    return new ObjectMapper().convertValue(yamlValueMap, APIGatewayConfig.class);
  }

  /**
   * Replaces occurrence of oldCharacter with newCharacter for all the keys in properties
   * <p>
   * If key is having oldCharacter, the key will be replaced with newCharacter.
   *
   * @param properties      Source of properties where replacment should be done
   * @param oldCharacter    Character that should be replaced
   * @param newCharacter     Character that should be placed
   */
  public static void replace(Properties properties, char oldCharacter, char newCharacter) {
    // stringPropertyNames returns a copy, so removing keys inside the loop is allowed. Only
    // entries whose key and value are both Strings are renamed. If two keys map to the same new
    // key, the order of this set decides which value survives.
    Set<String> keys = properties.stringPropertyNames();
    for (String key : keys) {
      String newKey = key.replace(oldCharacter, newCharacter);
      Object value = properties.remove(key);
      properties.put(newKey, value);
    }
  }

  /**
   * Replaces occurrence of oldCharacter with newCharacter for all the keys in properties
   * <p>
   * If key is having oldCharacter, the key will be replaced with newCharacter.
   *
   * @param properties      Source of properties where replacement should be done
   * @param oldCharacter    character that should be replaced
   * @param newCharacter    character that should be placed
   */
  public static void replace(Map<String, String> properties, char oldCharacter,
      char newCharacter) {
    // Renamed entries are collected apart and put back afterwards so the iterator never sees them.
    // The map must support iterator removal. When two keys collide after renaming, the one
    // iterated last wins.
    Map<String, String> newMap = new HashMap<>();
    Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      //Remove through the iterator so the map can be changed while iterating
      iterator.remove();
      String newKey = entry.getKey().replace(oldCharacter, newCharacter);
      newMap.put(newKey, entry.getValue());
    }
    properties.putAll(newMap);
  }

  /**
   * Returns the configuration {@link File} for given filepath.
   * <ul>
   * <li>If the filepath is absolute, return the configuration file for
   * this filepath.</li>
   * <li>For relative path, the file with the same name from
   * {@code resources/configuration} under the API Gateway home will be returned.
   * </li>
   * <li>If file does NOT exists and flag {@code
   * createIfNotExists} is true then return newly created file, or null value if it
   * could not be created.</li>
   * <li>If file does NOT exists and flag {@code
   * createIfNotExists} is false then return null value.</li>
   * </ul>
   *
   * @param filepath          configuration file path
   * @param createIfNotExists flag to create file if not exists
   * @param logger            logger object to log information if any.
   * @return {@link File} representing configuration file on the file system.
   */
  public static File getConfigurationFile(String filepath, boolean createIfNotExists,
      IConfigurationLogger logger) throws URISyntaxException, IOException {
    if (isEmpty(filepath)) {
      return null;
    }

    File file = new File(filepath);
    // For a relative path only the file name is kept, so directories in it are dropped. For
    // example, conf/x.yml with home file:/opt/gw resolves to
    // /opt/gw/resources/configuration/x.yml.
    if (file.isAbsolute() == false) {
      String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
      // The home property is parsed as a URI, and its decoded path is the local path.
      URI uri = new URI(apiGatewayHome);
      file = new File(uri.getPath(),
          "resources/configuration/" + file.getName());
    }
    if (file.exists()) {
      return file;
    }
    if (createIfNotExists) {
      String absolutePath = file.getAbsolutePath();
      logger.debugString(absolutePath + " is not exists. Hence Creating new file", Utils.class);
      // Parent directories are not created, and createNewFile throws IOException if they are
      // missing. It returns false if the file appeared in the meantime.
      boolean newFile = file.createNewFile();
      if (newFile) {
        logger.debugString(absolutePath + " created successfully", Utils.class);
        return file;
      }
      logger.debugString(absolutePath + " not created successfully", Utils.class);
    }
    // Null also covers a failed creation.
    return null;
  }

  private static List<ByteArrayResource> createResources(List<APIGatewayConfig> configList)
      throws IOException {
    // Nulls are dropped so they neither override values nor break serialization.
    configList = configList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    List<ByteArrayResource> resourceList = new ArrayList<>();
    ObjectMapper mapper = Utils.getObjectMapper();
    for (APIGatewayConfig config : configList) {
      resourceList.add(new ByteArrayResource(mapper.writeValueAsBytes(config)));
    }
    return resourceList;
  }

  public static boolean isEmpty(final CharSequence cs) {
    return cs == null || cs.length() == 0;
  }
}
