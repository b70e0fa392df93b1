// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.jaas.login;

/** Credentials handed to a login module: the qualified user name and the password. */
public interface SagCredentials {

    String getQualifiedName();

    char[] getPassword();
}
