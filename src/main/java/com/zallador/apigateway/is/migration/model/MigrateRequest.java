/*
 * Carries the repository name and snapshot name of a migrate request. Both fields are marked for
 * SAFE_TEXT validation.
 */
package com.zallador.apigateway.is.migration.model;

import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.annotation.Validator;

public class MigrateRequest {

    /**
     * The annotation only marks the field; the setters below do no checking of their own.
     */
    @Validator(type = ValidatorType.SAFE_TEXT)
    private String repoName;
    @Validator(type = ValidatorType.SAFE_TEXT)
    private String snapshotName;

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }
}
