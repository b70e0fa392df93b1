package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by the user of the request.
 */
public final class UsernameBasedAppFinder {

    private UsernameBasedAppFinder() {
    }

    /** Indexes the user names (HTTP basic authentication identifiers). */
    public static class UsernameMapper extends IdentifierValuesMapper {

        public UsernameMapper() {
            super(IdentifierType.httpBasicAuth, false, null);
        }
    }

    /** Indexes the access profiles (user groups) identifiers. */
    public static class AccessProfileMapper extends IdentifierValuesMapper {

        public AccessProfileMapper() {
            super(IdentifierType.accessProfile, false, null);
        }
    }
}
