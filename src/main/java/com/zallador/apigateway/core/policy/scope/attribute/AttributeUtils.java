package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Operator;
import com.zallador.apigateway.core.policy.scope.IAttributeVerifier;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.EqualsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.NotEqualsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RangeQuery.RangeQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.RegexQuery;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * <p>
 * The Class AttributeUtils.
 */
public class AttributeUtils {

	/**
	 * Method to identify support of operator for a particular condition
	 * 
	 * @param condition: condition for which support to be identified
	 * @return boolean: true if condition supports
	 */
	public static boolean isOperationSupported(Attribute condition) {
		// The verifier is looked up by bean name on every call. A bean of another type throws
		// ClassCastException at this cast.
		IAttributeVerifier attributeVerifier = (IAttributeVerifier) BeanConfigUtil.getInstance().getBean("attributeVerifier");
		return attributeVerifier.verifyAttributeOperator(condition);
	}

	/**
	 * <p>
	 * Method to generate persistence queries. Supported operators are
	 * {@link Operator}:
	 * </p>
	 * 
	 * <pre>
	 * 	{@link Operator#EQUALS}
	 *  {@link Operator#NOT_EQUALS}
	 *  {@link Operator#LESS_THAN}
	 *  {@link Operator#STARTS_WITH}
	 *  {@link Operator#NOT_STARTS_WITH}
	 *  {@link Operator#ENDS_WITH}
	 *  {@link Operator#CONTAINS}
	 *  {@link Operator#NOT_CONTAINS}
	 * 	{@link Operator#GREATER_THAN}
	 *  </pre>
	 * 
	 * @param operation: operator for which query to be generated
	 * @param name:      key for which query to be generated
	 * @param value:     value for which query to be generated
	 * @return {@link com.zallador.apigateway.persistence.query.GatewayQuery.Query}
	 */
	public static <R> GatewayQuery.Query<R> getQueryBuilder(Operator operation, String name, Object value) {
		// A null operation throws NullPointerException. Every regex case calls value.toString(),
		// so value must be non-null there.
		switch (operation) {
			case EQUALS:
				return new KeyValueQueryBuilder<>(new EqualsQuery<R>()).withValue(value).withKey(name).build();
			case NOT_EQUALS:
				return new KeyValueQueryBuilder<>(new NotEqualsQuery<R>()).withValue(value).withKey(name).build();
			case CONTAINS:
				// The value is lower-cased and wrapped, so "Pet" becomes ".*pet.*".
				return new KeyValueQueryBuilder<>(new RegexQuery<R>()).withValue(".*" + escapeRegex(value.toString().toLowerCase()) + ".*")
						.withKey(name).build();
			case NOT_CONTAINS:
				// Only the true flag on RegexQuery separates this from CONTAINS.
				return new KeyValueQueryBuilder<>(new RegexQuery<R>(true)).withValue(".*" + escapeRegex(value.toString().toLowerCase()) + ".*")
						.withKey(name).build();
			case STARTS_WITH:
				// This is anchored at the start with no leading wildcard, so "Pet" becomes
				// "pet.*".
				return new KeyValueQueryBuilder<>(new RegexQuery<R>()).withValue(escapeRegex(value.toString().toLowerCase()) + ".*").withKey(name)
						.build();
			case NOT_STARTS_WITH:
				return new KeyValueQueryBuilder<>(new RegexQuery<R>(true)).withValue(escapeRegex(value.toString().toLowerCase()) + ".*")
						.withKey(name).build();
			case ENDS_WITH:
				// "Pet" becomes ".*pet", with no trailing wildcard.
				return new KeyValueQueryBuilder<>(new RegexQuery<R>()).withValue(".*" + escapeRegex(value.toString().toLowerCase()))
						.withKey(name).build();
			case GREATER_THAN:
				// GREATER_THAN sets only the lower bound and LESS_THAN only the upper bound. The
				// other end of the range is left open.
				return new RangeQueryBuilder<R>().withKey(name).withFrom(value).build();
			case LESS_THAN:
				return new RangeQueryBuilder<R>().withKey(name).withTo(value).build();
			default:
				throw new UnsupportedOperationException();
		}
	}

	private static String escapeRegex(String text) {
		StringBuilder escaped = new StringBuilder(text.length() * 2);
		for (char c : text.toCharArray()) {
			if (!Character.isLetterOrDigit(c)) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}
}
