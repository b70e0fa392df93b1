package com.zallador.pg.security;

import java.util.Set;

/**
 * The gateway's password store: secrets kept under handles (names), encrypted at rest.
 */
public interface IPasswordManager {

    boolean storePassword(String inHandle, String inPw) throws Exception;

    boolean storePassword(String inHandle, String inPw, String inCode) throws Exception;

    /**
     * Stores without the checks and bookkeeping of {@link #storePassword(String, String)}.
     */
    boolean storePasswordInternal(String inHandle, String inPw) throws Exception;

    String retrievePassword(String inHandle) throws Exception;

    String retrieveEncryptionCode(String inHandle) throws Exception;

    boolean removePassword(String inHandle) throws Exception;

    boolean removePasswordInternal(String inHandle) throws Exception;

    void removePasswordFromStore(String inHandle) throws Exception;

    boolean handleInUse(String inHandle);

    Set<String> listAllHandles();
}
