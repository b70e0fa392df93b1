/*
 * Template method that resolves a SAML issuer setting to a name. The keywords keyStore and
 * trustStore map to the keystore and truststore names in the keystore configuration. Any other
 * payload is rendered through PolicyMigrationJSONConverter with the SAML alias template and read
 * into a SAMLIssuerAlias. That alias is either matched to an existing issuer alias or saved as a
 * new one, and its name is returned. Collaborators are looked up from BeanConfigUtil on every
 * call.
 */
package com.zallador.apigateway.core.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.SAMLIssuerAlias;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;

import freemarker.ext.dom.NodeModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class SamlIssuerConfiguration implements TemplateMethodModelEx {
	private final ObjectMapper mapper = new ObjectMapper();

	public SamlIssuerConfiguration() {

	}

	@Override
	public Object exec(List arguments) throws TemplateModelException {

		String vsdPayload = null;
		SAMLIssuerAlias samlConfig = null;
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		// Only the last argument counts, because each pass overwrites vsdPayload; nodes are
		// serialized to text first.
		for (Object arg : arguments) {
			if (arg instanceof SimpleScalar) {
				SimpleScalar scalar = (SimpleScalar) arg;
				vsdPayload = scalar.toString();
			} else {
				Node node = ((NodeModel) arg).getNode();
				vsdPayload = PolicyMigrationUtility.nodeToString(node);
			}

		}

		ConfigurationManager configManager = (ConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");
		Map<String, Object> configPropertiesMap = configManager.getConfiguration("keystore").getProperties();

		PolicyMigrationJSONConverter jsonConverter = (PolicyMigrationJSONConverter) BeanConfigUtil.getInstance()
				.getBean(PolicyMigrationJSONConverter.BEAN_NAME);
		// With no arguments nothing is resolved and null is returned.
		if (vsdPayload != null) {
			if ("keyStore".equals(vsdPayload)) {
				return configPropertiesMap.get("keystoreName");
			} else if ("trustStore".equals(vsdPayload)) {
				return configPropertiesMap.get("truststoreName");
			} else {
				try {
					// The payload is written to a file because getJsonPayload parses its input
					// from a File.
					String jsonPayload = jsonConverter.getJsonPayload("SAML_ALIAS_TEMPLATE.json",
							PolicyMigrationUtility.storeInFile(vsdPayload));
					if (jsonPayload == null) {
						return null;
					}
					samlConfig = getAlias(jsonPayload);
					// Store names are filled in only for the parts the template produced, the
					// keystore when a key alias is set and the truststore when a certificate alias
					// is set, before the duplicate check below.
					if (samlConfig.getSignAndEncryptConfig() != null) {
						if (samlConfig.getSignAndEncryptConfig().getKeyAlias() !=null) {
							samlConfig.getSignAndEncryptConfig()
							.setKeyStoreAlias((String) configPropertiesMap.get("keystoreName"));
						}
						if (samlConfig.getSignAndEncryptConfig().getCertificateAlias() !=null) {
						samlConfig.getSignAndEncryptConfig().setTruststoreAlias((String) configPropertiesMap.get("truststoreName"));
						}
					}
					List<Alias> existingSamlConfig = aliasManager.getAliasByQuery(null,"type","samlIssuerAlias");
					// Reuse an identical existing alias, otherwise create a new one with a unique name
					for (Alias alias : existingSamlConfig) {
						SAMLIssuerAlias samlAlias = (SAMLIssuerAlias) alias;
						if(samlAlias.equals(samlConfig)){
							return samlAlias.getName();
						}
					}
					// The count of existing aliases is the first suffix tried: name "issuer" with 3
					// existing aliases becomes "issuer3", or the next free suffix if that name is taken.
					String baseName = samlConfig.getName();
					int suffix = existingSamlConfig.size();
					// Each candidate name is checked in the alias's own stage.
					while (aliasManager.getAlias(baseName + String.valueOf(suffix), samlConfig.getStage()) != null) {
						suffix++;
					}
					samlConfig.setName(baseName + String.valueOf(suffix));
					aliasManager.createAlias(samlConfig);
					return samlConfig.getName();
				} catch (Exception e) {
					// Any failure, including a template exception, is wrapped unchecked, since
					// exec may only throw TemplateModelException as a checked exception.
					throw new RuntimeException(e);
				}

			}

		}
		return null;
	}
	private SAMLIssuerAlias getAlias(String payload) throws IOException {
		return mapper.readValue(payload, SAMLIssuerAlias.class);
	}

}
