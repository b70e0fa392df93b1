/*
 * Holds the whole gateway configuration as a Swagger-annotated bean whose getters and setters map
 * its sections. The alias and user setters make each entry agree with its map key before the map
 * is stored. getSecrets and getPendingRestarts build new instances from the matching per-section
 * methods. Both are marked @JsonIgnore, so Jackson does not treat them as properties. toString
 * includes only five sections, and the debug logs in ConfigurationParser and
 * ConfigurationLoaderImpl print configurations through it.
 */
package com.zallador.apigateway.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.swaggerDoc.LogConfiguration;
import com.zallador.apigateway.api.model.swaggerDoc.Port;
import com.zallador.apigateway.api.model.swaggerDoc.Settings;
import com.zallador.apigateway.api.model.swaggerDoc.is.LicenseDetail;
import com.zallador.apigateway.api.model.umc.UserConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "APIGatewayConfig", description = "API Gateway configuration")
public class APIGatewayConfig {
  
  @ApiModelProperty(value = "Used to hold the connection of data store for the API Gateway")
  private Elasticsearch elasticsearch;

  @ApiModelProperty(value = "Used to hold the connection of analytics data store for the API Gateway")
  private AnalyticsDataStore analyticsDataStore;

  @ApiModelProperty(value = "Used to hold dashboard connection details of API Gateway")
  private Kibana kibana;

  /**
   * hidden = true keeps this section out of the Swagger model documentation.
   */
  @ApiModelProperty(hidden = true)
  private Filebeat filebeat;
  
  @ApiModelProperty(value = "Used to hold the information about the cluster details of an API Gateway cluster")
  private Cluster cluster;
  
  @ApiModelProperty(value = "This model contains array of Keystore details")
  private KeyStore[] keystores;
  
  @ApiModelProperty(value = "This model contains array of Truststore details")
  private TrustStore[] truststores;
  
  @ApiModelProperty(value = "This model contains array of port details")
  private Port[] ports;
  
  @ApiModelProperty(value = "Used to configure UI port configuration")
  private UIPortConfiguration ui;
  
  @ApiModelProperty(value = "This model contains API gateway license details")
  private LicenseDetail license;
  
  @ApiModelProperty(value = "This model contains API gateway log configuration")
  private LogConfiguration logConfig;
  
  @ApiModelProperty(value = "This model contains API gateway configuration and IS watt property")
  private Settings settings;

  /**
   * Keyed by alias name; setAliases copies each key into its alias.
   */
  @ApiModelProperty(value = "This model contains array of alias details")
  private Map<String, Alias> aliases;
  
  /**
   * Keyed by login id; setUsers makes each user's login id match its key.
   */
  @ApiModelProperty(value = "This model contains array of user details")
  private Map<String, UserConfig> users;
  
  @ApiModelProperty(value = "This model contains master password details")
  private MasterPassword masterpassword;

  public Elasticsearch getElasticsearch() {
    return elasticsearch;
  }

  public void setElasticsearch(Elasticsearch elasticsearch) {
    this.elasticsearch = elasticsearch;
  }
  
  public AnalyticsDataStore getAnalyticsDataStore() {
    return analyticsDataStore;
  }

  public void setAnalyticsDataStore(AnalyticsDataStore analyticsDataStore) {
    this.analyticsDataStore = analyticsDataStore;
  }

  public UIPortConfiguration getUI() {
    return ui;
  }

  public void setUI(UIPortConfiguration ui) {
    this.ui = ui;
  }

  public Kibana getKibana() {
    return kibana;
  }

  public void setKibana(Kibana kibana) {
    this.kibana = kibana;
  }
  
  public Filebeat getFilebeat() {
    return filebeat;
  }

  public void setFilebeat(Filebeat filebeat) {
    this.filebeat = filebeat;
  }
  
  public Cluster getCluster() {
    return cluster;
  }

  public void setCluster(Cluster cluster) {
    this.cluster = cluster;
  }

  public KeyStore[] getKeystores() {
    return keystores;
  }

  public void setKeystores(KeyStore[] keystores) {
    this.keystores = keystores;
  }

  public TrustStore[] getTruststores() {
    return truststores;
  }

  public void setTruststores(TrustStore[] truststores) {
    this.truststores = truststores;
  }

  public Port[] getPorts() {
    return ports;
  }

  public void setPorts(Port[] ports) {
    this.ports = ports;
  }

