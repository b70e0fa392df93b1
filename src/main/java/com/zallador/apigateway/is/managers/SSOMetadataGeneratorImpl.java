/*
 * Writes a Base64-encoded IDP metadata document, taken from the idpMetadataContent entry of a
 * property map, to the location SSOUtils gives for it. A null map, blank content, undecodable
 * content and I/O errors are each logged and reported as false rather than thrown. A result of
 * true means the decoded bytes were written.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.core.sso.SSOMetadataGenerator;
import com.zallador.apigateway.is.util.SSOUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

/**
 * This implementation of SSOMetadataGenerator decodes the Base64 encoded IDP metadata content and saves it in the SSO configuration directory.
 *
 */
public class SSOMetadataGeneratorImpl implements SSOMetadataGenerator {
    private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(SSOMetadataGeneratorImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    @Override
    public boolean saveIDPMetadata(Map<String, Object> properties) {
        loggingResources.logger().debugString(() -> "SSOMetadataGeneratorImpl.saveIDPMetadata called");
        if (properties == null) {
            loggingResources.logger().debugString(() -> "SSOMetadataGeneratorImpl.saveIDPMetadata properties is null");
            return false;
        }

        // A value that is not a String fails here with a ClassCastException, which this method
        // does not catch.
        String base64EncodedContent = (String) properties.get("idpMetadataContent");
        if (CollectionUtils.isBlank(base64EncodedContent)) {
            loggingResources.logger().debugString(() -> "SSOMetadataGeneratorImpl.saveIDPMetadata idpMetadataContent is null or empty");
            return false;
        }

        byte[] content;
        try {
            // The basic decoder rejects any character outside the Base64 alphabet, line breaks
            // included, with IllegalArgumentException, and that ends in false.
            content = Base64.getDecoder().decode(base64EncodedContent);
        } catch (Exception e) {
            loggingResources.logger().errorStackTrace(e.getMessage(), e);
            loggingResources.logger().errorString(() -> "Error while decoding IDP metadata file content.");
            return false;
        }

        String fileLocation = SSOUtils.getIdpMetadataLocation();
        loggingResources.logger().debugString(() -> "Going to save IDP metadata file in the following location : " + fileLocation);

        File idpMetadataFile = new File(fileLocation);

        try {
            // The SSO configuration directory is created, with any missing parents, before the
            // write; an existing directory is left as it is.
            Files.createDirectories(Paths.get(SSOUtils.getSSOConfDir()));

            // FileOutputStream replaces any existing file content, and try-with-resources closes
            // the stream even when the write fails.
            try (FileOutputStream outputStream = new FileOutputStream(idpMetadataFile)) {
                outputStream.write(content);
            }
        } catch (Exception e) {
            loggingResources.logger().errorStackTrace(e.getMessage(), e);
            loggingResources.logger().errorString(() -> "Error while saving idpmetadata.xml in the location : " + fileLocation);
            return false;
        }
        loggingResources.logger().debugString(() -> "SSOMetadataGeneratorImpl.saveIDPMetadata completed");
        return true;
    }
}
