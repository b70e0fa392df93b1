/*
 * Supplies the "elasticsearch" section of the exported configuration. When the configured
 * Elasticsearch block is missing or has no hosts, the fallback rebuilds an Elasticsearch model
 * from the elasticSearchConfiguration bean. That model carries connection, sniffing and HTTP
 * settings, optional HTTPS and outbound-proxy blocks, and the tenant id from the
 * tenantInfoProvider bean. Password fields never carry the bean's secret values; they hold fixed
 * reference strings, null or an empty string.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.models.Elasticsearch;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;

public class ElasticsearchConfigReader implements IConfigurationReader {

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		if (configurationContext == null) {
			return;
		}
		// The converter ignores its argument and reads the captured configurationContext; it
		// yields null when there is no gateway config.
		ConfigurationUtils.writeToIData(configurationContext, iData,context -> configurationContext.getApiGatewayConfig() == null ? null:
				configurationContext.getApiGatewayConfig().getElasticsearch(),this,this::needFallBack,this::fallBack);
	}
	
	
	private boolean needFallBack(ConfigurationContext context) {
		// An Elasticsearch block whose hosts are null or empty counts as absent, so a partial
		// block without hosts is replaced wholesale by the bean values.
		return context == null || context.getApiGatewayConfig() == null || context.getApiGatewayConfig().getElasticsearch() == null 
				|| CollectionUtils.eitherNullOrEmpty(context.getApiGatewayConfig().getElasticsearch().getHosts());
	}


	private Elasticsearch fallBack() {
		ElasticSearchConfiguration bean = (ElasticSearchConfiguration) BeanConfigUtil.getInstance()
				.getBean("elasticSearchConfiguration");
		Elasticsearch elasticsearch = new Elasticsearch();
		elasticsearch.setAutostart(String.valueOf(bean.isAutStartES()));
		// Hosts are joined with commas, e.g. ["h1:9240", "h2:9240"] becomes "h1:9240,h2:9240".
		elasticsearch.setHosts(String.join(",", bean.getHosts()));
		// Heap size is converted from bytes to megabytes, e.g. 209715200 / 1048576 gives 200. A
		// value of -1 means unset and maps to 100.
		elasticsearch.setClientHttpResponseSize(bean.getHeapSize() != -1 ? bean.getHeapSize() / (1024 * 1024) : 100);
		
		Elasticsearch.Sniff sniff = new Elasticsearch.Sniff();
		// Sniff fields are filled only when the bean flag equals "true" in any letter case;
		// otherwise an empty Sniff object is still attached.
		if("true".equalsIgnoreCase(bean.getSniffEnabled())) {
			sniff.setEnable("true");
			sniff.setTimeInterval((long) bean.getSniffTimeIntervalInMilliSeconds());
		}
		elasticsearch.setSniff(sniff);
		
		Elasticsearch.Http http = new Elasticsearch.Http();
		http.setConnectionTimeout(bean.getConnectionTimeoutInMilliSeconds());
		http.setKeepAlive(Boolean.toString(bean.getEnableKeepAlive()));
		http.setKeepAliveMaxConnections(bean.getMaxNumOfPersistentConnection());
		http.setKeepAliveMaxConnectionsPerRoute(bean.getMaxNumOfPersistentConnectionPerRoute());
		http.setMaxRetryTimeout(bean.getMaxRetryTimeOut());
		// When a password exists, only a fixed reference string is written, never the password
		// itself; with no password the field is null.
		http.setPassword(CollectionUtils.neitherNullNorEmpty(bean.getEsPassword()) ? "@secure.elasticsearch.http.password":null);
		http.setSocketTimeout(bean.getReadTimeOutInMilliSeconds());
		http.setUsername(CollectionUtils.neitherNullNorEmpty(bean.getEsUserName()) ? bean.getEsUserName():null);
		elasticsearch.setHttp(http);
		
		// The Https block is attached only for the https scheme; for any other scheme the model
		// has no Https section at all.
		if ("https".equalsIgnoreCase(bean.getHTTPScheme())) {
			Elasticsearch.Https https = new Elasticsearch.Https();
			https.setEnabled("true");
			https.setEnforceHostnameVerification(CollectionUtils.neitherNullNorEmpty(bean.getEnableHostNameVerification()) ? bean.getEnableHostNameVerification() : null);
			https.setKeystoreAlias(CollectionUtils.neitherNullNorEmpty(bean.getKeyStoreAliasName()) ? bean.getKeyStoreAliasName() : null);
			https.setKeystoreFilepath(CollectionUtils.neitherNullNorEmpty(bean.getKeyStoreFilePath()) ? bean.getKeyStoreFilePath():null);
			https.setKeystorePassword(CollectionUtils.neitherNullNorEmpty(bean.getKeyStorePassword()) ? "@secure.elasticsearch.http.keystore.password":null);
			https.setTruststoreFilepath(bean.getTrustStoreFilePath());
			// Unlike the keystore password, a missing truststore password becomes an empty string
			// rather than null.
			https.setTruststorePassword(bean.getTrustStorePassword() != null ? "@secure.elasticsearch.http.truststore.password":"");
			elasticsearch.setHttps(https);
		}
		// The OutboundProxy block is attached only when the bean enables it.
		if (bean.getEnableOutBoundProxy()) {
			Elasticsearch.OutboundProxy outboundProxy = new Elasticsearch.OutboundProxy();
			outboundProxy.setEnabled("true");
			outboundProxy.setAlias(bean.getOutboundProxyAliasName());
			elasticsearch.setOutboundProxy(outboundProxy);
		}
		TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance()
				.getBean("tenantInfoProvider");
		elasticsearch.setTenantId(tenantBean.getTenantId());
		return elasticsearch;
	}


	@Override
	public String getKey() {
		return "elasticsearch";
	}

}
