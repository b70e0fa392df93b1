/*
 * Turns application identifier documents into ApplicationIdentifier objects and back. On input
 * each document must carry a key naming an IdentifierType constant, gets a generated id when it
 * has none, and supplies one name with its values. On output every named pair of every identifier
 * becomes its own document, and all of them are collected into one identifiers array.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationIdentifierConverter  extends AbstractConverter {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationIdentifierConverter.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	@Override
	public Object convertToObject(IDataCursor identifierCursor) throws BadRequestException {
		// A missing key fails at once, and the message lists every IdentifierType constant.
		String key = IDataUtil.getString(identifierCursor, "key");
		if(key == null) {
			throw new BadRequestException("Identifier 'key' attribute not present, should be one of "
					+ Arrays.asList(IdentifierType.values()));
		}
        IdentifierType type = null;
		// Any IllegalArgumentException raised in this block is logged and turned into
		// BadRequestException, including the one valueOf throws for a name that is not a constant.
		try {
            type = IdentifierType.valueOf(key);
            ApplicationIdentifier identifier = new ApplicationIdentifier(type);
            String appIdentifierId = IDataUtil.getString(identifierCursor, "id");
			// A generated id is written back to the input cursor so the caller's document keeps
			// the same id as the object.
			if (appIdentifierId == null) {
				appIdentifierId = PGUuidStringGenerator.generate();
				IDataUtil.put(identifierCursor, "id", appIdentifierId);
			}
			String name = IDataUtil.getString(identifierCursor, "name");
			String[] values = IDataUtil.getStringArray(identifierCursor, "value");
			identifier.setId(appIdentifierId);
			identifier.setNamedValues(name, values);
			return identifier;        
        } catch(IllegalArgumentException ex) {
            LOG_RES.logger().errorStackTrace(ex.getMessage(), ex);
            throw new BadRequestException("Undefined 'key' attribute value '" + key 
                    + "', should be one of " + Arrays.asList(IdentifierType.values()), ex);
        }

	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) {

	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) {
		List<ApplicationIdentifier> identifiers = new ArrayList<ApplicationIdentifier>();
		for(Object obj : objects) {
			identifiers.add((ApplicationIdentifier) obj);
		}
		// The array is sized to the total number of named pairs, e.g. identifiers with 2 and 1
		// pairs give 3 documents, which i fills in that order.
		int size = identifiers.stream().mapToInt(id->id.getNamedValues().size()).sum();
		IData[] createdIdentifiers = new IData[size];
		int i=0;
		

		for (ApplicationIdentifier applicationIdentifier : identifiers) {
			List<ApplicationIdentifier.NamedPair> values = applicationIdentifier.getNamedValues();
			for (ApplicationIdentifier.NamedPair pair : values) {
				createdIdentifiers[i] = IDataFactory.create();
				IDataCursor identifierCursor = createdIdentifiers[i].getCursor();
				// Each document repeats its parent identifier's id and key, so an identifier with
				// several pairs appears as several entries sharing one id.
				IDataUtil.put(identifierCursor, "id", applicationIdentifier.getId());
				IDataUtil.put(identifierCursor, "name", pair.getName());
				IDataUtil.put(identifierCursor, "key", applicationIdentifier.getKey());
				IDataUtil.put(identifierCursor, "value", pair.getValues().toArray(new String[pair.getValues().size()]));
				i++;
			}
		}
		IDataUtil.put(pipelineCursor, "identifiers", createdIdentifiers);
	}

}
