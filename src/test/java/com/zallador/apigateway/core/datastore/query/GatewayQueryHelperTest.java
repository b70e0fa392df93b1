/*
 * Builds GatewayQuery trees with GatewayQueryHelper and translates them with
 * ElasticSearchQueryBuilder into data store query JSON. The JSON is checked by path. translate()
 * parses the builder's toString output with Jackson so that JSON pointers such as /bool/must/0 can
 * be read. One test covers filter operators and ranges; the other covers key/value matching and
 * its empty case.
 */
package com.zallador.apigateway.core.datastore.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.ElasticSearchQueryBuilder;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.search.SearchRange;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class GatewayQueryHelperTest {

    private static JsonNode translate(GatewayQuery.RootQuery<?> query) throws Exception {
        return new ObjectMapper().readTree(ElasticSearchQueryBuilder.getQuery(query.getBaseQuery()).toString());
    }

    /** A filter's operator picks must (AND) or should (OR); a range value becomes a range filter. */
    @Test
    void filterOperatorAndRangeReachTheDataStoreQuery() throws Exception {
        RegexQueryFilter filter = new RegexQueryFilter();
        // SearchRange(1, 5, null) becomes a range filter with from 1 and to 5.
        filter.getKeyValuePair().put("creationDate", new SearchRange(1, 5, null));
        filter.setOperator(RegexQueryFilter.Operator.AND);
        // The 20 and 10 are the from and size values, and they pass unchanged onto the root query.
        GatewayQuery.RootQuery<Object> and = GatewayQueryHelper.getQueryBasedOnRegex(new String[] {"id"}, filter, 20, 10,
                "apiName", GatewayQuery.GatewaySortOrder.ASC);
        assertEquals(20, and.getFrom());
        assertEquals(10, and.getSize());
        // With AND, the range sits under the outer must, inside a bool filter.
        JsonNode range = translate(and).at("/bool/must/0/bool/filter/0/range/creationDate");
        assertEquals(1, range.get("from").asInt());
        assertEquals(5, range.get("to").asInt());

        filter.setOperator(RegexQueryFilter.Operator.OR);
        // A null field array and size -1 are accepted here; only the query body is checked.
        JsonNode or = translate(GatewayQueryHelper.getQueryBasedOnRegex(null, filter, 0, -1, "apiName", GatewayQuery.GatewaySortOrder.ASC));
        // With OR, nothing is placed under must, and the same range moves under should.
        assertTrue(or.at("/bool/must").isMissingNode());
        assertEquals(5, or.at("/bool/should/0/bool/filter/0/range/creationDate/to").asInt());
    }

    /** Each pair is a match that must hold; no pairs means all records. */
    @Test
    void keyValueQueryMatchesEveryPair() throws Exception {
        JsonNode q = translate(GatewayQueryHelper.buildKeyValueQuery(Collections.singletonMap("apiName", "pets")));
        // One pair gives one match query, nested in an inner bool must that is itself under the
        // outer must.
        assertEquals("pets", q.at("/bool/must/0/bool/must/0/match/apiName/query").asText());
        JsonNode all = translate(GatewayQueryHelper.buildKeyValueQuery(Collections.emptyMap()));
        // An empty map gives a match_all, so every record matches.
        assertTrue(all.at("/bool/must/0/match_all").isObject());
    }
}
