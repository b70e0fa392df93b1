package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Service layer component that performs actual reverseIndex lookups to
 * entities via an encapsulated call to ReverseMapFactory.
 */
public class ReverseMapManager implements IBaseManager {

    /**
     * Spring bean name
     */
    public static final String BEAN_NAME = "reverseMapManager";

    /**
     * Default search result size
     */
    private static final int DEFAULT_SIZE = 10;
    private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ReverseMapManager.class,
                    ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger LOGGER = LOG_RES.logger();

    public static final String NOT_SUPPORTED = "Delete entities not supported";

    /**
     * Reverse maps are read-only through this manager, so deleting always throws.
     */
    @Override
    public void deleteEntities(final List<String> list) throws Exception {
        LOGGER.debugString(() -> "delete entity for reversemap called");
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * Returns a list of tags whose name contains the input string.
     * The tags are sorted in ASC order.
     * If a null/empty string is provided as input then the first N tags
     * are returned after sorting.
     *
     * N is read from the 'extended' configuration settings,
     * key - tagsTypeAheadSearchResultSize, and falls back to '10'
     * when that value is not a number.
     */
    public List<String> getTags(String searchStr, int length) {
        // A length below 1, zero and negatives included, means the configured size is used.
        int searchSize = length < 1 ? getSize() : length;

        Collection<String> tagValues = getReverseMapFactory().getReverseMap(ReverseIndexType.apiTags).keys();

        // Null or empty input skips filtering and returns the first N tag names in sort order.
        if (CollectionUtils.eitherNullOrEmpty(searchStr)) {
            return tagValues.stream().sorted().limit(searchSize).collect(Collectors.toList());
        } else {
            // Sorting uses natural String order, which is case-sensitive, while matching is not.
            // For example, tags "Beta", "alpha", "Alphabet" sort as "Alphabet", "Beta", "alpha",
            // and the search "ALP" returns "Alphabet", "alpha".
            return tagValues.stream()
                    .sorted()
                    .filter(s -> s.toLowerCase(Locale.getDefault()).contains(searchStr.toLowerCase(Locale.getDefault())))
                    .distinct()
                    .limit(searchSize)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The bean is looked up by name on every call instead of being injected.
     */
    private ConfigurationManager getConfigManager() {
        return (ConfigurationManager) BeanConfigUtil.getInstance().getBean(
                "configManager");
    }

    /**
     * Gets the search result size that is configured as a part of the
     * system settings.
     */
    private int getSize() {
        // Only a NumberFormatException falls back to the default. Any other failure while reading
        // the setting reaches the caller.
        try {
            return Integer.parseInt(getConfigManager()
                    .getConfigurationDataStoreSafe("extended")
                    .getProperties()
                    .get("tagsTypeAheadSearchResultSize").toString());
        } catch (NumberFormatException numEx) {
            LOGGER.error("0300.8889", new Object[]{"Error while getting tags type ahead result size value - " + numEx.getLocalizedMessage()}, numEx);
            return DEFAULT_SIZE;
        }
    }

    private ReverseMapFactory getReverseMapFactory() {
        return (ReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
    }
}
