/*
 * Checks an application's identifiers and throws IllegalArgumentException with a localized message
 * at the first problem found. Every identifier must carry at least one value. Values of
 * "ipAddressRange" identifiers are parsed as start/stop ranges whose two ends must both be IPv4 or
 * both IPv6. Named values of "httpsCertificate" identifiers need an acceptable file name and
 * content that parses as an X.509 certificate no larger than 10000 KB. Identifiers with other keys
 * pass once they have values.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.IPStartStop;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.axiom.util.base64.Base64Utils;
import org.apache.commons.io.FilenameUtils;

public class ApplicationValidator {

    /**
     * Resolved once at class load from the configuration provider under the application management
     * facility. Both the messages and the logger used by every check come from here.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                                                               .getLoggingResources(
                                                                   ApplicationValidator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT
                                                               );
    private static final ILogger LOGGER = LOG_RES.logger();
    private static final String PEM_PREFIX = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_SUFFIX = "-----END CERTIFICATE-----";
    private static final String NL = System.getProperty("line.separator");

    /**
     * Identifier keys are matched with equals, so the match is exact and case-sensitive.
     */
    private static final String IP_ADDRESS_RANGE = "ipAddressRange";
    private static final String HTTPS_CERTIFICATES = "httpsCertificate";

    public ApplicationValidator() {
        
    }

    /**
     * Always returns true on success, because every failure is thrown rather than returned.
     */
    public boolean validate (Application application) {
        validateIdentifiers(application.getIdentifiers());
        return true;
    }

    /**
     * Identifiers are checked in list order, and the first failing one decides which message is
     * thrown.
     */
    private void validateIdentifiers(List<ApplicationIdentifier> identifiers) {
        for (ApplicationIdentifier identifier : identifiers) {
            String key = identifier.getKey();
            // This check runs before the key dispatch, so it applies to every identifier,
            // including ones whose key matches neither constant.
            if (!CollectionUtils.neitherNullNorEmpty(identifier.getAllValues())) {
                String err = LOG_RES.getLocalizedMessage("0003.0025", "");
                throw new IllegalArgumentException(err);
            }
            if (IP_ADDRESS_RANGE.equals(key)) {
                List<String> ipRanges = identifier.getAllValues();
                validateIPRanges(ipRanges);
            } else if (HTTPS_CERTIFICATES.equals(key)) {
                List<ApplicationIdentifier.NamedPair> namedValues = identifier.getNamedValues();
                // An empty name is passed because no single certificate name applies at this
                // level.
                checkAndThrowExceptionIfEmpty(namedValues, "");
                LOG_RES.logger().debugString(() -> "Number of identifiers for httpsCertificate: " + namedValues.size());
                for (ApplicationIdentifier.NamedPair namedPair : namedValues) {
                    String certificateName = namedPair.getName();
                    validateCertificateName(certificateName);
                    List<String> values = namedPair.getValues();
                    checkAndThrowExceptionIfEmpty(values, namedPair.getName());
                    for (String encodedCertificateContent : values) {
                        // Each encoded value listed under one name is parsed and size-checked on
                        // its own.
                        validateCertificate(namedPair, encodedCertificateContent);
                    }
                }
            }
        }
    }

    /**
     * Validate the certificate name
     * @param certificateName Certificate name to validate
     */
    private void validateCertificateName(String certificateName) {
        // The base name drops any directory part and the extension. For example, "server.crt"
        // gives "server" with extension "crt", while ".pem" gives an empty base name and is
        // rejected on the next line.
        String fileNameWithoutExtension = FilenameUtils.getBaseName(certificateName);
        if (CollectionUtils.eitherNullOrEmpty(certificateName) || CollectionUtils.eitherNullOrEmpty(fileNameWithoutExtension)) {
            String err = LOG_RES.getLocalizedMessage("0003.0093");
            LOG_RES.logger().errorString(() -> err);
            throw new IllegalArgumentException(err);
        } else if (fileNameWithoutExtension.length() > 255) {
            String err = LOG_RES.getLocalizedMessage("0003.0094", fileNameWithoutExtension);
            LOG_RES.logger().errorString(() -> err);
            throw new IllegalArgumentException(err);
        }
        // Extensions are compared case-sensitively, so "CRT" is rejected. A name with no extension
        // at all passes this check.
        List<String> allowedFileExtensions = Arrays.asList("cer", "der", "pem", "crt");
        String fileExtension = FilenameUtils.getExtension(certificateName);
        if (CollectionUtils.neitherNullNorEmpty(fileExtension) && !allowedFileExtensions.contains(fileExtension)) {
            String err = LOG_RES.getLocalizedMessage("0003.0095", certificateName);
            LOG_RES.logger().errorString(() -> err);
            throw new IllegalArgumentException(err);
        } else {
            try {
                // Names the platform cannot turn into a path throw here. The pattern then rejects
                // any separator, colon, quote, star, question mark, angle bracket or pipe, and
                // both failures end in the same message through the catch.
                Paths.get(certificateName);
                if (Pattern.matches(".*[/\\\\:\"*?<>|].*", certificateName)) {
                    throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                String err = LOG_RES.getLocalizedMessage("0003.0092", certificateName);
                LOG_RES.logger().errorString(() -> err);
                throw new IllegalArgumentException(err);
            }
        }
    }

    /**
     * Encoding validation and certificate validation
     * @param namedPair Name and value map for certificate name and content
     * @param encodedCertificateContent certificate content
     */
    private void validateCertificate(ApplicationIdentifier.NamedPair namedPair, String encodedCertificateContent) {
        // Content that is valid base64 goes through the MIME decoder, which tolerates line breaks.
        // Anything else, such as PEM text with its header lines, is passed on as its bytes in the
        // platform default charset.
        boolean isValidBase64Encoding = Base64Utils.isValidBase64Encoding(encodedCertificateContent);
        byte[] bytes = isValidBase64Encoding ? Base64.getMimeDecoder().decode(
                encodedCertificateContent) : encodedCertificateContent.getBytes();
        // The size is in KB. For example, 10,240,000 bytes gives exactly 10000.0 and passes, while
        // one more byte exceeds the limit.
        double fileSize = bytes != null ? (double) bytes.length / 1024.0 : 0;
        if (fileSize > 10000) {
            String err = LOG_RES.getLocalizedMessage("0003.0096", namedPair.getName());
            LOG_RES.logger().errorString(() -> err);
            throw new IllegalArgumentException(err);
        }
        // Any failure while parsing, whatever its cause, is reported with the same message key
        // that an empty certificate list uses.
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)){
            //Build an input stream for the certificate
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream)) {
                //Generate a certificate factory
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                //Generate certificate
                Certificate cert = cf.generateCertificate(bufferedInputStream);
                LOG_RES.logger().debugString(
                    () -> "Certificate type: " + cert.getType());
            }
        } catch (Exception e) {
            String err = LOG_RES.getLocalizedMessage("0003.0024", namedPair.getName());
            LOG_RES.logger().errorString(() -> err);
            throw new IllegalArgumentException(err);
        }
    }

    /**
     * Fails when the collection is null or has no elements. The given name is inserted into the
     * message.
     */
    private void checkAndThrowExceptionIfEmpty(
        Collection<?> collectionToValidate,
        String nameToShowInError) {
        if (CollectionUtils.eitherNullOrEmpty(collectionToValidate)) {
            String err = LOG_RES.getLocalizedMessage("0003.0024", nameToShowInError);
            LOG_RES.logger().errorString(() -> err);
            throw new IllegalArgumentException(err);
        }
    }

    private void validateIPRanges(List<String> ipRanges) {
        for (String ipRange : ipRanges) {
            // A null or empty entry in the list is rejected before any parsing is tried.
            if (!CollectionUtils.neitherNullNorEmpty(ipRange)) {
                String err = LOG_RES.getLocalizedMessage("0003.0019", "");
                throw new IllegalArgumentException(err);
            }

            IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
            // When the entry cannot be split into a range, it is only logged at debug level and
            // accepted without further checks.
            if (ipStartStop != null) {
                try {
                    validateIPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop());
                } catch (IllegalArgumentException iae) {
                    Object[] params = new Object[] { ipStartStop.getIpStart(), ipStartStop.getIpStop() };
                    LOGGER.info( "0003.0017", params);
                    throw iae;
                }
            } else {
                LOGGER.debug("0003.0018", null);
            }
        }
    }

    private void validateIPRange(String from, String to) {
        boolean isFromOk = InetAddrUtil.checkAddr(from);
        boolean isToOk = InetAddrUtil.checkAddr(to);
        boolean isFromIPV6Ok = InetAddrUtil.checkIPv6Addr(from);
        boolean isToIPV6Ok = InetAddrUtil.checkIPv6Addr(to);

        if (!isFromOk && !isToOk) {
            if (!isFromIPV6Ok && !isToIPV6Ok) {
                throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0003.0023", "", from, to));
            } else if (isFromIPV6Ok && isToIPV6Ok) {
                return;
            }
            // Reached only when exactly one end is valid IPv6, and the message names the end that
            // is not.
            String err = !isFromIPV6Ok ? LOG_RES.getLocalizedMessage("0003.0021", "", from) : LOG_RES.getLocalizedMessage("0003.0022", "", to);
            throw new IllegalArgumentException(err);
        } else if (isFromOk && isToOk) {
            return;
        }

        String err = !isFromOk ? LOG_RES.getLocalizedMessage("0003.0019", "", from) : LOG_RES.getLocalizedMessage("0003.0020", "", to);
        throw new IllegalArgumentException(err);
    }
}
