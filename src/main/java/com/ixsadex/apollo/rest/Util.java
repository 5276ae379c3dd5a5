package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

  private static final Logger LOG = LoggerFactory.getLogger(Util.class);

  public static String stripTrailingSlash(String s) {
    // Only one slash at the very end is removed: "a/b//" becomes "a/b/".
    return s.replaceAll("/$", "");
  }

  /**
   * Get the Pojo value of a response.  It will read the POJO from the response context.
   * If this thing is not a codec that supports reading the POJO and the object is not of type or
   * an instance of the class type, then we will log an error and return null.
   *
   * @return A Pojo of type clazz, or null
   */
  @SuppressWarnings("unchecked")
  public static <T> T responseToPojo(Response response, Class<T> clazz, ObjectMapper objectMapper)
    throws RESTError {
    Object entity = response == null ? null : response.getEntity();

    // Any status other than 200 is an error here, including other 2xx codes such as 201 or 204. A
    // null response skips this check and yields null.
    if (response != null && response.getStatus() != Response.Status.OK.getStatusCode()) {
      throw responseToRESTError(response, objectMapper);
    }

    if (entity == null) {
      return null;
    } else if (clazz.isInstance(entity)) {
      return (T) entity;
    } else if (entity instanceof InputStream) {
      try {
        return objectMapper.readValue((InputStream) entity, clazz);
      } catch (IOException e) {
        LOG.error(
          "Could not convert Response to {} - {} due to IOException trying to read value",
          clazz.getName(),
          entity,
          e
        );
        return null;
      }
    } else if (entity instanceof Map) {
      return objectMapper.convertValue(entity, clazz);
    } else {
      LOG.error("Could not convert Response to {} - {}", clazz.getName(), entity);
      return null;
    }
  }

  /**
   * Get the Pojo list values of a response.  It will try to read the POJOs from the response
   * context.
   *
   * @return A Pojo List of T, or an empty list
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> responseToListOfPojo(
    Response response,
    Class<T> clazz,
    ObjectMapper objectMapper
  )
    throws RESTError {

    // The status is checked before the entity is touched. A null response gives an empty list, not
    // null.
    if (response != null && response.getStatus() != Response.Status.OK.getStatusCode()) {
      throw responseToRESTError(response, objectMapper);
    }

    Object entity = response == null ? null : response.getEntity();

    List<T> res = new ArrayList<>();

    if (entity == null) {
      return res;
    } else {
      List<Object> listOfMaps;
      if (entity instanceof InputStream) {
        try {
          listOfMaps = objectMapper.readValue((InputStream) entity, List.class);
        } catch (IOException e) {
          LOG.error(
            "Could not convert Response to {} - {} due to IOException trying to read value",
            clazz.getName(),
            entity,
            e
          );
          return res;
        }
      } else if (entity instanceof List) {
        listOfMaps = objectMapper.convertValue(entity, List.class);
      } else {
        LOG.error("Could not convert Response to {} - {}", clazz.getName(), entity);
        return res;
      }

      // Each element is converted on its own, so the list holds instances of clazz rather than raw
      // maps.
      for (Object m : listOfMaps) {
        res.add(objectMapper.convertValue(m, clazz));
      }

      return res;
    }
  }

  public static RESTError responseToRESTError(Response response, ObjectMapper objectMapper) {
    byte[] entityError = new byte[0];
    try {
      // A stream entity is read fully into bytes and any other entity is written as JSON, so it
      // can be parsed twice: once as a map to check "type", then as the concrete error class.
      Object entity = response.getEntity();
      if (entity != null) {
        entityError = entity instanceof InputStream ? IOUtils.toByteArray((InputStream) entity) : objectMapper.writeValueAsBytes(entity);
      }
      Map<String, Object> restErrorMap = objectMapper.readValue(entityError, Map.class);

      if (
        "RESTValidationError".equals(restErrorMap.get("type"))
      ) {
        return objectMapper.readValue(entityError, RESTValidationError.class);
      } else {
        return objectMapper.readValue(entityError, RESTError.class);
      }
    } catch (IOException e) {
      // No body, or one that is not a JSON object, still gives an error with the response's status.
      LOG.error("Couldn't read RESTError from response", e);
      return new RESTError(Response.Status.fromStatusCode(response.getStatus()), Errors.General,
        entityError.length == 0 ? response.getStatusInfo().getReasonPhrase() : new String(entityError, StandardCharsets.UTF_8));
    }
  }
}
