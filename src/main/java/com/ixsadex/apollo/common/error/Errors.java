/*
 * Built-in error kinds; RESTError maps JSON errorType names onto these.
 */
package com.ixsadex.apollo.common.error;

public enum Errors implements ErrorType {
    General
}
