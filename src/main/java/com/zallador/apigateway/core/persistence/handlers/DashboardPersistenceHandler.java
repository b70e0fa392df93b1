/*
 * Reads dashboard records through a repository injected by setter, selecting records whose type
 * field equals "dashboard" and requesting only the title and saved-object meta fields. The
 * repository must be set before fetchAllDashboards is called.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.dashboard.Dashboard;
import com.zallador.apigateway.core.datastore.repo.DashboardRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery.RootQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.TermsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.TermsQuery.TermsQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DashboardPersistenceHandler {
	
	public static final String BEAN_NAME = "dashboardPersistenceHandler";
	
	private DashboardRepository dashboardRepository;

	public DashboardRepository getDashboardRepository() {
		return dashboardRepository;
	}

	public void setDashboardRepository(DashboardRepository dashboardRepository) {
		this.dashboardRepository = dashboardRepository;
	}

	public List<Dashboard> fetchAllDashboards() {
		DashboardRepository repository = getDashboardRepository();
		// Only dashboard.title and dashboard.kibanaSavedObjectMeta are requested for each record,
		// so callers should not rely on other Dashboard fields.
		RootQuery<Dashboard> query = new RootQueryBuilder().withIncludedFields(new String[] { "dashboard.title", "dashboard.kibanaSavedObjectMeta" })
				.withQuery(getDashboardQuery()).build();
		List<Dashboard> list = repository.findRecords(query);
		return list;
	}
	
	/**
	 * Generic so that any record type can reuse the same query; the cast is unchecked. It matches
	 * records whose "type" key holds the single term "dashboard".
	 */
	public static <R> TermsQuery<R> getDashboardQuery() {
		TermsQuery<R> query = (TermsQuery<R>) ((TermsQueryBuilder) new TermsQueryBuilder().withKey("type"))
				.withTerms(new ArrayList<String>(Collections.singleton("dashboard"))).build();
		return query;
	}
}
