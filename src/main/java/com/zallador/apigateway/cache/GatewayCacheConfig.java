/*
 * Holds the settings for one cache: entity type, size as a percentage, and the statistics and
 * auto-scale flags. It also carries two runtime values, the record count and the cache name.
 * Equality and hashing use only the settings, so two configs that differ only in runtime values
 * are equal.
 */
package com.zallador.apigateway.cache;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.cache.CacheableType;

import io.swagger.annotations.ApiModelProperty;

/**
 * This class encapsulates the configurable information required to create a new cache.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GatewayCacheConfig {

	@ApiModelProperty(name = "cacheableType", value = "Gateway entity object for which the caching needs to configured")
	private CacheableType cacheableType;

	/**
	 * Starts at 100 and is stored as given; nothing here checks its range.
	 */
	@ApiModelProperty(name = "cacheSizeInPercent", value = "Specifies the caching size in percentage")
	private int cacheSizeInPercent = 100;

	@ApiModelProperty(name = "collectStatistics", value = "Specifies whether to collect statistics for the caching")
	private boolean collectStatistics;

	@ApiModelProperty(name = "autoScale", value = "Specifies whether to auto scale caching dynamically")
	private boolean autoScale;

	/**
	 * Runtime values marked transient; equals and hashCode ignore them, but the copy constructor
	 * carries them over.
	 */
	private transient int recordCount;

	private transient String cacheName;

	public GatewayCacheConfig() {
	}

	public GatewayCacheConfig(CacheableType entityType) {
		this.cacheableType = entityType;
	}


	public boolean isAutoScale() {
		return autoScale;
	}

	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}


	public int getCacheSizeInPercent() {
		return cacheSizeInPercent;
	}

	public void setCacheSizeInPercent(int cacheSizeInPercent) {
		this.cacheSizeInPercent = cacheSizeInPercent;
	}

	public boolean isCollectStatistics() {
		return collectStatistics;
	}

	public void setCollectStatistics(boolean collectStatistics) {
		this.collectStatistics = collectStatistics;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public String getCacheName() {
		return cacheName;
	}

	public CacheableType getCacheableType() {
		return cacheableType;
	}

	public void setCacheableType(CacheableType cacheableType) {
		this.cacheableType = cacheableType;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	/**
	 * Compares cacheableType by reference, plus size, statistics and autoScale. A subclass
	 * instance is never equal to a base instance, because the classes must match exactly.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj.getClass() == this.getClass()) {
			GatewayCacheConfig cfg = (GatewayCacheConfig) obj;
			if (this.cacheableType == cfg.cacheableType && this.cacheSizeInPercent == cfg.getCacheSizeInPercent()
					&& this.collectStatistics == cfg.isCollectStatistics() && this.autoScale == cfg.isAutoScale())
				return true;
		}
		return false;
	}

	/**
	 * Copies all six fields, including recordCount and cacheName, so the copy keeps the runtime
	 * state as well as the settings.
	 */
	public GatewayCacheConfig(GatewayCacheConfig that) {
		this.cacheableType = that.cacheableType;
		this.cacheSizeInPercent = that.cacheSizeInPercent;
		this.collectStatistics = that.collectStatistics;
		this.autoScale = that.autoScale;
		this.recordCount = that.recordCount;
		this.cacheName = that.cacheName;
	}
	@Override
	public int hashCode() {

		// Uses only fields that equals also compares, so equal configs hash alike. Throws
		// NullPointerException if cacheableType is null, as with the no-arg constructor.
		return this.cacheableType.hashCode() + this.getCacheSizeInPercent();
	}

	@Override
	public String toString()  {

		// With a size of 50 this gives the cache base name then ",50%" inside brackets. It also
		// needs a non-null cacheableType.
		return "[" + this.cacheableType.getCacheBaseName() + "," + this.cacheSizeInPercent + "%]";
	}

}
