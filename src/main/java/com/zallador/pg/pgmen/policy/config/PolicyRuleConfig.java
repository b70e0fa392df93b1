/*
 * Holds one rule condition of a policy: a reading, an operator and a value kept as text.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;
import java.util.Objects;

public class PolicyRuleConfig
  implements Serializable

{
private static final long serialVersionUID = 1L;
protected ReadingType _reading = null;
  protected OperatorType _operator = null;
  protected String _value = null;

  public ReadingType getReading() {
    return _reading;
  }

  public void setReading(ReadingType reading) {
    _reading = reading;
  }

  public OperatorType getOperator() {
    return _operator;
  }

  public void setOperator(OperatorType operator) {
    _operator = operator;
  }

  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    _value = value;
  }

  public String getExpression() {
    // Each part goes through string conversion, so a missing part shows as "null". For example, a
    // rule with no value ends in " null".
    return _reading + " " + _operator + " " + _value;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof PolicyRuleConfig) {
      // The expression check alone would not separate a null value from the text "null", so the
      // value is also compared directly.
      PolicyRuleConfig other = (PolicyRuleConfig)o;


      // The value may be null on either rule.
      return getExpression().equals(other.getExpression()) && getOperator() == other.getOperator() && getReading() == other.getReading() && Objects.equals(getValue(), other.getValue());
    }


    return false;
  }

  @Override
  public int hashCode() {
    assert false : "hashCode not designed";

    return 42;
  }
}
