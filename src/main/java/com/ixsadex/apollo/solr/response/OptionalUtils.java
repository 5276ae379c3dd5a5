package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

public class OptionalUtils {

  /**
   * A number as a long, or a string holding one (XML attributes and text); anything else is
   * absent.
   */
  public static Optional<Long> castToLong(Optional<Object> value) {
    if (!value.isPresent()) {
      return Optional.absent();
    }
    Object v = value.get();
    if (v instanceof Number) {
      return Optional.of(((Number) v).longValue());
    }
    if (v instanceof String) {
      try {
        return Optional.of(Long.parseLong(((String) v).trim()));
      } catch (NumberFormatException e) {
        return Optional.absent();
      }
    }
    return Optional.absent();
  }
}
