/*
 * Checks that every pipeline entry other than the two identifier keys holds a value that
 * NativeContentTypesEnum recognises. The first unknown value is logged as an error and rejected
 * with a BadRequestException.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IDataCursor;

public class CustomContentTypesValidator implements IInputValidator {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CustomContentTypesValidator.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

    @Override
	public void validate(IDataCursor pipelineCursor) throws BadRequestException {
		// Rewinds the cursor so the do-while loop starts at the first entry; each pass reads the
		// current entry before next() advances.
		pipelineCursor.first();
		do {
			String key = pipelineCursor.getKey();
			// Entries keyed $resourceID or configId are skipped, and every other value is cast to
			// String before the lookup.
			if (!"$resourceID".equals(key) && !"configId".equals(key)) {
				String value = (String) pipelineCursor.getValue();
				if (NativeContentTypesEnum.fromValue(value) == null) {
					// Message 0005.0015 gets an empty first argument and the rejected value as the
					// second. It is logged, and its text becomes the exception message.
					LocalizedMessage msg = new LocalizedMessage("0005.0015", new Object[] { "", value },
							LOG_RES.bundleName(), this.getClass().getClassLoader());
					LOG_RES.logger().errorString(msg);
					throw new BadRequestException(msg.getMessage());
				}
				LOG_RES.logger().debug("0005.0016", new Object[] { value });
			}
		} while (pipelineCursor.next());

	}

}
