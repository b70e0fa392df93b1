// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.auth.jaas;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * The host's SAML login module. The credentials come from the shared state ("SagCredentials") or
 * from name/password callbacks; authenticate decides (subclasses may decide on their own grounds).
 * This stand-in host trusts the identity provider of the gateway's samlsso configuration. On commit
 * the authenticated user is added to the subject as a principal.
 */
public class SamlOSGiLoginModule implements LoginModule {

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map<String, Object> sharedState = new HashMap<>();
    protected Map<String, ?> options = new HashMap<>();
    protected String userId;
    private boolean succeeded;
    private SagUserPrincipal principal;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        if (sharedState != null) {
            this.sharedState = (Map<String, Object>) sharedState;
        }
        if (options != null) {
            this.options = options;
        }
    }

    @Override
    public boolean login() throws LoginException {
        SagCredentials creds = (SagCredentials) sharedState.get("SagCredentials");
        if (creds == null && callbackHandler != null) {
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            try {
                callbackHandler.handle(new Callback[] {name, password});
            } catch (UnsupportedCallbackException | java.io.IOException e) {
                throw new LoginException(e.getMessage());
            }
            creds = ISCredentials.create(name.getName(), password.getPassword());
        }
        if (creds == null) {
            throw new LoginException("No credentials");
        }
        if (userId == null) {
            userId = creds.getQualifiedName();
        }
        succeeded = authenticate(creds);
        return succeeded;
    }

    /**
     * Accepts the SAML assertion of the credentials (XML text) when its issuer is the identity
     * provider that the gateway's samlsso configuration names (the entityID of its
     * idpMetadataContent) and now is within its Conditions' NotBefore and NotOnOrAfter; signatures
     * are not checked. The token left in the shared state holds the subject's NameID, the
     * assertion's attributes (first value each) and, as groups, the values of the attributes that
     * the configuration's groupMapping names in groupAttributes.
     */
    protected boolean authenticate(SagCredentials creds) throws LoginException {
        Object assertion = creds instanceof ISCredentials ? ((ISCredentials) creds).getSamlAssertion() : null;
        Object metadata = BaseUtils.getConfigurationPropertyValue("samlsso", "idpMetadataContent");
        if (!(assertion instanceof String) || !(metadata instanceof String) || ((String) metadata).isEmpty()) {
            return false;
        }
        try {
            Element idp = first(parse(Base64.getDecoder().decode((String) metadata)).getDocumentElement(), "*", "EntityDescriptor");
            Element saml = first(parse(((String) assertion).getBytes(StandardCharsets.UTF_8)).getDocumentElement(), SAML, "Assertion");
            Element issuer = saml == null ? null : first(saml, SAML, "Issuer");
            if (idp == null || issuer == null || !idp.getAttribute("entityID").equals(issuer.getTextContent().trim())) {
                return false;
            }
            Element conditions = first(saml, SAML, "Conditions");
            Instant now = Instant.now();
            String notBefore = conditions == null ? "" : conditions.getAttribute("NotBefore");
            String notOnOrAfter = conditions == null ? "" : conditions.getAttribute("NotOnOrAfter");
            if (!notBefore.isEmpty() && now.isBefore(OffsetDateTime.parse(notBefore).toInstant())
                    || !notOnOrAfter.isEmpty() && !now.isBefore(OffsetDateTime.parse(notOnOrAfter).toInstant())) {
                return false;
            }
            Object mapping = BaseUtils.getConfigurationPropertyValue("samlsso", "groupMapping");
            Object groupAttributes = mapping == null ? null : new ObjectMapper().convertValue(mapping, Map.class).get("groupAttributes");
            Map<String, String> attributes = new HashMap<>();
            List<SagGroupPrincipal> groups = new ArrayList<>();
            NodeList list = saml.getElementsByTagNameNS(SAML, "Attribute");
            for (int i = 0; i < list.getLength(); i++) {
                String name = ((Element) list.item(i)).getAttribute("Name");
                NodeList values = ((Element) list.item(i)).getElementsByTagNameNS(SAML, "AttributeValue");
                for (int j = 0; j < values.getLength(); j++) {
                    String value = values.item(j).getTextContent().trim();
                    attributes.putIfAbsent(name, value);
                    if (groupAttributes instanceof Collection && ((Collection<?>) groupAttributes).contains(name)) {
                        groups.add(new SagGroupPrincipal(value, value));
                    }
                }
            }
            Element nameId = first(saml, SAML, "NameID");
            userId = nameId == null ? userId : nameId.getTextContent().trim();
            sharedState.put("SagSecurityToken", new SagSecurityToken(new SagUserPrincipal(userId, userId), null,
                    groups.toArray(new SagGroupPrincipal[0]), attributes));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The element itself or its first descendant of that name ("*": any namespace). */
    private static Element first(Element element, String namespace, String localName) {
        if (localName.equals(element.getLocalName()) && ("*".equals(namespace) || namespace.equals(element.getNamespaceURI()))) {
            return element;
        }
        return (Element) element.getElementsByTagNameNS(namespace, localName).item(0);
    }

    @Override
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }
        if (subject != null && userId != null) {
            principal = new SagUserPrincipal(userId, userId);
            subject.getPrincipals().add(principal);
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        boolean result = succeeded;
        logout();
        return result;
    }

    @Override
    public boolean logout() throws LoginException {
        if (subject != null && principal != null) {
            subject.getPrincipals().remove(principal);
        }
        principal = null;
        succeeded = false;
        userId = null;
        return true;
    }
}
