// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.io.Serializable;

import com.zallador.util.IDataMap;

/**
 * A registered OAuth client. Built from (and written to) a registration document whose keys are
 * the snake_case names of the fields, plus "enabled" and the four "*_allowed" grant flags.
 */
public class ClientRegistration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clientId;
    private String clientSecret;
    private String name;
    private String version;
    private String type;
    private int tokenLifetime = -1;
    private int tokenRefreshLimit;
    private String[] redirectURIs;
    private String[] scopes;
    private String notes;
    private String approvalPageTitle;
    private String approvalPageHeading;
    private String approvalPageLogoFilename;
    private String approvalPageFooter;
    private String approvalPageFilename;
    private String requirePKCE;
    private boolean enabled = true;
    private AllowedGrants allowedGrants = new AllowedGrants(false, false, true, false);
    private boolean update;

    public ClientRegistration() {
    }

    public ClientRegistration(IDataMap map) {
        this.clientId = map.getAsString("client_id");
        this.clientSecret = map.getAsString("client_secret");
        this.name = map.getAsString("name");
        this.version = map.getAsString("version");
        this.type = map.getAsString("type");
        this.tokenLifetime = toInt(map.get("token_lifetime"), -1);
        this.tokenRefreshLimit = toInt(map.get("token_refresh_limit"), 0);
        this.redirectURIs = map.getAsStringArray("redirect_uris");
        this.scopes = map.getAsStringArray("scopes");
        this.notes = map.getAsString("notes");
        this.approvalPageTitle = map.getAsString("approval_page_title");
        this.approvalPageHeading = map.getAsString("approval_page_heading");
        this.approvalPageLogoFilename = map.getAsString("approval_page_logo_filename");
        this.approvalPageFooter = map.getAsString("approval_page_footer");
        this.approvalPageFilename = map.getAsString("approval_page_filename");
        this.requirePKCE = map.getAsString("require_pkce");
        Boolean en = map.getAsBoolean("enabled");
        this.enabled = en == null || en;
        this.allowedGrants = new AllowedGrants(flag(map, "authorization_code_allowed"), flag(map, "implicit_allowed"),
                map.get("client_credentials_allowed") == null || flag(map, "client_credentials_allowed"), flag(map, "owner_credentials_allowed"));
    }

    /** Writes this registration into the document, under the keys the map constructor reads. */
    public void getAsMap(IDataMap map) {
        map.put("client_id", clientId);
        map.put("client_secret", clientSecret);
        map.put("name", name);
        map.put("version", version);
        map.put("type", type);
        map.put("token_lifetime", Integer.toString(tokenLifetime));
        map.put("token_refresh_limit", Integer.toString(tokenRefreshLimit));
        map.put("redirect_uris", redirectURIs);
        map.put("scopes", scopes);
        map.put("notes", notes);
        map.put("approval_page_title", approvalPageTitle);
        map.put("approval_page_heading", approvalPageHeading);
        map.put("approval_page_logo_filename", approvalPageLogoFilename);
        map.put("approval_page_footer", approvalPageFooter);
        map.put("approval_page_filename", approvalPageFilename);
        map.put("require_pkce", requirePKCE);
        map.put("enabled", Boolean.toString(enabled));
        map.put("authorization_code_allowed", allowedGrants.isAuthCodeAllowed());
        map.put("implicit_allowed", allowedGrants.isImplicitAllowed());
        map.put("client_credentials_allowed", allowedGrants.isClientCredentialsAllowed());
        map.put("owner_credentials_allowed", allowedGrants.isOwnerCredentialsAllowed());
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTokenLifetime() {
        return tokenLifetime;
    }

    public void setTokenLifetime(int tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    public int getTokenRefreshLimit() {
        return tokenRefreshLimit;
    }

    public void setTokenRefreshLimit(int tokenRefreshLimit) {
        this.tokenRefreshLimit = tokenRefreshLimit;
    }

    public String[] getRedirectURIs() {
        return redirectURIs;
    }

    public void setRedirectURIs(String[] redirectURIs) {
        this.redirectURIs = redirectURIs;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getApprovalPageTitle() {
        return approvalPageTitle;
    }

    public void setApprovalPageTitle(String approvalPageTitle) {
        this.approvalPageTitle = approvalPageTitle;
    }

    public String getApprovalPageHeading() {
        return approvalPageHeading;
    }

    public void setApprovalPageHeading(String approvalPageHeading) {
        this.approvalPageHeading = approvalPageHeading;
    }

    public String getApprovalPageLogoFilename() {
        return approvalPageLogoFilename;
    }

    public void setApprovalPageLogoFilename(String approvalPageLogoFilename) {
        this.approvalPageLogoFilename = approvalPageLogoFilename;
    }

    public String getApprovalPageFooter() {
        return approvalPageFooter;
    }

    public void setApprovalPageFooter(String approvalPageFooter) {
        this.approvalPageFooter = approvalPageFooter;
    }

    public String getApprovalPageFilename() {
        return approvalPageFilename;
    }

    public void setApprovalPageFilename(String approvalPageFilename) {
        this.approvalPageFilename = approvalPageFilename;
    }

    public String getRequirePKCE() {
        return requirePKCE;
    }

    public void setRequirePKCE(String requirePKCE) {
        this.requirePKCE = requirePKCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** 1 when enabled, 0 otherwise. */
    public int getEnabledAsInt() {
        return enabled ? 1 : 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AllowedGrants getAllowedGrants() {
        return allowedGrants;
    }

    public void setAllowedGrants(AllowedGrants allowedGrants) {
        this.allowedGrants = allowedGrants;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    private static boolean flag(IDataMap map, String key) {
        Boolean b = map.getAsBoolean(key);
        return b != null && b;
    }

    private static int toInt(Object v, int dflt) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return dflt;
        }
        return Integer.parseInt(v.toString().trim());
    }
}