  public LicenseDetail getLicense() {
    return license;
  }

  public void setLicense(LicenseDetail license) {
    this.license = license;
  }
  
  public LogConfiguration getLogConfig() {
    return logConfig;
  }

  public void setLogConfig(LogConfiguration logConfig) {
    this.logConfig = logConfig;
  }

  public Settings getSettings() {
    return settings;
  }

  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  public Map<String, Alias> getAliases() {
    return aliases;
  }

  public void setAliases(Map<String, Alias> aliases) {
    // The Alias objects passed in are changed in place, and the same map is then stored. A null
    // map is stored as null.
    if (aliases != null) fixupAliasNames(aliases);
    this.aliases = aliases;
  }

  private void fixupAliasNames(Map<String, Alias> aliases) {
    for (Map.Entry<String, Alias> entry : aliases.entrySet()) {
      Alias alias = entry.getValue();
      // The map key always overrides the name; an alias under key "prodES" with name "x" ends up
      // named "prodES".
      alias.setName(entry.getKey());
    }
  }

  public Map<String, UserConfig> getUsers() {
    return users;
  }

  public void setUsers(Map<String, UserConfig> users) {
    if (users != null) fixupUserNames(users);
    this.users = users;
  }

  private void fixupUserNames(Map<String, UserConfig> users) {
    for (Map.Entry<String, UserConfig> entry : users.entrySet()) {
      UserConfig user = entry.getValue();
      // Users whose login id already equals the key keep the same object. For key "admin" with
      // login id "root", a rebuilt UserConfig with login id "admin" replaces the value under
      // "admin".
      if (!entry.getKey().equals(user.getLoginId())) {
        UserConfig.Builder builder = new UserConfig.Builder(user);
        builder.withLoginId(entry.getKey());
        // Replacing the value of a key that already exists does not change the map's structure, so
        // the entry iteration can continue. An unmodifiable map would throw here whenever a key
        // differs.
        users.put(entry.getKey(), builder.build());
      }
    }
  }

  public MasterPassword getMasterpassword() {
    return masterpassword;
  }

  public void setMasterpassword(MasterPassword masterpassword) {
    this.masterpassword = masterpassword;
  }

  @Override
  public String toString() {
    // Keystores, ports, users, license and the other sections are left out, so log lines built
    // from this string do not show them.
    return "APIGatewayConfig{" +
            "elasticsearch=" + elasticsearch +
            ", analyticsDataStore=" + analyticsDataStore +
            ", kibana=" + kibana +
            ", filebeat=" + filebeat +
            ", cluster=" + cluster +
            '}';
  }

  /**
   * Returns a copy of this APIGatewayConfig containing only values that are secret
   * @return APIGatewayConfig with the secrets of this APIGatewayConfig
   */
  @JsonIgnore
  public APIGatewayConfig getSecrets() {
    // Only the elasticsearch and analyticsDataStore sections are copied into the result; every
    // other section stays null, and so does a copied section that is null in this instance.
    APIGatewayConfig secrets = new APIGatewayConfig();
    if (this.elasticsearch != null) secrets.setElasticsearch(this.elasticsearch.getSecrets());
    if (this.analyticsDataStore != null) secrets.setAnalyticsDataStore(this.analyticsDataStore.getSecrets());
    return secrets;
  }

  /**
   * Returns a copy of this APIGatewayConfig containing only values that are pendingRestarts
   * @return APIGatewayConfig with the pendingRestarts of this APIGatewayConfig
   */
  @JsonIgnore
  public APIGatewayConfig getPendingRestarts() {
    // Five sections are carried over: elasticsearch, analyticsDataStore, kibana, filebeat and
    // cluster. Every other section stays null.
    APIGatewayConfig pendingRestarts = new APIGatewayConfig();
    if (this.elasticsearch != null) pendingRestarts.setElasticsearch(this.elasticsearch.getPendingRestarts());
    if (this.analyticsDataStore != null) pendingRestarts.setAnalyticsDataStore(this.analyticsDataStore.getPendingRestarts());
    if (this.kibana != null) pendingRestarts.setKibana(this.kibana.getPendingRestarts());
    if (this.filebeat != null) pendingRestarts.setFilebeat(this.filebeat.getPendingRestarts());
    if (this.cluster != null) pendingRestarts.setCluster(this.cluster.getPendingRestarts());
    return pendingRestarts;
  }
}
