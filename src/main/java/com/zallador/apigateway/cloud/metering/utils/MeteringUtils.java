/*
 * Static helpers for metering: the shared cloud configuration loaded from a properties file, JSON
 * serialization of documents, query builders for Elasticsearch, and month-year string helpers. The
 * date strings built here use unpadded "d-M-yyyy" day values and "M-yyyy" month values.
 */
package com.zallador.apigateway.cloud.metering.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.cloud.datastore.ElasticSearchQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeteringUtils {



  public static APIGConfigurations getApigConfigurations() {
    return apigConfigurations;
  }


  /**
   * Loaded once when the class initializes; MetricsPublisher reads the customer and stage names
   * from it.
   */
  private static APIGConfigurations apigConfigurations
      = new APIGConfigurations("packages/WmAPIGateway/config/resources/cloud/apigcloud.properties");

  public static String getDeleteByQuery(GatewayQuery.RootQuery<Void> topLevelQuery) {
    // Wraps the base query's JSON in a top-level "query" object for a delete-by-query request.
    return String.format("{\"query\" : %s }", ((Object) ElasticSearchQueryBuilder.getQuery(topLevelQuery.getBaseQuery())).toString());
  }

  public static boolean neitherNullNorEmpty(String inStr)
  {
    return inStr!=null && inStr.length() > 0;
  }
  public static String getAsDocPayload(Object globalNotificationCriteria)
      throws JsonProcessingException {
    if (globalNotificationCriteria == null) {
      // Null becomes an empty payload instead of the JSON text null.
      return "";
    }
    ObjectMapper mapper = new ObjectMapper();
    return mapper.writeValueAsString(globalNotificationCriteria);
  }

  /**
   * Matches documents of the "customer" value whose "date" equals any day from fromDate to toDate
   * inclusive. If either bound is missing, the OR part has no children.
   */
  public static <T> GatewayQuery.RootQuery<T> buildDayMonthYearQuery(Map<String, String> queryKeyMap) {
    GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ORQuery<T>, T> queryBuilder
        = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ORQuery<T>());
    String fromDate = queryKeyMap.get("fromDate");
    String toDate = queryKeyMap.get("toDate");
    if (fromDate != null && toDate != null) {
      // Input dates need a two-digit month ("d-MM-yyyy"), but each value emitted below is
      // unpadded, the form generateMetricMapKey stores.
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d-MM-yyyy");
      formatter = formatter.withResolverStyle(ResolverStyle.SMART);
      LocalDate from = LocalDate.parse(fromDate, formatter);
      LocalDate to = LocalDate.parse(toDate, formatter);
      // One equality clause per day: a range of three days gives three OR children; a from after
      // to gives none.
      while(!from.isAfter(to)) {
        queryBuilder.withChild(((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery<T>())
                              .withValue(from.getDayOfMonth()+"-"+from.getMonthValue()+"-"+from
                                  .getYear())
                              .withKey("date")).build());
        from = from.plusDays(1);
      }
    }
    GatewayQuery.EqualsQuery<T> equalsQuery
        = (GatewayQuery.EqualsQuery<T>) ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery<T>())
        .withValue(queryKeyMap.get("customer")).withKey("customer")).build();
    GatewayQuery.ANDQuery<T> andQuery = (GatewayQuery.ANDQuery<T>) new GatewayQuery.BooleanQuery.BooleanQueryBuilder(
        new GatewayQuery.ANDQuery<T>()).withChild(queryBuilder.build()).withChild(equalsQuery).build();
    return new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(andQuery).build();
  }

  private static boolean isMonthInRange(int val) {
    return (val >= 1 && val <= 12) ? true : false;
  }

  /**
   * Expects "M-yyyy" input, e.g. "11-2018" with 3 months gives "11-2018", "12-2018", "1-2019". A
   * non-numeric part throws NumberFormatException, and a string without a dash throws
   * ArrayIndexOutOfBoundsException.
   */
  private static String[] getRangeOfYearAndMonth(String monthAndYear, int noOfMonths)
      throws RuntimeException {

    List<String> mmList = new ArrayList<>();
    String[] monthAndYearPair = monthAndYear.split("-");
    int fromMM = Integer.parseInt(monthAndYearPair[0]);
    int fromYYYY = Integer.parseInt(monthAndYearPair[1]);

    // A count of 0 or less, a month outside 1 to 12, or a year of 2017 or earlier throws
    // IllegalArgumentException.
    if (noOfMonths > 0 && isMonthInRange(fromMM) && fromYYYY > 2017) {
      YearMonth yearMonthFrom = YearMonth.of(fromYYYY, fromMM);
      for (int range = 0; range < noOfMonths; range++) {
        mmList.add(yearMonthFrom.plusMonths(range).format(DateTimeFormatter.ofPattern("M-yyyy")));
      }
      return mmList.toArray(new String[mmList.size()]);
    } else {
      throw new IllegalArgumentException("Month or Year is out of range");
    }
  }


  public static String getCurrentMonthAndYear() {
    int mm = YearMonth.now().getMonthValue();
    int yyyy = YearMonth.now().getYear();
    // Unpadded, e.g. month 3 gives "3-" and the year, the same form getRangeOfYearAndMonth parses.
    return mm + "-" + yyyy;
  }

}
