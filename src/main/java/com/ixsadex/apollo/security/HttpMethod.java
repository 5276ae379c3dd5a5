/*
 * Methods a permission can grant, named as the JAX-RS designators.
 */
package com.ixsadex.apollo.security;

public enum HttpMethod {

    GET, PUT, POST, DELETE, HEAD, OPTIONS, PATCH
}
