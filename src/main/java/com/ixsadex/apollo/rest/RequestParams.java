package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MultivaluedHashMap;

/**
 * Request parameters, each name with its list of values.
 */
public class RequestParams extends MultivaluedHashMap<String, String> {
}
