package com.zallador.pg.dispatch;

/**
 * How a request URL splits into the gateway directive, the path of the matched API and the
 * resource path and query inside that API. Without a match the service key is null.
 */
public class ServiceFinderMatch {

    private final String directive;
    private final String servicePath;
    private final String serviceKey;
    private final String resourcePath;
    private final String query;

    public ServiceFinderMatch(String directive, String servicePath, String serviceKey, String resourcePath, String query) {
        this.directive = directive;
        this.servicePath = servicePath == null ? "" : servicePath;
        this.serviceKey = serviceKey;
        this.resourcePath = (resourcePath == null || resourcePath.isEmpty()) ? "/" : resourcePath;
        this.query = query;
    }

    public String getDirective() {
        return directive;
    }

    /**
     * The path of the API inside the directive, such as "/prefix/PetStore/1.0".
     */
    public String getServicePath() {
        return servicePath;
    }

    /**
     * Id of the matched API, or null when the URL matched none.
     */
    public String getServiceKey() {
        return serviceKey;
    }

    /**
     * The decoded resource path inside the API, starting with "/".
     */
    public String getResourcePath() {
        return getResourcePath(true);
    }

    public String getResourcePath(boolean decode) {
        return decode ? PathUtil.decode(resourcePath) : resourcePath;
    }

    /**
     * The query with its leading "?", or an empty string when there is none.
     */
    public String getQueryOption() {
        return getQueryOption(true);
    }

    public String getQueryOption(boolean withQuestionMark) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        return withQuestionMark ? "?" + query : query;
    }

    /**
     * The request path rebuilt from its parts, with the query when asked for.
     */
    public String toURL(boolean withQuery) {
        StringBuilder sb = new StringBuilder();
        if (directive != null && !directive.isEmpty()) {
            sb.append('/').append(directive);
        }
        sb.append(servicePath);
        if (!"/".equals(resourcePath) || sb.length() == 0) {
            sb.append(resourcePath);
        }
        if (withQuery) {
            sb.append(getQueryOption(true));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "ServiceFinderMatch[directive=" + directive + ", servicePath=" + servicePath + ", serviceKey=" + serviceKey
                + ", resourcePath=" + resourcePath + ", query=" + query + "]";
    }
}
