package com.zallador.apigateway.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * Request body for a migration run. Only action is marked required, so every other field may
 * arrive null.
 */
@ApiModel(value = "MigrationConfig", description = "This model contains details about migration inputs in API Gateway")
public class MigrationConfig {
    @ApiModelProperty(name = "action", value = "The type of migration action to be performed", required = true)
    private MigrationAction action;

    @ApiModelProperty(name = "indicesType", value = "The type of indices to be reindexed for reindex action", allowableValues = "core, analyticsandlogs")
    private IndicesType indicesType;

    @ApiModelProperty(name = "sourceElasticsearch", value = "The source Elasticsearch instance from which the indices are reindexed into target API Gateway data store")
    private ElasticsearchConfig sourceElasticsearch;

    /**
     * The map is kept as given, not copied. Per its description, entries override the defaults
     * from migration.properties.
     */
    @ApiModelProperty(name = "properties", value = "Migration properties for reindex action. Default values are taken from " +
            "migration.properties file. Any value passed in here would overwrite the default value.")
    private Map<String, String> properties;

    /**
     * Starts as TRUE, so a payload that omits backup leaves it TRUE.
     */
    @ApiModelProperty(name = "backup", value = "Specifies whether the data store backup should be taken prior to running clean action. " +
            "Default value is false", hidden = true)
    private Boolean backup = Boolean.TRUE;

    /**
     * Unlike backup, deleteIndices has no default and stays null when omitted; cloud does the
     * same.
     */
    @ApiModelProperty(name = "deleteIndices", value = "Specifies whether the Elasticsearch indices should be deleted when " +
            "running clean action. If false, only the data is cleared from the Elasticsearch indices. Default value is false", hidden = true)
    private Boolean deleteIndices;

    @ApiModelProperty(hidden = true)
    private Boolean cloud;

    @ApiModelProperty(hidden = true)
    private String cloudMigrationHandler;

    /**
     * Excluded from JSON, so no request body can set it. It stays false until code calls
     * setOriginREST.
     */
    @JsonIgnore
    private boolean originREST;

    /**
     * @return the migration action to be performed
     */
    public MigrationAction getAction() {
        return action;
    }

    /**
     * Sets the type of migration action to be performed
     * @param action
     */
    public void setAction(MigrationAction action) {
        this.action = action;
    }

    /**
     * @return the type of indices to be reindexed for reindex action
     */
    public IndicesType getIndicesType() {
        return indicesType;
    }

    /**
     * Sets the type of indices to be reindexed.
     * @param indicesType
     */
    public void setIndicesType(IndicesType indicesType) {
        this.indicesType = indicesType;
    }

    /**
     * @return details of the Elasticsearch instance set in the source from which indices are migrated
     */
    public ElasticsearchConfig getSourceElasticsearch() {
        return sourceElasticsearch;
    }

    /**
     * Sets the source elasticsearch details
     * @param sourceElasticsearch details of the elasticsearch source instance
     */
    public void setSourceElasticsearch(ElasticsearchConfig sourceElasticsearch) {
        this.sourceElasticsearch = sourceElasticsearch;
    }

    /**
     * @return the migration properties for reindex action
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Sets the migration properties.
     * @param props
     */
    public void setProperties(Map<String, String> props) {
        this.properties = props;
    }

    /**
     * @return the backup action for clean
     */
    public Boolean getBackup() {
        return backup;
    }

    /**
     * Sets backup action for clean.
     * @param backup true to backup the data store before running clean
     */
    public void setBackup(Boolean backup) {
        this.backup = backup;
    }

    public Boolean getDeleteIndices() {
        return deleteIndices;
    }

    public void setDeleteIndices(Boolean deleteIndices) {
        this.deleteIndices = deleteIndices;
    }

    public Boolean getCloud() {
        return cloud;
    }

    public void setCloud(Boolean cloud) {
        this.cloud = cloud;
    }

    public String getCloudMigrationHandler() {
        return cloudMigrationHandler;
    }

    public void setCloudMigrationHandler(String cloudMigrationHandler) {
        this.cloudMigrationHandler = cloudMigrationHandler;
    }

    public boolean isOriginREST() {
        return originREST;
    }

    public void setOriginREST(boolean originREST) {
        this.originREST = originREST;
    }
}
