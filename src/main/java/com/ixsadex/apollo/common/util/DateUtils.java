package com.ixsadex.apollo.common.util;

import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date as an ISO-8601 instant in UTC, e.g. 2024-01-31T12:00:00Z, as Solr date fields take it.
     */
    public static String solrFormat(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }
}
