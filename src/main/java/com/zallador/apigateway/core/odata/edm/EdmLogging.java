/*
 * Writes a trace report of the API model objects stored on an ODataAPI. The constructor seeds a
 * buffer with a header, log() appends one section per category through the three helper walkers,
 * and the whole text is emitted as a single trace message. Nothing is built when trace logging is
 * off.
 */
package com.zallador.apigateway.core.odata.edm;

import com.zallador.apigateway.api.model.odata.ActionImport;
import com.zallador.apigateway.api.model.odata.EntitySet;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.FunctionImport;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;

public class EdmLogging {

	private final static PGLoggingResources LOG_RES = new PGLoggingResources(
			EdmLogging.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	private static final String LF = "\n";

	private ODataAPI apiDef;
	/**
	 * Holds the whole report. It is never cleared, so calling log() twice on the same instance
	 * repeats the earlier text.
	 */
	private StringBuilder buf;

	public EdmLogging(ODataAPI apiDef) {
		this.apiDef = apiDef;
		buf = new StringBuilder("ODATA generated objects:\n");
	}

	public void log() {
		// Checked first so the maps are walked only when the output will be used.
		if (LOG_RES.logger().isTraceEnabled()) {
			logEntitySets("EntitySets", "", apiDef.getEntitySets());
			logEntitySets("Singletons", "", apiDef.getSingletons());
			logEntityTypes("Functions", apiDef.getFunctions());
			logEntityTypes("Actions", apiDef.getActions());
			logEntityTypes("EntityTypes", apiDef.getEntityTypes());
			logImports("ActionImports", apiDef.getActionImports());
			logImports("FuntionImports", apiDef.getFunctionImports());
			LOG_RES.logger().traceString(buf.toString());
		}
	}

	/**
	 * A null map writes nothing, while the other sections print NAME NULL. With an empty indent an
	 * entry reads like "  Orders  type: NS.Order, params: 2".
	 */
	private void logEntitySets(String name, String indent, Map<String, EntitySet> sets) {
		if (sets != null) {
			buf.append(indent + name + " (" + sets.size() + "):" + LF);
			sets.entrySet().forEach(
					e -> buf.append(indent + "  " + e.getKey() + "  type: " + e.getValue().getEntityType()
					+ ", params: " + mapsize(e.getValue().getParameters()) + LF));
		}
	}

	/**
	 * Each type line lists its method names, then property and navigation counts, followed by its
	 * navigation properties as a nested Navigation section indented four spaces.
	 */
	private void logEntityTypes(String name, Map<String, EntityType> types) {
		if (types == null) {
			buf.append(name + " NULL" + LF);
		} else {
			buf.append(name + " (" + types.size() + "):" + LF);
			types.entrySet().forEach(e -> {
				EntityType t = e.getValue();
				Map<String, EntitySet> nav = t.getNavigationProperties();
				// A null method map prints as NULL, and a non-null one prints as its key set.
				buf.append("  " + e.getKey() + 
						"  methods: " + (t.getEntityMethods() == null ? "NULL" : t.getEntityMethods().keySet()) + 
						", props: " + mapsize(t.getPropertiesMap()) + 
						", navs: " + mapsize(nav) + LF);
				logEntitySets("Navigation", "    ", nav);
			});
		}
	}

	/**
	 * Picks the target name by runtime type: function imports give their function, action imports
	 * their action, and any other value gives "?".
	 */
	private void logImports(String name, Map<String, ?> imports) {
		if (imports == null) {
			buf.append(name + " NULL" + LF);
		} else {
			buf.append(name + " (" + imports.size() + "):" + LF);
			imports.entrySet().forEach(e -> {
				Object val = e.getValue();
				String n = val instanceof FunctionImport ? ((FunctionImport) val).getFunction() : 
					val instanceof ActionImport ? ((ActionImport) val).getAction() : "?";
				buf.append("  " + e.getKey() + "  name: " + n + LF);
			});
		}
	}

	/**
	 * Returns 0 for a null map, so absent maps print a count instead of failing.
	 */
	private int mapsize(Map m) {
		return m == null ? 0 : m.size();
	}

}
