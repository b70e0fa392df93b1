/*
 * Validates a JWT signing configuration by collecting the message of every failed check into one
 * buffer instead of stopping at the first. A single BadRequestException carrying the combined text
 * is thrown only when at least one check failed. Keystore and alias existence are checked through
 * the static methods of KeystoreValidator.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;

public class JwtConfigValidator implements IInputValidator {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(JwtConfigValidator.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * Only these algorithm names are accepted, matched case-sensitively, and the whole array is
     * appended to the error text.
     */
    private static String[] jwtAlgorithms = { "RS256", "RS384", "RS512" };

    @Override
    public void validate(IDataCursor pipelineCursor) throws BadRequestException {

        StringBuilder msg = new StringBuilder();
        String issuer = IDataUtil.getString(pipelineCursor, "issuer");
        String algorithm = IDataUtil.getString(pipelineCursor, "algorithm");
        String expiry = IDataUtil.getString(pipelineCursor, "expiry");
        String keyStore = IDataUtil.getString(pipelineCursor, "keyStore");
        String keyAlias = IDataUtil.getString(pipelineCursor, "keyAlias");

        if (issuer == null || issuer.isEmpty()) {
            msg.append(LOG_RES.newMessage("0005.0042", issuer).getMessage());
        }

        // expiry must parse as an int of -1 or more. A null, non-numeric or out-of-range value
        // such as "-2" or "abc" adds 0005.0043.
        try {
            int exp = Integer.parseInt(expiry);
            if (exp < -1) {
                msg.append(LOG_RES.newMessage("0005.0043").getMessage());
            }
        }
        catch (NumberFormatException ex) {
            msg.append(LOG_RES.newMessage("0005.0043").getMessage());
        }

        if (!Arrays.asList(jwtAlgorithms).contains(algorithm)) {
            msg.append(LOG_RES.newMessage("0005.0044").getMessage() + Arrays.toString(jwtAlgorithms) + ".");
        }

        if (keyStore == null || keyStore.isEmpty()) {
            msg.append(LOG_RES.newMessage("0005.0064", keyStore).getMessage());
        }

        if (keyAlias == null || keyAlias.isEmpty()) {
            msg.append(LOG_RES.newMessage("0005.0065", keyAlias).getMessage());
        }

        // A blank keystore has already added 0005.0064 above and passes this check, because
        // isValidKeystoreName treats blank as valid. A blank alias with a named keystore, however,
        // adds both 0005.0065 and 0005.0013.
        if (!KeystoreValidator.isValidKeystoreName(keyStore)) {
            msg.append(LOG_RES.newMessage("0005.0012", keyStore).getMessage());
        }

        if (!KeystoreValidator.isValidAliasName(keyStore, keyAlias)) {
            msg.append(LOG_RES.newMessage("0005.0013", keyAlias).getMessage());
        }

        if (msg.length() > 0) {
            throw new BadRequestException(msg.toString());
        }

    }

}
