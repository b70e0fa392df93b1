/*
 * Models search queries as plain objects that repositories and handlers take as input. RootQuery
 * wraps one main BaseQuery plus a post filter, paging (from, size), a sort, included and excluded
 * field lists and a context map. Leaf queries carry a key and their own values, and AND and OR
 * queries hold child lists, so conditions nest into a tree. Each builder creates or receives one
 * query instance, mutates it in place and hands back that same instance from build(). A builder
 * used after build() therefore keeps changing the object already returned.
 */
package com.zallador.apigateway.persistence.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface GatewayQuery {
  enum GatewaySortOrder {
    ASC , DESC;
  }

  /**
   * Consumers should branch on getQueryType rather than on class: NotTermsQuery extends
   * TermsQuery, so an instanceof check for TermsQuery also matches a NOT_TERMS query.
   */
  enum QueryType {
    RANGE ,
    EXISTS ,
    NOT_EXISTS ,
    AND ,
    OR ,
    EQUALS ,
    NOT_EQUALS ,
    MATCH_ALL ,
    IDS ,
    REGEX ,
    TERMS ,
    NOT_TERMS
  }

  /**
   * Immutable pairing of a field name with a direction; neither argument is checked for null.
   */
  class SortBy {
    public final String fieldName;
    public final GatewaySortOrder sortOrder;

    public SortBy(String fieldName , GatewaySortOrder sortOrder) {
      this.fieldName = fieldName;
      this.sortOrder = sortOrder;
    }
  }

  interface Query<R> {
    /**
     * Nothing in this file overrides this default, so every query defined here returns null.
     */
    default R getResult() {
      return null;
    }
    QueryType getQueryType();
  }



  abstract class BaseQuery<R> implements Query<R> {
    protected final QueryType type;
    /**
     * Holds the value passed to withKey and stays null if withKey is never called.
     */
    protected String key;

    public BaseQuery(QueryType type) {
      this.type = type;
    }

    public String getKey() {
      return key;
    }

    @Override
    public QueryType getQueryType() {
      return type;
    }

    /**
     * The self-typed parameter T lets withKey return the concrete builder, so subclass methods
     * still chain after it, e.g. new
     * RangeQueryBuilder<R>().withKey("ts").withFrom(1).withTo(9).build().
     */
    public static abstract class BaseQueryBuilder<T extends BaseQueryBuilder<T , Q , R> , Q extends BaseQuery<R> , R> {
      protected Q query;

      public BaseQueryBuilder(Q baseQuery) {
        query = baseQuery;
      }

      public T withKey(String key) {
        // Writes the protected field directly, which works because this builder is nested inside
        // BaseQuery.
        query.key = key;
        return getBuilder();
      }

      public abstract T getBuilder();

      /**
       * Returns the instance held since construction, so each call to build() gives back the same
       * object.
       */
      public Q build() {
        return query;
      }
    }
  }

  class RootQuery<R> {
    private BaseQuery<R> baseQuery;
    private BaseQuery<R> postFilter;
    /**
     * Both lists start empty, and the getters hand out these live lists, so a caller's changes
     * show up in the query.
     */
    private List<String> includedFields = new ArrayList();
    private List<String> excludedFields = new ArrayList();
    private int from = 0;
    /**
     * Starts at -1, a value withSize never needs to produce for a real size, so an unset size can
     * be told apart from 0.
     */
    private int size = -1;
    protected GatewayQuery.SortBy sortBy;
    protected Map<String , Object> queryContext = new HashMap();

    public int getFrom() {
      return this.from;
    }

    public List<String> getIncludedFields() {
      return this.includedFields;
    }

    public List<String> getExcludedFields() {
      return this.excludedFields;
    }

    public BaseQuery<R> getBaseQuery() {
      return this.baseQuery;
    }

    public int getSize() {
      return this.size;
    }

    public GatewayQuery.SortBy getSortBy() {
      return this.sortBy;
    }

    public BaseQuery<R> getPostFilter() {
      return postFilter;
    }

    public Map<String , Object> getQueryContext() {
      return this.queryContext;
    }

    public static class RootQueryBuilder<R> {
      RootQuery<R> rootQuery;

      /**
       * Continues building an existing RootQuery, whose fields are then changed in place.
       */
      public RootQueryBuilder(RootQuery<R> rootQuery) {
        this.rootQuery = rootQuery;
      }

      public RootQueryBuilder() {
        rootQuery = new RootQuery<R>();
      }

      /**
       * A null array is ignored and names are appended without de-duplication, e.g. {"a","b"}
       * followed by includeField("a") leaves [a, b, a].
       */
      public RootQueryBuilder<R> withIncludedFields(String[] includes) {
        if (includes == null)
          return this;

        rootQuery.includedFields.addAll(Arrays.asList(includes));

        return this;
      }

      public RootQueryBuilder<R> includeField(String include) {
        if (include == null)
          return this;

        rootQuery.includedFields.add(include);

        return this;
      }

      public RootQueryBuilder<R> withExcludedFields(String[] excludes) {
        if (excludes == null)
          return this;

        rootQuery.excludedFields.addAll(Arrays.asList(excludes));

        return this;
      }

      public RootQueryBuilder<R> excludeField(String exclude) {
        if (exclude == null)
          return this;

        rootQuery.excludedFields.add(exclude);

        return this;
      }

      /**
       * Neither from nor size is range-checked here.
       */
      public RootQueryBuilder<R> withFrom(int from) {
        rootQuery.from = from;
        return this;
      }

      public RootQueryBuilder<R> withSize(int size) {
        rootQuery.size = size;
        return this;
      }

      public RootQueryBuilder<R> withSortBy(GatewayQuery.SortBy sortBy) {
        rootQuery.sortBy = sortBy;
        return this;
      }

      /**
       * Replaces any earlier main query; to apply several conditions, wrap them in an ANDQuery
       * first.
       */
      public RootQueryBuilder<R> withQuery(GatewayQuery.BaseQuery<R> baseQuery) {
        rootQuery.baseQuery = baseQuery;
        return this;
      }

      /**
       * Stored apart from the main query; the two are never merged in this file.
       */
      public RootQueryBuilder<R> withPostFilter(GatewayQuery.BaseQuery<R> postFilter) {
        rootQuery.postFilter = postFilter;
        return this;
      }

      public RootQueryBuilder<R> withQueryContext(Map<String , Object> context) {
        // Replaces the whole map, so entries put into the previous map through getQueryContext are
        // dropped; null is accepted as well.
        rootQuery.queryContext = context;
        return this;
      }

      public GatewayQuery.RootQuery<R> build() {
        return rootQuery;
      }
    }
  }

  abstract class BooleanQuery<R> extends BaseQuery<R> {
    /**
     * Package-private and filled only through withChild, which keeps insertion order.
     */
    List<GatewayQuery.Query<R>> children;

    public BooleanQuery(GatewayQuery.QueryType type) {
      super(type);
      children = new ArrayList();
    }

    public List<GatewayQuery.Query<R>> getChildQueries() {
      return this.children;
    }

    public static class BooleanQueryBuilder<Q extends GatewayQuery.BooleanQuery<R> , R> extends GatewayQuery.BaseQuery
        .BaseQueryBuilder<BooleanQueryBuilder<Q , R> , Q , R> {
      public BooleanQueryBuilder(Q baseQuery) {
        super(baseQuery);
      }

      /**
       * A null child is skipped, so optional conditions can be passed without a check at the call
       * site.
       */
      public BooleanQueryBuilder<Q , R> withChild(GatewayQuery.Query<R> child) {
        if (child == null) {
          return this;
        }

        ((GatewayQuery.BooleanQuery) query).children.add(child);

        return this;
      }

      public BooleanQueryBuilder<Q , R> getBuilder() {
        return this;
      }
    }
  }

  /**
   * Has no builder of its own; build one with new BooleanQueryBuilder<>(new
   * ANDQuery<R>()).withChild(a).withChild(b).build().
   */
  class ANDQuery<T> extends BooleanQuery<T> {


    public ANDQuery() {
      super(QueryType.AND);
    }
  }

  class ORQuery<T> extends BooleanQuery<T> {

    public ORQuery() {
      super(QueryType.OR);
    }
  }

  /**
   * Both bounds start null and can stay null; nothing here checks their types or that from comes
   * before to.
   */
  class RangeQuery<R> extends BaseQuery<R> {
    private Object from;
    private Object to;

    public RangeQuery() {
      super(QueryType.RANGE);
    }

    public Object getFrom() {
      return this.from;
    }

    public Object getTo() {
      return this.to;
    }

    public static class RangeQueryBuilder<R> extends BaseQuery.BaseQueryBuilder<RangeQueryBuilder<R> , RangeQuery<R> , R> {
      public RangeQueryBuilder() {
        super(new RangeQuery());
      }

      public RangeQueryBuilder<R> withFrom(Object from) {
        ((GatewayQuery.RangeQuery) this.query).from = from;
        return this;
      }

      public RangeQueryBuilder<R> withTo(Object to) {
        ((GatewayQuery.RangeQuery) this.query).to = to;
        return this;
      }

      public RangeQueryBuilder<R> getBuilder() {
        return this;
      }
    }
  }

  class NotExistsQuery<R> extends BaseQuery<R> {

    public NotExistsQuery() {
      super(QueryType.NOT_EXISTS);
    }

    public static class NotExistsQueryBuilder<R> extends BaseQueryBuilder<NotExistsQueryBuilder<R> , NotExistsQuery<R> , R> {
      public NotExistsQueryBuilder() {
        super(new NotExistsQuery());
      }

      public NotExistsQueryBuilder<R> getBuilder() {
        return this;
      }
    }
  }

  /**
   * Shared base for single-value conditions; value is an untyped Object and stays null until
   * withValue is called.
   */
  abstract class KeyValueQuery<R> extends BaseQuery<R> {
    protected Object value;

    public KeyValueQuery(GatewayQuery.QueryType type) {
      super(type);
    }

    public Object getValue() {
      return value;
    }


    /**
     * Takes the concrete query to fill, e.g. new KeyValueQueryBuilder<>(new
     * EqualsQuery<R>()).withKey("status").withValue("ok").build() yields an EQUALS query on
     * status.
     */
    public static class KeyValueQueryBuilder<Q extends KeyValueQuery<R> , R> extends BaseQuery
        .BaseQueryBuilder<KeyValueQueryBuilder<Q , R> , Q , R> {
      public KeyValueQueryBuilder(Q baseQuery) {
        super(baseQuery);
      }

      public KeyValueQueryBuilder<Q , R> withValue(Object value) {
        ((GatewayQuery.KeyValueQuery) this.query).value = value;
        return this;
      }

      public KeyValueQueryBuilder<Q , R> getBuilder() {
        return this;
      }
    }
  }


  class EqualsQuery<R> extends KeyValueQuery<R> {

    public EqualsQuery() {
      super(QueryType.EQUALS);
    }
  }

  class NotEqualsQuery<R> extends KeyValueQuery<R> {
    public NotEqualsQuery() {
      super(QueryType.NOT_EQUALS);
    }
  }

  class RegexQuery<R> extends KeyValueQuery<R> {

    /**
     * Only the constructor sets this flag and no builder exposes it, so build with new
     * KeyValueQueryBuilder<>(new RegexQuery<R>(true)).
     */
    boolean mustNotCondition = false;

    public RegexQuery() {
      super(QueryType.REGEX);
    }

    public RegexQuery(boolean mustNotCondition) {
      super(QueryType.REGEX);
      this.mustNotCondition = mustNotCondition;
    }

    public boolean getMustNotCondition() {
      return mustNotCondition;
    }

    /** A regex on a keyword field (key "field.keyword"), whose values keep their case. */
    public boolean isKeyword() {
      // For key "name.keyword" this gives true, for "name" false, and for a null key false through
      // the null check rather than an exception.
      return getKey() != null && getKey().endsWith(".keyword");
    }
  }

  class TermsQuery<R> extends BaseQuery<R> {
    /**
     * Stays null until withTerms sets it.
     */
    private Collection<String> terms;

    public TermsQuery() {
      super(QueryType.TERMS);
    }

    /**
     * Lets NotTermsQuery reuse the terms storage while reporting a different QueryType.
     */
    protected TermsQuery(QueryType type) {
      super(type);
    }

    public Collection<String> getTerms() {
      return terms;
    }

    public static class TermsQueryBuilder<R> extends BaseQueryBuilder<TermsQueryBuilder<R> , TermsQuery<R> , R> {
      public TermsQueryBuilder() {
        super(new TermsQuery());
      }

      /**
       * Accepts a NotTermsQuery too, e.g. new TermsQueryBuilder<R>(new
       * NotTermsQuery<R>()).withTerms(list) builds a NOT_TERMS query.
       */
      public TermsQueryBuilder(TermsQuery termsQuery) {super(termsQuery);}

      public TermsQueryBuilder<R> withTerms(Collection<String> terms) {
        ((TermsQuery) query).terms = terms;
        return this;
      }

      public TermsQueryBuilder<R> getBuilder() {return this;}
    }
  }

  class NotTermsQuery<R> extends TermsQuery<R> {
    public NotTermsQuery() {
      super(QueryType.NOT_TERMS);
    }
  }

  class IdsQuery<R> extends BaseQuery<R> {
    private Collection<String> ids;
    /**
     * This String field hides the inherited QueryType type, so inside IdsQuery the name refers to
     * this string and getQueryType still returns IDS.
     */
    private String type;

    public IdsQuery() {
      super(QueryType.IDS);
    }

    public Collection<String> getIds() {
      return this.ids;
    }

    public String getType() {
      return this.type;
    }

    public static class IdsQueryBuilder<R> extends BaseQueryBuilder<IdsQueryBuilder<R> , IdsQuery<R> , R> {
      public IdsQueryBuilder() {
        super(new IdsQuery());
      }

      public IdsQueryBuilder<R> withIds(Collection<String> ids) {
        ((GatewayQuery.IdsQuery) this.query).ids = ids;
        return this;
      }

      public IdsQueryBuilder<R> withType(String type) {
        ((GatewayQuery.IdsQuery) this.query).type = type;
        return this;
      }

      public IdsQueryBuilder<R> getBuilder() {
        return this;
      }
    }
  }

  /**
   * Carries nothing beyond the optional key inherited from BaseQuery.
   */
  class MatchAllQuery<R> extends BaseQuery<R> {

    public MatchAllQuery() {
      super(QueryType.MATCH_ALL);
    }

    public static class MatchAllQueryBuilder<R> extends BaseQueryBuilder<MatchAllQueryBuilder<R> , MatchAllQuery<R> , R> {
      public MatchAllQueryBuilder() {
        super(new MatchAllQuery<R>());
      }

      public MatchAllQueryBuilder<R> getBuilder() {
        return this;
      }
    }

  }

  /**
   * Read-only view of a lower and an upper bound as untyped objects.
   */
  interface IRange {
    Object getFrom();
    Object getTo();
  }
}
