/*
 * Combines two conditions as a logical OR, supplying "<OR>" as the operator string through
 * getSesOperator.
 */
package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

public final class Or
extends LogicalOperator
implements Condition {

  public Or() {
  }

  public Or(Condition a, Condition b) {
    super(a, b);
  }

  protected String getSesOperator() {
    return "<OR>";
  }

}
