/*
 * An exception that carries an HTTP status and an error kind and round-trips through JSON.
 * Autodetection is off, so only the @JsonProperty members are written: type, status, errorType and
 * message; getStatus and getErrorType are not written. Reading goes through the package-private
 * creator, which maps the numeric status and the errorType name back to objects.
 */
package com.ixsadex.apollo.common.error;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Arrays;

import javax.ws.rs.core.Response;

/**
 * An error answered with an HTTP status. As JSON:
 * {"type":"RESTError","status":404,"errorType":"General","message":"..."}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"type", "status", "errorType", "message"})
public class RESTError extends Exception {

    private final Response.Status status;
    private final ErrorType errorType;

    public RESTError(Response.Status status, ErrorType errorType, String message) {
        super(message);
        this.status = status;
        this.errorType = errorType;
    }

    public RESTError(Response.Status status, ErrorType errorType, Throwable cause) {
        // With a null cause the message is null; otherwise it is the cause's message, which may
        // itself be null.
        super(cause == null ? null : cause.getMessage(), cause);
        this.status = status;
        this.errorType = errorType;
    }

    @JsonCreator
    RESTError(@JsonProperty("status") int status,
              @JsonProperty("errorType") String errorType,
              @JsonProperty("message") String message) {
        // Response.Status.fromStatusCode gives null for a code it does not name, and statusCode()
        // then writes such an error back out as 500.
        this(Response.Status.fromStatusCode(status), errorType(errorType), message);
    }

    /**
     * Resolves a name read from JSON to the Errors constant of that name, or else to a type that
     * only carries the name.
     */
    static ErrorType errorType(String name) {
        if (name == null) {
            return null;
        }
        // For example, "General" resolves to Errors.General, while an unknown "Timeout" becomes a
        // lambda whose name() returns "Timeout", so the name survives a read and a write.
        return Arrays.stream(Errors.values()).filter(e -> e.name().equals(name)).findFirst()
                .map(ErrorType.class::cast).orElse(() -> name);
    }

    public Response.Status getStatus() {
        return status;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @JsonProperty("type")
    String type() {
        // Uses the runtime class, so a subclass writes its own simple name here.
        return getClass().getSimpleName();
    }

    @JsonProperty("status")
    int statusCode() {
        return status == null ? 500 : status.getStatusCode();
    }

    @JsonProperty("errorType")
    String errorTypeName() {
        return errorType == null ? null : errorType.name();
    }

    @Override
    @JsonProperty("message")
    public String getMessage() {
        return super.getMessage();
    }
}
