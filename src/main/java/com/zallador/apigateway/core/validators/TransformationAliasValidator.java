/*
 * Runs the base alias checks, then writes the alias content to a temporary XML file, validates
 * that file against an XML schema, and deletes the file and its folder whatever the outcome.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.TransformationAlias;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.RuntimePolicyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.File;

public class TransformationAliasValidator extends AliasValidator<TransformationAlias> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(TransformationAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(TransformationAlias transformationAlias) throws BadRequestException {
        // If the base checks throw, the exception propagates before any temporary file is written.
        super.validate(transformationAlias);

        // The content is written to a file first, because the schema check reads the file path,
        // not the string.
        String filePath = FileUtil.createTempFolder() + "temp.xml";
        FileUtil.writeToFile(filePath, transformationAlias.getContent(), null);
        try {
            // Any exception from the schema check is wrapped in a BadRequestException that keeps
            // the original cause.
            RuntimePolicyUtils.validateXMLSchema(null, filePath);
        } catch (Exception e) {
            LocalizedMessage msg = LOG_RES.newMessage("0004.0060");
            throw new BadRequestException(msg.getMessage(), e);
        } finally {
            File tempFile = new File(filePath);
            File tempFolder = tempFile.getParentFile();
            // The file is deleted before its folder because File.delete does not remove a
            // non-empty directory.
            tempFile.delete();
            if (tempFolder != null) {
                tempFolder.delete();
            }
        }
        // Failure is signalled only by exception, so a normal return always gives true.
        return true;
    }
}
