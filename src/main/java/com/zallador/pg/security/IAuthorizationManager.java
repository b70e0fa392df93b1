package com.zallador.pg.security;

import java.util.Collection;

import org.apache.synapse.MessageContext;

/**
 * Decides whether users belong to groups or access profiles of the hosting server.
 */
public interface IAuthorizationManager {

    boolean isUserInGroups(String username, Collection<String> groups);

    boolean isUserInAccessProfile(String username, Collection<String> accessProfiles);

    /**
     * @return the name of the user of the current session, or null.
     */
    String getSessionUser();

    /**
     * @return true when the message's user is one of the users, or a member of one of the groups or
     *         access profiles.
     */
    boolean authorizeUser(MessageContext synCtx, Collection<String> users, Collection<String> groups,
            Collection<String> accessProfiles);
}
