/*
 * Immutable snapshot of one cache's counters on a named node: hits, misses, size, free space,
 * evictions and a creation time, tagged with the cacheable type. Jackson reads it through the
 * nested Builder. The copy builder lets a caller take an existing snapshot, change a few counters
 * and build a new one.
 */
package com.zallador.apigateway.cache;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.cache.CacheableType;

/**
 * Null fields are left out when writing, and reading always goes through Builder, not the
 * constructor.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_cache", typeName = "cachestatistics")
@JsonDeserialize(builder = GatewayCacheStatistics.Builder.class)
public class GatewayCacheStatistics implements GatewayEntity {

	/**
	 * This id is also what getEntityId returns.
	 */
	@Id
	private final String id;

	private final CacheableType type;

	private final String nodeName;

	private final long cacheHits;

	private final long cacheMisses;

	private final long size;

	private final long free;

	private final long evictionCount;
	
	private final long creationDate;

	/**
	 * Order is id, type, nodeName, hits, misses, size, free, evictions, then the timestamp, which
	 * becomes creationDate. Mixing up size, free and the other long values in calls would still
	 * compile.
	 */
	public GatewayCacheStatistics(String id, CacheableType type, String nodeName, long cacheHits, long cacheMisses,
			long size, long free, long evictionCount, long timestamp) {
		this.id = id;
		this.nodeName = nodeName;
		this.cacheHits = cacheHits;
		this.cacheMisses = cacheMisses;
		this.size = size;
		this.free = free;
		this.evictionCount = evictionCount;
		this.type = type;
		this.creationDate = timestamp;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public String getId() {
		return id;
	}

	public String getNodeName() {
		return nodeName;
	}

	public CacheableType getType() {
		return type;
	}

	public long getCacheHits() {
		return cacheHits;
	}

	public long getCacheMisses() {
		return cacheMisses;
	}

	public long getSize() {
		return size;
	}

	public long getEvictionCount() {
		return evictionCount;
	}

	public long getFree() {
		return free;
	}

	/**
	 * Hidden from JSON so the id is not written a second time beside the id property.
	 */
	@JsonIgnore
	@Override
	public String getEntityId() {
		return id;
	}

	/**
	 * With the default Jackson builder settings, JSON properties map to the with-prefixed methods
	 * and build() makes the object.
	 */
	@JsonPOJOBuilder
	public static class Builder {
		private long cacheHits;

		private long cacheMisses;

		private long size;

		private long evictionCount;

		private long free;

		private String id;

		private String nodeName;
		
		private CacheableType type;

		private long creationDate;

		/**
		 * Fields left unset build as 0 for the long counters and null for id, nodeName and type.
		 */
		public Builder() {}

		/**
		 * Copies all nine fields, including free and creationDate, so a rebuilt copy keeps every
		 * value that was not changed.
		 */
		public Builder(GatewayCacheStatistics statistics) {
			this.cacheHits = statistics.cacheHits;
			this.cacheMisses = statistics.cacheMisses;
			this.size = statistics.size;
			this.evictionCount = statistics.evictionCount;
			this.id = statistics.id;
			this.nodeName = statistics.nodeName;
			this.type = statistics.type;
            this.creationDate = statistics.creationDate;
            this.free = statistics.free;
		}

		public Builder withFree(long free) {
			this.free = free;
			return this;
		}

		public Builder withCreationDate(long timestamp) {
			this.creationDate = timestamp;
			return this;
		}

		public Builder withType(CacheableType type) {
			this.type = type;
			return this;
		}

		public Builder withNodeName(String nodeName) {
			this.nodeName = nodeName;
			return this;
		}

		public Builder withCacheHits(long cacheHits) {
			this.cacheHits = cacheHits;
			return this;
		}

		public Builder withCacheMisses(long cacheMisses) {
			this.cacheMisses = cacheMisses;
			return this;
		}

		public Builder withSize(long size) {
			this.size = size;
			return this;
		}

		public Builder withEvictionCount(long evictionCount) {
			this.evictionCount = evictionCount;
			return this;
		}

		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Passes the fields in the constructor's order. A builder with only withCacheHits(5) set
		 * yields hits 5 and every other counter 0.
		 */
		public GatewayCacheStatistics build() {
			return new GatewayCacheStatistics(this.id, this.type, this.nodeName, this.cacheHits, this.cacheMisses,
					this.size, this.free, this.evictionCount, this.creationDate);
		}

	}
}
