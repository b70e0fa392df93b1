/*
 * Builds and holds one reverse map per ReverseIndexType, pairing each index type with the mapper
 * that derives keys from entity values. Most types get a plain ReverseMap. The IP range, access
 * profile, JWT claims and resource URI indexes get ReverseMapWithBloomFilter, and access tokens
 * get a OneToOneReverseMap. The maps are created by the constructor, including for the static
 * shared instance. They are looked up either by a single index type or by the index types an
 * entity type declares. This class only constructs the maps and never calls their initialize
 * methods.
 */
package com.zallador.apigateway.core.persistence.handlers.base.multi;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.core.alias.ApiToUrlAliasMapper;
import com.zallador.apigateway.core.manager.RegisteredApplicationManager;
import com.zallador.apigateway.core.persistence.handlers.base.OneToOneReverseMap;
import com.zallador.apigateway.core.persistence.handlers.base.ReverseMap;
import com.zallador.apigateway.core.persistence.handlers.base.ReverseMapWithBloomFilter;
import com.zallador.apigateway.core.security.AccessTokenReader;
import com.zallador.apigateway.core.security.AliasNameMapper;
import com.zallador.apigateway.core.security.OAuth2ScopeMapper;
import com.zallador.apigateway.core.security.OAuth2ScopeNameMapper;
import com.zallador.apigateway.core.security.ResourceURIMapper;
import com.zallador.apigateway.core.tags.APITagsMapper;
import com.zallador.apigateway.core.team.AssetIdToAccessControlListMapper;
import com.zallador.apigateway.core.team.OwnerToApiMapper;
import com.zallador.apigateway.core.team.OwnerToApplicationMapper;
import com.zallador.apigateway.core.team.RuleTypeToRuleMapper;
import com.zallador.apigateway.core.team.TeamToApiMapper;
import com.zallador.apigateway.core.team.TeamToAppMapper;
import com.zallador.apigateway.core.team.TeamToPackageMapper;
import com.zallador.apigateway.core.team.TeamToPlanMapper;
import com.zallador.apigateway.core.user.locale.UserLocaleMapper;
import com.zallador.pg.mediators.enforce.appfinders.APIKeyBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.AudienceMapper;
import com.zallador.pg.mediators.enforce.appfinders.ClientIdMapper;
import com.zallador.pg.mediators.enforce.appfinders.ClientSSLCertificateBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.HTTPHeadersBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.HostNameBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.IPV4RangeBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.IPV6RangeBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.JSOriginMapper;
import com.zallador.pg.mediators.enforce.appfinders.JWTClaimsMapper;
import com.zallador.pg.mediators.enforce.appfinders.PayloadIdentifierBasedAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.TokenAppFinder;
import com.zallador.pg.mediators.enforce.appfinders.UsernameBasedAppFinder;
import com.zallador.pg.security.strategy.StrategyMapper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ReverseMapFactory implements IReverseMapFactory {

	/**
	 * A ConcurrentHashMap, so threads can look up maps without extra locking.
	 */
	Map<ReverseIndexType, IReverseMap> reverseMaps = new ConcurrentHashMap<>();

	/**
	 * Built when the class loads, which fills its maps through the constructor.
	 */
	private static final ReverseMapFactory instance = new ReverseMapFactory();

	/**
	 * Because the constructor is public, other factories can exist alongside the shared one, each
	 * holding its own separate set of map instances.
	 */
	public ReverseMapFactory() {
		initialize();
	}

	public static ReverseMapFactory getInstance() {
		return instance;
	}

	/**
	 * Marked final because the constructor calls it. Registering a type a second time would
	 * replace its map, since put overwrites the existing value.
	 */
	public final void initialize() {

		ReverseIndexType registeredApis = ReverseIndexType.registeredApis;
		reverseMaps.put(registeredApis,
				new ReverseMap(registeredApis, new RegisteredApplicationManager.RegisteredAPIsReverseMapper()));
				
		reverseMaps.put(ReverseIndexType.apiKey,
				new ReverseMap(ReverseIndexType.apiKey, APIKeyBasedAppFinder.getInstance()));

		// The Bloom-filter variant lets lookups for keys that were never indexed return empty
		// without reaching the stored index.
		reverseMaps.put(ReverseIndexType.ipV4AddressRange,
				new ReverseMapWithBloomFilter(ReverseIndexType.ipV4AddressRange, IPV4RangeBasedAppFinder.getInstance()));

		reverseMaps.put(ReverseIndexType.ipV6AddressRange,
				new ReverseMapWithBloomFilter(ReverseIndexType.ipV6AddressRange, IPV6RangeBasedAppFinder.getInstance()));

		reverseMaps.put(ReverseIndexType.hostNameAddress,
				new ReverseMap(ReverseIndexType.hostNameAddress, HostNameBasedAppFinder.getInstance()));

		reverseMaps.put(ReverseIndexType.username,
				new ReverseMap(ReverseIndexType.username, new UsernameBasedAppFinder.UsernameMapper()));

		reverseMaps.put(ReverseIndexType.accessProfile, new ReverseMapWithBloomFilter(ReverseIndexType.accessProfile,
				new UsernameBasedAppFinder.AccessProfileMapper()));

		// The trailing true makes this map transitive, so ReverseMapWithBloomFilter.index reads
		// old keys from the stored entries for the id instead of from the old value.
		reverseMaps.put(ReverseIndexType.jwtClaims, new ReverseMapWithBloomFilter(ReverseIndexType.jwtClaims,
				new JWTClaimsMapper(
						new ClientIdMapper(
								ClientIdMapper.getStrategySupplier()),
						new AudienceMapper(
								ClientIdMapper.getStrategySupplier())),
				true));

		reverseMaps.put(ReverseIndexType.httpsCertificate,
				new ReverseMap(ReverseIndexType.httpsCertificate, ClientSSLCertificateBasedAppFinder.getInstance()));

		reverseMaps.put(ReverseIndexType.payloadElement,
				new ReverseMap(ReverseIndexType.payloadElement, PayloadIdentifierBasedAppFinder.getInstance()));

		reverseMaps.put(ReverseIndexType.token, new ReverseMap(ReverseIndexType.token, TokenAppFinder.getInstance()));

		reverseMaps.put(ReverseIndexType.jsOrigin,
				new ReverseMap(ReverseIndexType.jsOrigin, new JSOriginMapper()));

		reverseMaps.put(ReverseIndexType.locale,
				new ReverseMap(ReverseIndexType.locale, new UserLocaleMapper()));

		// Passes true as the transitive flag, as the jwtClaims and apiToUrlAlias maps also do.
		reverseMaps.put(ReverseIndexType.clientId,
				new ReverseMap(ReverseIndexType.clientId,
						new ClientIdMapper(
								ClientIdMapper.getStrategySupplier()),
						true));

		reverseMaps.put(ReverseIndexType.strategies,
				new ReverseMap(ReverseIndexType.strategies, new StrategyMapper()));

		reverseMaps.put(ReverseIndexType.resourceUris,
				new ReverseMapWithBloomFilter(ReverseIndexType.resourceUris,
						new ResourceURIMapper(
								ResourceURIMapper.getOAuth2ScopeSupplier())));

		reverseMaps.put(ReverseIndexType.oAuth2Scopes,
				new ReverseMap(ReverseIndexType.oAuth2Scopes, new OAuth2ScopeMapper()));

		reverseMaps.put(ReverseIndexType.oAuth2ScopeName,
				new ReverseMap(ReverseIndexType.oAuth2ScopeName, new OAuth2ScopeNameMapper()));

		// Fully qualified because another AudienceMapper is imported from the appfinders package.
		reverseMaps.put(ReverseIndexType.audience,
				new ReverseMap(ReverseIndexType.audience, new com.zallador.apigateway.core.security.AudienceMapper()));

		reverseMaps.put(ReverseIndexType.teamToApi,
				new ReverseMap(ReverseIndexType.teamToApi, new TeamToApiMapper()));
		reverseMaps.put(ReverseIndexType.teamToApp,
				new ReverseMap(ReverseIndexType.teamToApp, new TeamToAppMapper()));
		reverseMaps.put(ReverseIndexType.teamToPackage,
				new ReverseMap(ReverseIndexType.teamToPackage, new TeamToPackageMapper()));
		reverseMaps.put(ReverseIndexType.teamToPlan,
				new ReverseMap(ReverseIndexType.teamToPlan, new TeamToPlanMapper()));
		reverseMaps.put(ReverseIndexType.ownerToApi,
				new ReverseMap(ReverseIndexType.ownerToApi, new OwnerToApiMapper()));
		reverseMaps.put(ReverseIndexType.ownerToApplication,
				new ReverseMap(ReverseIndexType.ownerToApplication, new OwnerToApplicationMapper()));
		reverseMaps.put(ReverseIndexType.assetIdToAccessControlList,
				new ReverseMap(ReverseIndexType.assetIdToAccessControlList, new AssetIdToAccessControlListMapper()));
		reverseMaps.put(ReverseIndexType.ruleTypeToRule,
				new ReverseMap(ReverseIndexType.ruleTypeToRule, new RuleTypeToRuleMapper()));

		reverseMaps.put(ReverseIndexType.aliasName,
				new ReverseMap(ReverseIndexType.aliasName, new AliasNameMapper()));
		reverseMaps.put(ReverseIndexType.httpHeaders, new ReverseMap(ReverseIndexType.httpHeaders, HTTPHeadersBasedAppFinder.getInstance()));
		reverseMaps.put(ReverseIndexType.apiTags, new ReverseMap(ReverseIndexType.apiTags, new APITagsMapper()));
		reverseMaps.put(ReverseIndexType.apiToUrlAlias, new ReverseMap(ReverseIndexType.apiToUrlAlias, new ApiToUrlAliasMapper(),true));
		// Besides the mapper, the one-to-one map takes an AccessTokenReader and
		// MaterializedToken's id function.
		reverseMaps.put(ReverseIndexType.accessToken, new OneToOneReverseMap<>(ReverseIndexType.accessToken, MaterializedToken.getMapper(),  new AccessTokenReader(),MaterializedToken.getIdOf()));
	}

	@Override
	public <V> IReverseMap<V> getReverseMap(ReverseIndexType indexType) {
		// Returns null for an index type with no registered map; the raw stored map is returned as
		// the requested generic type without a check.
		return reverseMaps.get(indexType);
	}

	@SuppressWarnings("unchecked")
	public <V> Collection<IReverseMap<V>> getReverseMaps(GatewayEntityType entityType) {
		// Results follow the order of the entity type's index list, and an index type with no
		// registered map contributes a null element.
		return (Collection) entityType.getReverseIndexes().stream()
				.map(indexType -> (ReverseMap) reverseMaps.get(indexType))
				.collect(Collectors.toList());
	}

	public Collection<IReverseMap> getReverseMaps() {
		// Returns the live values view of the concurrent map, so it reflects later puts and
		// removals.
		return this.reverseMaps.values();
	}

}
