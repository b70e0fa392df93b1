/*
 * Alias that carries a transformation file as a name and its content. It holds no secrets, so its
 * secret hooks do nothing and it adds no handles. Serialization passes the whole object to the
 * given serializer and deserializer.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransformationAlias extends Alias {

  private static final long serialVersionUID = -8803067454382058587L;

  @ApiModelProperty(name = "fileName", value = "the name of the file")
  String fileName;

  @ApiModelProperty(name = "content", value = "content of the file")
  String content;

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public AliasType getType() {
      return AliasType.transformation;
  }

  /**
   * No secrets are kept, so saving, retrieving and cleaning are all no-ops.
   */
  @Override
  public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {}

  @Override
  public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {}

  @Override
  public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {}

  @Override
  public void serializeProperties(AliasSerializer serializer) throws Exception {
    // Hands the whole alias to the serializer, which reads fileName and content from it.
    serializer.serialize(this);
  }

  @Override
  public void deserializeProperties(AliasDeserializer deserializer) throws Exception {
      deserializer.deserialize(this);
    }

  /**
   * Adds no handles, since nothing is stored in the secrets store.
   */
  @Override
  public void computeHandles(List<String> passmanHandles) {}
}
