package com.ixsadex.apollo.orchestrator.solvers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureJobScheduleConstraint;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.orchestrator.constraints.QueryParam;
import com.ixsadex.apollo.resources.TestServer;
import com.ixsadex.apollo.stubs.PlatformServicesStandIn;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The solvers against the started program (parsers) and the platform services stand-in, which
 * forwards parsers and apps to the program.
 */
class SolversTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * These fields are shared by all tests, set once in start() and never reset. Objects created by
   * one test stay for later ones, so each test uses its own ids.
   */
  private static PlatformServicesStandIn standIn;
  private static FusionClient program;
  private static FusionClient platform;

  @BeforeAll
  static void start() throws Exception {
    String programUrl = TestServer.start().toString();
    program = new FusionClient(programUrl);
    standIn = PlatformServicesStandIn.start(0, programUrl);
    platform = new FusionClient("http://localhost:" + standIn.getPort() + "/");
  }

  @AfterAll
  static void stop() {
    // Servers are stopped in the reverse of their start order.
    standIn.stop();
    TestServer.stop();
  }

  private static EnsureObjectConstraint ensure(FusionResourceType type, String id) {
    return new EnsureObjectConstraint(FusionResource.of(type, id));
  }

  @Test
  void ensuresParsersFromInstanceTemplateAndIdWithinApps() throws Exception {
    EnsureObjectConstraintSolver solver = new EnsureObjectConstraintSolver(() -> program, MAPPER);
    EnsureObjectConstraint base = ensure(FusionResourceType.PARSER, "base");
    base.setInstance(Map.of("id", "base", "name", "Base"));
    // No parser base exists yet, so the state starts UNSATISFIED. trySolve then creates it from
    // the given instance.
    assertEquals(ConstraintState.UNSATISFIED, solver.getState(base));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(base));
    assertEquals(ConstraintState.SATISFIED, solver.getState(base));

    EnsureObjectConstraint copy = ensure(FusionResourceType.PARSER, "copy");
    copy.setTemplate(FusionResource.of(FusionResourceType.PARSER, "base"));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(copy));
    // The copy made from template base carries base's name "Base", confirmed by reading it
    // directly from the program.
    assertEquals("Base", program.target(ParserClientResource.class).get(r -> r.getEntity("copy")).get().getName());

    EnsureObjectConstraint inApp = ensure(FusionResourceType.PARSER, "in-app");
    inApp.setAppResource(FusionResource.app("shop"));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(inApp));
    assertEquals(ConstraintState.SATISFIED, solver.getState(inApp));
    // The same parser, now asked for within app other, gives UNSATISFIABLE rather than ERROR.
    inApp.setAppResource(FusionResource.app("other"));
    assertEquals(ConstraintState.UNSATISFIABLE, solver.trySolve(inApp));

    EnsureObjectConstraint wrongTemplate = ensure(FusionResourceType.PARSER, "wrong");
    wrongTemplate.setTemplate(FusionResource.of(FusionResourceType.COLLECTION, "base"));
    // A collection template for a parser target yields ERROR, not a created object.
    assertEquals(ConstraintState.ERROR, solver.trySolve(wrongTemplate));
  }

  @Test
  void ensuresObjectsOfOtherServices() {
    EnsureObjectConstraintSolver solver = new EnsureObjectConstraintSolver(() -> platform, MAPPER);
    EnsureObjectConstraint collection = ensure(FusionResourceType.COLLECTION, "products");
    collection.setInstance(Map.of("id", "products", "searchClusterId", "default"));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(collection));
    assertEquals(ConstraintState.SATISFIED, solver.getState(collection));
    // A data source is only checked, never created.
    assertEquals(ConstraintState.ERROR, solver.trySolve(ensure(FusionResourceType.DATASOURCE, "web")));

    EnsureObjectConstraint parser = ensure(FusionResourceType.PARSER, "via-platform");
    parser.setAppResource(FusionResource.app("shop"));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(parser));
    assertEquals(ConstraintState.SATISFIED, new EnsureObjectConstraintSolver(() -> program, MAPPER).getState(parser));
    EnsureObjectConstraint invalid = ensure(FusionResourceType.PARSER, "invalid");
    // The test expects this instance, a tika stage with inheritMediaTypes false, to be refused,
    // giving ERROR.
    invalid.setInstance(Map.of("id", "invalid", "parserStages", List.of(Map.of("type", "tika", "inheritMediaTypes", false))));
    assertEquals(ConstraintState.ERROR, solver.trySolve(invalid));
  }

  @Test
  void deletesObjectsAndStaysSatisfied() {
    EnsureObjectConstraint parser = ensure(FusionResourceType.PARSER, "doomed");
    // The parser is created first so that the non-existence constraint starts UNSATISFIED.
    assertEquals(ConstraintState.SATISFIED, new EnsureObjectConstraintSolver(() -> program, MAPPER).trySolve(parser));
    ObjectNonExistenceConstraintSolver solver = new ObjectNonExistenceConstraintSolver(() -> program, MAPPER);
    ObjectNonExistenceConstraint gone = new ObjectNonExistenceConstraint(parser.getTargetResource());
    assertEquals(ConstraintState.UNSATISFIED, solver.getState(gone));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(gone));
    // A second trySolve on an object that is already gone still returns SATISFIED.
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(gone));

    EnsureObjectConstraint collection = ensure(FusionResourceType.COLLECTION, "old");
    assertEquals(ConstraintState.SATISFIED, new EnsureObjectConstraintSolver(() -> platform, MAPPER).trySolve(collection));
    solver = new ObjectNonExistenceConstraintSolver(() -> platform, MAPPER);
    gone = new ObjectNonExistenceConstraint(collection.getTargetResource());
    // Deletion is requested with this query parameter, and both trySolve and a later getState
    // report SATISFIED.
    gone.setQueryParams(List.of(new QueryParam("collection", "solr", false)));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(gone));
    assertEquals(ConstraintState.SATISFIED, solver.getState(gone));
  }

  @Test
  void schedulesJobUnlessOnlyTheDefaultIsStored() {
    EnsureJobScheduleConstraintSolver solver = new EnsureJobScheduleConstraintSolver(() -> platform);
    JobConfig config = new JobConfig();
    config.setJobResource(FusionResource.of(FusionResourceType.TASK, "nightly"));
    EnsureJobScheduleConstraint constraint = new EnsureJobScheduleConstraint(config);
    assertEquals(ConstraintState.UNSATISFIED, solver.getState(constraint));
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(constraint));
    assertEquals(ConstraintState.SATISFIED, solver.getState(constraint));
    // Once the config is marked default, trySolve still reports SATISFIED, but getState turns
    // UNSATISFIED.
    config.setDefault(true);
    assertEquals(ConstraintState.SATISFIED, solver.trySolve(constraint));
    assertEquals(ConstraintState.UNSATISFIED, solver.getState(constraint));
  }

  @Test
  void failedReadGivesError() throws Exception {
    // Port 0 picks any free port, and a backlog of 0 uses the system default.
    com.sun.net.httpserver.HttpServer failing = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(0), 0);
    failing.createContext("/", exchange -> {
      // Status 500 with length -1 sends no body, so every request made by a solver fails as a
      // server error.
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    failing.start();
    try {
      FusionClient client = new FusionClient("http://localhost:" + failing.getAddress().getPort() + "/");
      EnsureObjectConstraint constraint = ensure(FusionResourceType.PARSER, "any");
      // Both solvers turn the failed request into ERROR instead of throwing.
      assertEquals(ConstraintState.ERROR, new EnsureObjectConstraintSolver(() -> client, MAPPER).trySolve(constraint));
      assertEquals(ConstraintState.ERROR, new ObjectNonExistenceConstraintSolver(() -> client, MAPPER)
          .trySolve(new ObjectNonExistenceConstraint(constraint.getTargetResource())));
    } finally {
      // Stopping in finally frees the port even when an assertion fails. A delay of 0 stops the
      // server at once.
      failing.stop(0);
    }
  }
}
