/*
 * Template method that moves an application's API access key out of the payload and into the
 * password manager. The first sequence element holds the application document, and the second
 * holds the gateway utility model that supplies the password manager. The plain key is stored
 * under a handle built from the application ID. In the document it is replaced by a secret holding
 * the key mask and the key's SHA-256 hex digest, and the application is returned as indented JSON
 * without null fields.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class ApplicationTemplateHelper implements TemplateMethodModelEx  {

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		
		if(CollectionUtils.eitherNullOrEmpty(arguments)) {
			return "";
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		Application app = null;
		IPasswordManager passwordManager = null;

		SimpleSequence ss = ((SimpleSequence) arguments.get(0));
		TemplateModel jsonPayload = ss.get(0);

		if (jsonPayload instanceof DefaultMapAdapter) {
			try {
				// The wrapped map is written to JSON and read back as an Application so that the
				// typed accessors below can be used; the mapper settings ignore unknown fields.
				app = mapper.readValue(mapper.writeValueAsString(((DefaultMapAdapter) jsonPayload).getWrappedObject()),
						Application.class);
			} catch (IOException e) {
				throw new TemplateModelException(e);
			}
		}

		TemplateModel apiGwModel = ss.get(1);
		if (apiGwModel instanceof TemplateAPIGatewayModel) {
			passwordManager = ((TemplateAPIGatewayModel) apiGwModel).getPasswordManager();
		}

		// Without a parsed application or a password manager, the payload is serialized with no
		// key changes.
		if (app != null && passwordManager != null) {

			ApplicationToken accessTokens = app.getAccessTokens();

			if (accessTokens != null) {
				APIAccessKey apiAccessKey = accessTokens.getApiAccessKey();

				if (apiAccessKey != null && apiAccessKey.getApiAccessKey() != null) {

					String tempAccessKey = apiAccessKey.getApiAccessKey().getXRAYView();
					// For application ID 42 the handle is API_ACCESS_KEY42.
					String pwdHandle = "API_ACCESS_KEY" + app.getApplicationID();

					try {
						passwordManager.storePassword(pwdHandle, tempAccessKey);
					} catch (Exception e) {
						// A storage failure stops the transformation, so the key is never replaced
						// when it could not be saved.
						throw new AssetTransformerException(
								"Exception occurred while saving the apikey to passman datastore for application "
										+ app.getApplicationID(),
								e);
					}
					PassmanSecret secret = new PassmanSecret(app.getAPIKeyMask(),
							DigestUtils.sha256Hex(tempAccessKey));
					apiAccessKey.setApiAccessKey(secret);
				}
			}
		}

		try {
			// When the first element was not a map adapter, app stays null and Jackson writes the
			// text null.
			return mapper.writeValueAsString(app);
		} catch (JsonProcessingException e) {
			throw new TemplateModelException(e);
		}

	}

}
