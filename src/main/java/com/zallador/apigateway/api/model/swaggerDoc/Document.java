/*
 * Describes a document attached to an API: an id, a file name, a display name and the file
 * content. These are held as Jackson and Swagger bean properties, and any that are null are left
 * out of the JSON.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "Document", description = "A document (file) attached to an API")
public class Document {
    @ApiModelProperty(value = "Id of the document")
    private String id;

    @ApiModelProperty(value = "File name of the document")
    private String fileName;

    @ApiModelProperty(value = "Name shown for the document")
    private String displayName;

    /**
     * The content travels as one base64 string. This class neither encodes nor decodes it, so
     * callers must do both, and a file grows by about a third once encoded.
     */
    @ApiModelProperty(value = "Content of the document, base64 encoded")
    private String fileContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
