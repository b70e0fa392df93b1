/*
 * On initialize, asks each configured search type's repository to resolve the mapping types of the
 * configured field names. Both lists arrive through the setters, and if either list is null or
 * empty, nothing runs. For each type, the searchFactory bean is fetched and its repository looked
 * up. A type without a repository is skipped, and an exception for one type is logged without
 * stopping the others.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.datastore.IGatewayElasticSearchRepository;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

public class FieldTypeInitializer implements Initializer
{

	public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(FieldTypeInitializer.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	public static final ILogger LOGGER = LOG_RES.logger();

	/**
	 * Name under which this initializer is exposed as a bean.
	 */
	public static final String BEAN_NAME = "fieldTypeInitializer";

	/**
	 * Field names whose mapping types are looked up in each repository.
	 */
	private List<String> fieldNames;



	/**
	 * Search types whose repositories are visited in list order.
	 */
	private List<SearchFactory.TYPES> types;

	/**
	 * @return the fieldNames
	 */
	public List<String> getFieldNames()
	{
		return fieldNames;
	}

	/**
	 * @param fieldNames
	 *            the fieldNames to set
	 */
	public void setFieldNames(List<String> fieldNames)
	{
		this.fieldNames = fieldNames;
	}

	/**
	 * @return the types
	 */
	public List<SearchFactory.TYPES> getTypes()
	{
		return types;
	}

	/**
	 * @param types
	 *            the types to set
	 */
	public void setTypes(List<SearchFactory.TYPES> types)
	{
		this.types = types;
	}

	/**
	 * Initializes the field types of the configured field names in the
	 * repository of each configured search type.
	 */
	@Override
	public void initialize() throws RuntimeException
	{
		if(CollectionUtils.eitherNullOrEmpty(getTypes())){
			LOGGER.infoString(() -> "Skipping initializer as the global search type is empty" );
			return ;
		}
		if(CollectionUtils.eitherNullOrEmpty(getFieldNames())){
			LOGGER.infoString(() -> "Skipping initializer as the global search field names are empty" );
			return ;
		}

		// Converted once, so every type receives the same array.
		final String[] fieldNamesArray = getFieldNames().toArray(new String[0]);

		for(SearchFactory.TYPES type : getTypes()){
			try {
				// The bean is looked up again for each type, inside the try, so a lookup failure
				// is logged for that type alone.
				SearchFactory searchFactory = (SearchFactory) ConfigProvider.getInstance().getBeanProvider()
						.getBean("searchFactory");
				IGatewayElasticSearchRepository gatewayRepository = searchFactory.getGatewayRepository(type);
				if(gatewayRepository==null){
					LOGGER.infoString(() -> "Repository not found for type - " + type +" to add field type for field names" );
					continue;
				}
				LOGGER.traceString(() -> "Initializing the field type for type - " + type + " for field Names - " + getFieldNames() );

				gatewayRepository.getMappingTypeForFields(fieldNamesArray);
				LOGGER.traceString(() -> "Initialized the field type for type - " + type);

			}catch(Exception ex){
				LOGGER.errorStackTrace("Exception while initializing the field types for index - "+type,ex);
			}
		}
	}
}
