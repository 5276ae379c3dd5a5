/*
 * Unit tests of how Util turns JAX-RS Responses into Task objects, lists of them and RESTError
 * instances, plus its trailing-slash helper. Each test builds a Response in memory, with either a
 * byte-stream entity, as a client would receive it, or a map, list or object entity, and then
 * checks the decoded value or the thrown error.
 */
package com.ixsadex.apollo.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class UtilTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The entity is a raw stream, so Util has to read and parse the bytes itself rather than receive
   * an object.
   */
  private static Response json(int status, String body) {
    return Response.status(status).entity(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).build();
  }

  @Test
  void responseToPojoReadsStreamsMapsAndInstances() throws RESTError {
    // The stream is parsed into a Task, and the extra "type" property does not stop the mapping.
    assertEquals("t1", Util.responseToPojo(json(200, "{\"id\":\"t1\",\"type\":\"x\"}"), Task.class, MAPPER).getId());
    assertEquals("t2", Util.responseToPojo(Response.ok(Map.of("id", "t2")).build(), Task.class, MAPPER).getId());
    Task task = new Task();
    // An entity that is already a Task comes back as the same instance rather than a converted
    // copy.
    assertSame(task, Util.responseToPojo(Response.ok(task).build(), Task.class, MAPPER));
    // A null response, unparseable text and a number entity all give null rather than an
    // exception.
    assertNull(Util.responseToPojo(null, Task.class, MAPPER));
    assertNull(Util.responseToPojo(json(200, "not json"), Task.class, MAPPER));
    assertNull(Util.responseToPojo(Response.ok(42).build(), Task.class, MAPPER));
  }

  @Test
  void responseToPojoThrowsTheCarriedErrorForAnyOtherStatus() {
    // Status 201 is not read as success here, so the body is decoded as an error; the error's
    // status is the body's 409, not the response's 201.
    RESTError error = assertThrows(RESTError.class, () -> Util.responseToPojo(
        json(201, "{\"type\":\"RESTError\",\"status\":409,\"errorType\":\"General\",\"message\":\"exists\"}"), Task.class, MAPPER));
    assertEquals(Response.Status.CONFLICT, error.getStatus());
    assertEquals("exists", error.getMessage());
  }

  @Test
  void responseToListOfPojoConvertsEachElement() throws RESTError {
    // Every array element is converted, so index 1 holds the Task with id "b".
    List<Task> tasks = Util.responseToListOfPojo(json(200, "[{\"id\":\"a\"},{\"id\":\"b\"}]"), Task.class, MAPPER);
    assertEquals("b", tasks.get(1).getId());
    assertEquals("c", Util.responseToListOfPojo(Response.ok(List.of(Map.of("id", "c"))).build(), Task.class, MAPPER).get(0).getId());
    // A null response and a non-list entity both give an empty list, not null.
    assertTrue(Util.responseToListOfPojo(null, Task.class, MAPPER).isEmpty());
    assertTrue(Util.responseToListOfPojo(Response.ok("text").build(), Task.class, MAPPER).isEmpty());
    assertThrows(RESTError.class, () -> Util.responseToListOfPojo(
        json(404, "{\"type\":\"RESTError\",\"status\":404,\"message\":\"gone\"}"), Task.class, MAPPER));
  }

  @Test
  void responseToRESTErrorPicksTheErrorClassByType() {
    // The body's "type" field chooses the subclass; here it is RESTValidationError, with its
    // errors list filled in.
    RESTError validation = Util.responseToRESTError(json(400, "{\"type\":\"RESTValidationError\",\"status\":400,"
        + "\"errors\":[{\"property\":\"parserStages\",\"message\":\"no media types\"}]}"), MAPPER);
    assertInstanceOf(RESTValidationError.class, validation);
    assertEquals("parserStages", ((RESTValidationError) validation).getErrors().get(0).getProperty());
    RESTError plain = Util.responseToRESTError(json(500, "{\"type\":\"RESTError\",\"status\":500,\"message\":\"boom\"}"), MAPPER);
    assertEquals(RESTError.class, plain.getClass());
    assertEquals(Response.Status.INTERNAL_SERVER_ERROR, plain.getStatus());
    // For a body that is not JSON, the status comes from the response (502) and the raw text
    // becomes the message.
    RESTError page = Util.responseToRESTError(json(502, "<html>"), MAPPER);
    assertEquals(Response.Status.BAD_GATEWAY, page.getStatus());
    assertEquals("<html>", page.getMessage());
    // With no entity, the message falls back to the reason phrase of the status.
    assertEquals("Service Unavailable", Util.responseToRESTError(Response.status(503).build(), MAPPER).getMessage());
    // A map entity supplies its "message" value directly.
    assertEquals("gone", Util.responseToRESTError(Response.status(404).entity(Map.of("message", "gone")).build(), MAPPER).getMessage());
  }

  @Test
  void stripTrailingSlashRemovesOneSlash() {
    assertEquals("a/b", Util.stripTrailingSlash("a/b/"));
    // Exactly one slash is removed per call, so "a/b//" becomes "a/b/".
    assertEquals("a/b/", Util.stripTrailingSlash("a/b//"));
    assertEquals("a/b", Util.stripTrailingSlash("a/b"));
  }
}
