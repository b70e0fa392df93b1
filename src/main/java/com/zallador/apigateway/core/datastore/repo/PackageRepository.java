/*
 * Looks up packages that carry a given value in a given field, in one of two ways. The first is an
 * exact filter through the inherited byFilter. The second is a regex filter built by CoreUtils,
 * which can also name the fields to include. Both methods turn any exception into an unchecked
 * RuntimeException.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageRepository extends GatewayElasticsearchRepository<Package> {
    public static final String BEAN_NAME = "packageRepository";

    public List<Package> relatedPackages(String key, String value) {
        try {
            Map<String, String> keyValuePair = new HashMap();
            keyValuePair.put(key, value);
            return byFilter(keyValuePair);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<Package> relatedPackages(String key, String value, String[] includeFields) {
        try {
            Map<String, Object> keyValuePair = new HashMap();
            keyValuePair.put(key, value);
            // Here the single pair goes to the regex filter builder with the or combinator, rather
            // than to byFilter as in the two-argument overload; includeFields, 0 and -1 are passed
            // on unchanged.
            RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(keyValuePair, "or");
            GatewayQuery.RootQuery<Package> rootQueryForFindBasedOnRegex = GatewayQueryHelper.getRootQueryForFindBasedOnRegex(includeFields, queryFilter, 0, -1);
            return findRecords(rootQueryForFindBasedOnRegex);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
