package com.ixsadex.apollo.orchestrator.constraints;

public class ConstraintQueryParamHelper {

  private ConstraintQueryParamHelper() {
  }

  /**
   * The value of the constraint's query param with this namespace and name as a boolean (a Boolean
   * or its string form), or defaultValue when there is no such param.
   */
  public static boolean getQueryParamBooleanValue(Constraint constraint, String namespace, String name,
                                                  boolean defaultValue) {
    for (QueryParam qp : constraint.getQueryParams()) {
      if (namespace.equals(qp.getNamespace()) && name.equals(qp.getParam()) && qp.getValue() != null) {
        return qp.getValue() instanceof Boolean ? (Boolean) qp.getValue() : Boolean.parseBoolean(qp.getValue().toString());
      }
    }
    return defaultValue;
  }
}
