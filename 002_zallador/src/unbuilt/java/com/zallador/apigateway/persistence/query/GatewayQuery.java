/*
 * Builds a query tree that does not depend on any one storage backend; callers assemble it with
 * fluent builders and pass the resulting RootQuery to repository methods such as findRecords,
 * count and deleteByQuery. Each leaf query (range, not-exists, equals, not-equals, regex, terms,
 * not-terms, ids, match-all) and each AND/OR node carries a QueryType tag, so code reading the
 * tree can switch on getQueryType() instead of testing classes. A RootQuery wraps one base query
 * plus an optional post filter, paging window, field list and sort. Every builder edits the single
 * query object it was given or created, and build() returns that same object, not a copy.
 */
package com.zallador.apigateway.persistence.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public interface GatewayQuery {

    public interface Query<R> {
        /**
         * No type in this file overrides this default, so R acts as a result-type marker on the
         * tree (for example Integer for count, Void for deleteByQuery) rather than a value the
         * query holds.
         */
        default R getResult() {
            return null;
        }

        public QueryType getQueryType();
    }

    public abstract class BaseQuery<R> implements Query<R> {
        protected final QueryType type;
        /**
         * There is no setter on the query; key is written only by BaseQueryBuilder.withKey, which
         * can reach the protected field because the builder is nested here.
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
         * T is the concrete builder's own type, so withKey can return getBuilder() and keep
         * subclass methods in the chain: new RangeQueryBuilder<R>().withKey("ts").withFrom(1)
         * compiles because withKey returns RangeQueryBuilder<R>. Every subclass here implements
         * getBuilder as return this.
         */
        public static abstract class BaseQueryBuilder<T extends BaseQueryBuilder<T, Q, R>, Q extends BaseQuery<R>, R> {
            protected Q query;

            public abstract T getBuilder();

            public BaseQueryBuilder(Q baseQuery) {
                query = baseQuery;
            }

            public T withKey(String key) {
                query.key = key;
                return getBuilder();
            }

            /**
             * The returned query is the same instance the builder mutates, so a later withKey on
             * this builder also changes the already-built query.
             */
            public Q build() {
                return query;
            }
        }
    }

    public enum QueryType {
        RANGE,
        EXISTS,
        NOT_EXISTS,
        AND,
        OR,
        EQUALS,
        NOT_EQUALS,
        MATCH_ALL,
        IDS,
        REGEX,
        TERMS,
        NOT_TERMS
    }

    public enum GatewaySortOrder {
        ASC,
        DESC
    }

    /**
     * Immutable pair of field name and direction; both fields are public and final.
     */
    public class SortBy {
        public final String fieldName;
        public final GatewaySortOrder sortOrder;

        public SortBy(final String fieldName,
                       final GatewaySortOrder sortOrder) {
            this.fieldName = fieldName;
            this.sortOrder = sortOrder;
        }
    }

    public class RootQuery<R> {

        private BaseQuery<R> baseQuery;
        private BaseQuery<R> postFilter;
        /**
         * Starts as an empty, non-null list, and the builder only ever appends to it, so repeated
         * calls accumulate fields and duplicates are kept.
         */
        private List<String> includedFields = new ArrayList<>();

        private int from = 0;
        /**
         * from stays 0 and size stays -1 unless withFrom or withSize is called; neither value is
         * range-checked.
         */
        private int size = -1;
        protected SortBy sortBy;

        public int getFrom() {
            return from;
        }

        public List<String> getIncludedFields() {
            return includedFields;
        }

        public BaseQuery<R> getBaseQuery() {
            return baseQuery;
        }

        public int getSize() {
            return size;
        }

        public SortBy getSortBy() {
            return sortBy;
        }

        public BaseQuery<R> getPostFilter() {
            return postFilter;
        }

        public static class RootQueryBuilder<R> {
            RootQuery<R> rootQuery;

            /**
             * Wrapping an existing RootQuery makes every builder call change that object in place,
             * so its other settings are kept and only the touched ones are replaced or extended.
             */
            public RootQueryBuilder(RootQuery<R> rootQuery) {
                this.rootQuery = rootQuery;
            }

            public RootQueryBuilder() {
                rootQuery = new RootQuery<>();
            }

            /**
             * A null array is ignored, but null entries inside a non-null array are still added
             * because Arrays.asList keeps them; includeField, by contrast, skips a null field.
             */
            public RootQueryBuilder<R> withIncludedFields(String[] fields) {
                if (fields == null) return this;

                rootQuery.includedFields.addAll(Arrays.asList(fields));
                return this;
            }

            public RootQueryBuilder<R> includeField(String field) {
                if (field == null) return this;

                rootQuery.includedFields.add(field);
                return this;
            }

            public RootQueryBuilder<R> withFrom(int from) {
                rootQuery.from = from;
                return this;
            }

            public RootQueryBuilder<R> withSize(int size) {
                rootQuery.size = size;
                return this;
            }

            public RootQueryBuilder<R> withSortBy(SortBy sortBy) {
                rootQuery.sortBy = sortBy;
                return this;
            }

            public RootQueryBuilder<R> withQuery(BaseQuery<R> query) {
                rootQuery.baseQuery = query;
                return this;
            }

            public RootQueryBuilder<R> withPostFilter(BaseQuery<R> filter) {
                rootQuery.postFilter = filter;
                return this;
            }

            public RootQuery<R> build() {
                return rootQuery;
            }
        }
    }

    abstract class BooleanQuery<R> extends BaseQuery<R> {
        /**
         * Children keep their insertion order; nothing checks the count, so an AND or OR node may
         * be built with zero or one child.
         */
        List<Query<R>> children = new ArrayList<>();

        public BooleanQuery(QueryType type) {
            super(type);
        }

        public List<Query<R>> getChildQueries() {
            return children;
        }

        /**
         * Unlike the leaf builders this one has no no-argument constructor, so the caller supplies
         * the node, for example new BooleanQueryBuilder<>(new
         * ANDQuery<R>()).withChild(a).withChild(b).build().
         */
        public static class BooleanQueryBuilder<Q extends BooleanQuery<R>, R> extends BaseQuery.BaseQueryBuilder<BooleanQueryBuilder<Q, R>, Q, R> {
            public BooleanQueryBuilder(Q baseQuery) {
                super(baseQuery);
            }

            public BooleanQueryBuilder<Q, R> withChild(Query<R> query) {
                // A null child is dropped silently rather than stored, so the node never holds
                // null children.
                if (query == null) return this;

                ((BooleanQuery)this.query).children.add(query);
                return this;
            }

            @Override
            public BooleanQueryBuilder<Q, R> getBuilder() {
                return this;
            }
        }

    }

    /**
     * ANDQuery and ORQuery add no state; they differ from each other only in the QueryType passed
     * to the shared BooleanQuery constructor.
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

    class RangeQuery<R> extends BaseQuery<R> {

        /**
         * Bounds are untyped Object values and either may be left null; the builder stores
         * whatever it is given without comparing from against to.
         */
        private Object from;
        private Object to;

        public RangeQuery() {
            super(QueryType.RANGE);
        }

        public Object getFrom() {
            return from;
        }

        public Object getTo() {
            return to;
        }

        public static class RangeQueryBuilder<R> extends BaseQuery.BaseQueryBuilder<RangeQueryBuilder<R>, RangeQuery<R>, R> {

            public RangeQueryBuilder() {
                super(new RangeQuery<R>());
            }

            public RangeQueryBuilder<R> withFrom(Object from) {
                query.from = from;
                return this;
            }

            public RangeQueryBuilder<R> withTo(Object to) {
                query.to = to;
                return this;
            }

            @Override
            public RangeQueryBuilder<R> getBuilder() {
                return this;
            }
        }
    }

    /**
     * Carries nothing beyond the key set through withKey; the QueryType tag alone gives its
     * meaning.
     */
    class NotExistsQuery<R> extends BaseQuery<R> {

        public NotExistsQuery() {
            super(QueryType.NOT_EXISTS);
        }

        public static class NotExistsQueryBuilder<R> extends BaseQuery.BaseQueryBuilder<NotExistsQueryBuilder<R>, NotExistsQuery<R>, R> {

            public NotExistsQueryBuilder() {
                super(new NotExistsQuery<>());
            }

            @Override
            public NotExistsQueryBuilder<R> getBuilder() {
                return this;
            }
        }
    }

    /**
     * EqualsQuery, NotEqualsQuery and RegexQuery all reuse this value field and builder, e.g. new
     * KeyValueQueryBuilder<>(new EqualsQuery<R>()).withKey("status").withValue("active").build();
     * the value is not type-checked.
     */
    abstract class KeyValueQuery<R> extends BaseQuery<R> {
        protected Object value;

        public KeyValueQuery(QueryType type) {
            super(type);
        }

        public Object getValue() {
            return value;
        }

        public static class KeyValueQueryBuilder<Q extends KeyValueQuery<R>, R> extends BaseQuery.BaseQueryBuilder<KeyValueQueryBuilder<Q, R>, Q, R> {

            public KeyValueQueryBuilder(Q baseQuery) {
                super(baseQuery);
            }

            public KeyValueQueryBuilder<Q, R> withValue(Object value) {
                query.value = value;
                return this;
            }

            @Override
            public KeyValueQueryBuilder<Q, R> getBuilder() {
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

        public RegexQuery() {
            super(QueryType.REGEX);
        }
    }

    class TermsQuery<R> extends BaseQuery<R> {

        /**
         * withTerms stores the caller's collection by reference, so later changes to that
         * collection show up in the query.
         */
        private Collection<String> terms;

        public TermsQuery() {
            super(QueryType.TERMS);
        }

        /**
         * Lets NotTermsQuery reuse the terms field with a different tag; passing a NotTermsQuery
         * to the TermsQueryBuilder(TermsQuery) constructor builds a NOT_TERMS query with the same
         * withTerms call.
         */
        protected TermsQuery(QueryType type) {
            super(type);
        }

        public Collection<String> getTerms() {
            return terms;
        }

        public static class TermsQueryBuilder<R> extends BaseQuery.BaseQueryBuilder<TermsQueryBuilder<R>, TermsQuery<R>, R> {

            public TermsQueryBuilder() {
                super(new TermsQuery<R>());
            }

            public TermsQueryBuilder(TermsQuery termsQuery) {
                super(termsQuery);
            }

            public TermsQueryBuilder<R> withTerms(Collection<String> terms) {
                query.terms = terms;
                return this;
            }


            @Override
            public TermsQueryBuilder<R> getBuilder() {
                return this;
            }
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
         * This String field hides the inherited QueryType field: getType() returns the value set
         * by withType, while getQueryType() still returns QueryType.IDS from the base class.
         */
        private String type;

        public IdsQuery() {
            super(QueryType.IDS);
        }

        public Collection<String> getIds() {
            return ids;
        }

        public String getType() {
            return type;
        }

        public static class IdsQueryBuilder<R> extends BaseQuery.BaseQueryBuilder<IdsQueryBuilder<R>, IdsQuery<R>, R> {

            public IdsQueryBuilder() {
                super(new IdsQuery<R>());
            }

            public IdsQueryBuilder<R> withIds(Collection<String> ids) {
                query.ids = ids;
                return this;
            }

            public IdsQueryBuilder<R> withType(String type) {
                query.type = type;
                return this;
            }


            @Override
            public IdsQueryBuilder<R> getBuilder() {
                return this;
            }
        }
    }

    /**
     * Takes no parameters beyond the optional key; its IDS, TERMS and other siblings each add
     * their own fields, but this one relies on the MATCH_ALL tag alone.
     */
    class MatchAllQuery<R> extends BaseQuery<R> {
        public MatchAllQuery() {
            super(QueryType.MATCH_ALL);
        }

        public static class MatchAllQueryBuilder<R> extends BaseQuery.BaseQueryBuilder<MatchAllQueryBuilder<R>, MatchAllQuery<R>, R> {

            public MatchAllQueryBuilder() {
                super(new MatchAllQuery<>());
            }

            @Override
            public MatchAllQueryBuilder<R> getBuilder() {
                return this;
            }
        }
    }

}
