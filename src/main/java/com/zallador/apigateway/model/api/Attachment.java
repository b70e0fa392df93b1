/*
 * Wraps a file attached to an API document as an APIPORTAL_FILE ACDL asset. The content can be a
 * YAML string, a Swagger or OpenAPI model rendered as JSON, raw bytes, or a base64 data URI. Each
 * constructor fills content and fileName and sets uri to "./" plus the file name. visit registers
 * the asset, writes content into the visitor's temp folder and adds that file as an entry.
 */
package com.zallador.apigateway.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.acdl.ACDLVisitor;
import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.acdl.utils.ACDLUtils;
import com.zallador.pg.utils.Utils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import io.swagger.jaxrs.listing.SwaggerSerializers;
import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Attachment extends RepositoryObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These three are transient, so Java serialization and JAXB field access both skip them; only
	 * uri and centraSiteKey are kept.
	 */
	private transient String fileName = null;
	private transient String mimeType = null;
	private transient byte[] content = null;

	private String uri;
	private UUID centraSiteKey;

	public Attachment() {
		super();
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_FILE;
	}

	public Attachment(String content, String fileName) {
		super(null, AbstractBuilder.createI18NString(fileName), null, null, null, null, null);
		try {
			// If the configured gateway charset name is not supported, the text is encoded as
			// UTF-8 instead.
			this.content = content.getBytes(Utils.getAPIGatewayCharsetEncoding());
		} catch (UnsupportedEncodingException e) {
			this.content = content.getBytes(StandardCharsets.UTF_8);
		}
		this.fileName = fileName;
		this.uri = "./" + fileName;
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_FILE;
		this.mimeType = "application/yaml";
	}

	public Attachment(Swagger swagger, String fileName) throws IOException {
		super(null, AbstractBuilder.createI18NString(fileName), null, null, null, null, null);
		this.uri = "./" + fileName;

		SwaggerSerializers serializers = new SwaggerSerializers();
		// setPrettyPrint is static, so this turns on pretty printing for every SwaggerSerializers
		// use in the process, not just this one.
		SwaggerSerializers.setPrettyPrint(true);
		final ByteArrayOutputStream os = new ByteArrayOutputStream();

		// Writes the model as JSON; mimeType stays null in this constructor and in the OpenAPI
		// one.
		serializers.writeTo(swagger, Swagger.class, null, null, MediaType.APPLICATION_JSON_TYPE, null, os);

		this.content = os.toByteArray();

		this.fileName = fileName;
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_FILE;

	}

	public Attachment(OpenAPI swagger, String fileName) throws IOException {
		super(null, AbstractBuilder.createI18NString(fileName), null, null, null, null, null);
		this.uri = "./" + fileName;

		ObjectMapper m = new ObjectMapper();
		// Null properties are left out, and enums are written with their toString text rather than
		// their constant names.
		m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		String swaggerString = m.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING).writerWithDefaultPrettyPrinter()
				.writeValueAsString(swagger);

		this.content = swaggerString.getBytes(StandardCharsets.UTF_8);

		this.fileName = fileName;
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_FILE;
	}

	public Attachment(byte[] wsdl, String fileName) throws UnsupportedEncodingException {
		super(null, AbstractBuilder.createI18NString(fileName), null, null, null, null, null);
		this.uri = "./" + fileName;
		// Cloned so later changes to the caller's array do not reach the stored content.
		this.content = wsdl.clone();
		this.fileName = fileName;
		this.mimeType = "application/zip";
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_FILE;
	}

	//constructor to get content from string with base64 content
	public Attachment(String content, String fileName, String displayName) {
		super(null, AbstractBuilder.createI18NString(displayName), null, null, null, null, null);
		// Expects a data URI such as "data:image/png;base64,AAAA", and decodes the second
		// comma-separated part. Input without a comma throws ArrayIndexOutOfBoundsException.
		String encodedContent = content.split(",")[1];
		this.content = Base64.getDecoder().decode(encodedContent);
		this.fileName = fileName;
		this.uri = "./" + fileName;
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_FILE;
		// For that example the type is "image/png". For "data:;base64,AAAA" the segment before ";"
		// is empty, so text/plain is used.
		String contentType = content.split(",")[0].split(":")[1].split(";")[0];
		if (contentType == null || contentType.isEmpty()) {
			contentType = MediaType.TEXT_PLAIN;
		}
		this.mimeType = contentType;
	}

	@Override
	public AcdlAsset visit(ACDLVisitor visitior) throws IOException {
		AcdlAsset file = visitInternal(visitior);
		String tempFolder = visitior.getTempFolder();
		try {
			// Both paths are normalized, so a name such as "../x" resolves outside baseDir and is
			// rejected, as is a name that resolves to baseDir itself.
			Path baseDir = Paths.get(tempFolder).toAbsolutePath().normalize();
			Path path = baseDir.resolve(this.fileName).normalize();
			if (!path.startsWith(baseDir) || path.equals(baseDir)) {
				throw new IOException("File name resolves outside of the temporary folder: " + this.fileName);
			}
			// Overwrites any existing file of the same name; the opened input stream is handed to
			// the visitor and not closed here.
			Files.write(path, content);
			visitior.add(getEntryName(visitior, this.fileName), mimeType,
					Files.newInputStream(path));
			return file;
		} catch (IOException e) {
			// Any IOException, including the rejection above, is rethrown with this one message
			// and the original as cause.
			throw new IOException("Invalid file name for API document attachment", e);
		}
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	public UUID getCentraSiteKey() {
		return centraSiteKey;
	}

	public void setCentraSiteKey(UUID centraSiteKey) {
		this.centraSiteKey = centraSiteKey;
	}

	@Override
	protected String getEntryName(ACDLVisitor visitor) {
		String withoutUDDIColon = ACDLUtils.removeUUIDColon(this.getId());
		return getEntryName(visitor, withoutUDDIColon + ".json");
	}

	protected String getEntryName(ACDLVisitor visitor, String fileName) {
		// For API id "a1" and file "spec.json", this gives the asset type with removeDot applied,
		// then "/a1/spec.json".
		return removeDot(this.acdlAssetType.getType()) + '/' + visitor.getApiId() + '/' + fileName;
	}

	@Override
	protected String getAssetName(ACDLVisitor visitor) {
		return visitor.getApiId() + "." + this.getId();
	}
}
