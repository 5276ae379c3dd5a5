/*
 * Keeps a remote resource absent. getState looks the resource up by id through a FusionClient
 * target: a successful read means it still exists (UNSATISFIED), a 404 means it is gone
 * (SATISFIED), and any other status gives ERROR. trySolve runs that check first and sends a delete
 * only when the state is UNSATISFIED; a delete that succeeds or returns 404 counts as SATISFIED.
 * Both entry points switch on the target's resource type to a per-type helper that supplies the
 * client resource class and the read or delete call. Collection and datasource deletes also read
 * boolean flags from the constraint's query params.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintQueryParamHelper;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

/**
 * Solver for ObjectNonExistenceConstraint; it holds no per-constraint state, so every call goes
 * back to the remote service for the current answer.
 */
public class ObjectNonExistenceConstraintSolver implements Solver<ObjectNonExistenceConstraint> {

  /**
   * Each getState and ensure call asks this provider for a client once, then builds a single typed
   * target from it.
   */
  private final Provider<FusionClient> fusionClientProvider;
  private final ObjectMapper objectMapper;

  // Name of the constraint "namespace" for collection deletion,
  // for query params
  private static final String COLLECTION_NAMESPACE = "collection";

  // Name of the constraint "namespace" for datasource deletion,
  // for query params
  private static final String DATASOURCE_NAMESPACE = "datasource";

  /**
   * Package-private constructor, so instances come from the injector.
   */
  @Inject
  ObjectNonExistenceConstraintSolver(Provider<FusionClient> fusionClientProvider, ObjectMapper objectMapper) {
    this.fusionClientProvider = fusionClientProvider;
    this.objectMapper = objectMapper;
  }

  @Override
  public Class<ObjectNonExistenceConstraint> getConstraintType() {
    return ObjectNonExistenceConstraint.class;
  }

  /**
   * Makes at most two remote calls: one read and, if needed, one delete. The delete's response
   * alone decides the result, with no second read. SATISFIED and ERROR from the read are returned
   * unchanged, so a resource already absent is never deleted.
   */
  @Override
  public ConstraintState trySolve(ObjectNonExistenceConstraint constraint) {
    ConstraintState currentState = getState(constraint);
    if (currentState.equals(ConstraintState.UNSATISFIED)) {
      // try to make it happen
      switch (constraint.getTargetResource().getType()) {
        case COLLECTION:
          return ensureCollection(constraint);
        case PARSER:
          return ensureParser(constraint);
        case INDEX_PIPELINE:
          return ensureIndexPipeline(constraint);
        case INDEX_PROFILE:
          return ensureIndexProfile(constraint);
        case QUERY_PIPELINE:
          return ensureQueryPipeline(constraint);
        case QUERY_PROFILE:
          return ensureQueryProfile(constraint);
        case DATASOURCE:
          return ensureDataSource(constraint);
        case SPARK_JOB:
          return ensureSparkJob(constraint);
        case EXPERIMENT:
          return ensureExperiment(constraint);
        case CUSTOM_RULE_TYPE:
          return ensureCustomRuleType(constraint);
        case GROUP:
          return ensureGroup(constraint);
        case TASK:
          return ensureTask(constraint);
        case APPKIT_APP:
          return ensureAppkitApp(constraint);
        case BLOB:
          return ensureBlob(constraint);
        // Types without a delete helper give ERROR rather than throwing.
        default:
          return ConstraintState.ERROR;
      }
    } else {
      return currentState;
    }
  }

  /**
   * Read-only check. It never deletes, even when the resource is found.
   */
  @Override
  public ConstraintState getState(ObjectNonExistenceConstraint constraint) {
    switch (constraint.getTargetResource().getType()) {
      case COLLECTION:
        return getCollectionState(constraint);
      case PARSER:
        return getParserState(constraint);
      case INDEX_PIPELINE:
        return getIndexPipelineState(constraint);
      case INDEX_PROFILE:
        return getIndexProfileState(constraint);
      case QUERY_PIPELINE:
        return getQueryPipelineState(constraint);
      case QUERY_PROFILE:
        return getQueryProfileState(constraint);
      case DATASOURCE:
        return getDataSourceState(constraint);
      case SPARK_JOB:
        return getSparkJobState(constraint);
      case EXPERIMENT:
        return getExperimentState(constraint);
      case CUSTOM_RULE_TYPE:
        return getCustomRuleTypeState(constraint);
      case GROUP:
        return getGroupState(constraint);
      case TASK:
        return getTaskState(constraint);
      case APPKIT_APP:
        return getAppkitAppState(constraint);
      case BLOB:
        return getBlobState(constraint);
      default:
        return ConstraintState.ERROR;
    }
  }

  /**
   * Each of these helpers passes the type it serves as expectedType. The generic getState then
   * checks it against the constraint's own type, so pairing a helper with the wrong client class
   * fails fast.
   */
  private ConstraintState getBlobState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.BLOB, BlobClientResource.class, (r) -> r.getBlobMetadata(constraint.getTargetResource().getId()));
  }

  private ConstraintState getCollectionState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.COLLECTION, CollectionClientResource.class, (r) -> r.getCollection(constraint.getTargetResource().getId()));
  }

  private ConstraintState getParserState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.PARSER, ParserClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getIndexPipelineState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.INDEX_PIPELINE, IndexPipelineClientResource.class, (r) -> r.getPipeline(constraint.getTargetResource().getId()));
  }

  private ConstraintState getIndexProfileState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.INDEX_PROFILE, IndexProfileCRUDClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getQueryPipelineState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.QUERY_PIPELINE, QueryPipelineClientResource.class, (r) -> r.getPipeline(constraint.getTargetResource().getId()));
  }

  private ConstraintState getQueryProfileState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.QUERY_PROFILE, QueryProfileCRUDClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getDataSourceState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.DATASOURCE, ConnectorsClientResource.class, (r) -> r.getDataSource(constraint.getTargetResource().getId()));
  }

  private ConstraintState getSparkJobState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.SPARK_JOB, SparkClientResource.class, (r) -> r.getConfiguration(constraint.getTargetResource().getId()));
  }

  private ConstraintState getExperimentState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.EXPERIMENT, ExperimentClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getCustomRuleTypeState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.CUSTOM_RULE_TYPE, CustomRuleTypeCRUDClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getGroupState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.GROUP, ObjectGroupClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getTaskState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.TASK, TaskClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getAppkitAppState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.APPKIT_APP, AppkitClientResource.class, (r) -> r.getEntity(constraint.getTargetResource().getId()));
  }

  /**
   * R is the client resource interface the target is built for, and T is the payload of the read.
   * The payload is discarded and only the response status is used.
   */
  private <R, T> ConstraintState getState(ObjectNonExistenceConstraint constraint,
                                          FusionResourceType expectedType,
                                          Class<R> resourceClass, FusionTarget.RequestCallable<R, T> requestCallable) {
    FusionResource targetResource = constraint.getTargetResource();
    // A mismatch throws IllegalArgumentException from Guava's Preconditions instead of returning
    // ERROR.
    Preconditions.checkArgument(targetResource.getType().equals(expectedType), "Expected " +
        expectedType.getPrettyName() + " resource, but found" + targetResource.getType());
    FusionTarget<R> target = fusionClientProvider.get()
        .target(resourceClass);
    // Unlike ensure, this read adds none of the constraint's query params to the target.
    FusionValueResponse<T> resp = target.get(requestCallable);
    return checkResponseToState(resp);
  }

  /**
   * The mapping is inverted because the goal is absence. For example, a 200 for the read gives
   * UNSATISFIED, so trySolve goes on to delete. A 404 gives SATISFIED. A 403 or 500 gives ERROR,
   * and trySolve then returns it without trying a delete.
   */
  private ConstraintState checkResponseToState(FusionValueResponse<?> response) {
    if (response.isSuccessful()) {
      return ConstraintState.UNSATISFIED;
    } else if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
      return ConstraintState.SATISFIED;
    } else {
      return ConstraintState.ERROR;
    }
  }

  /**
   * The three flags come from query params in the collection namespace, each read with true as the
   * last helper argument. Their values are captured in the lambda below before the request runs.
   */
  private ConstraintState ensureCollection(ObjectNonExistenceConstraint constraint) {
    boolean deleteFromSolr = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint,
        COLLECTION_NAMESPACE, "solr", true);
    boolean purge = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE,"purge", true);
    boolean deletePipelines = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE, "pipelines", true);
    // The lambda is curried. The outer function takes the id and returns a RequestRunnable that
    // calls the delete on the resource proxy r, passing the flags and the default If-Match header.
    return ensure(constraint, CollectionClientResource.class, (i) -> (r) -> r.deleteCollection(i, deleteFromSolr,
        purge, deletePipelines, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureParser(ObjectNonExistenceConstraint constraint) {
    // The plain entity deletes below differ only in the client class and method name. Each sends
    // IfMatchHeader.DEFAULT.
    return ensure(constraint, ParserClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureIndexPipeline(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, IndexPipelineClientResource.class, (i) -> (r) -> r.deletePipeline(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureIndexProfile(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, IndexProfileCRUDClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureQueryPipeline(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, QueryPipelineClientResource.class, (i) -> (r) -> r.deletePipeline(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureQueryProfile(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, QueryProfileCRUDClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  /**
   * The datasource removal reads force and remove_output from the datasource namespace in the same
   * way as the collection flags.
   */
  private ConstraintState ensureDataSource(ObjectNonExistenceConstraint constraint) {
    boolean force = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, DATASOURCE_NAMESPACE, "force",
        true);
    boolean removeOutput = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, DATASOURCE_NAMESPACE, "remove_output", true);
    return ensure(constraint, ConnectorsClientResource.class, (i) -> (r) -> r.removeDataSource(i, force, removeOutput));
  }

  private ConstraintState ensureSparkJob(ObjectNonExistenceConstraint constraint) {
    // The Spark configuration delete takes only the id and sends no If-Match header.
    return ensure(constraint, SparkClientResource.class, (i) -> (r) -> r.deleteConfiguration(i));
  }

  private ConstraintState ensureExperiment(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, ExperimentClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureCustomRuleType(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, CustomRuleTypeCRUDClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureGroup(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, ObjectGroupClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureTask(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, TaskClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureAppkitApp(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, AppkitClientResource.class, (i) -> (r) -> r.deleteEntity(i, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureBlob(ObjectNonExistenceConstraint constraint) {
    // The blob delete uses the blob-specific If-Match value and passes true as its third argument.
    return ensure(constraint, BlobClientResource.class, (i) -> (r) -> r.deleteFile(i, IfMatchHeader.BLOB_DEFAULT, true));
  }

  /**
   * The id always comes from the constraint's target resource, never from the query params. The
   * per-type lambda decides which delete endpoint is called.
   */
  private <R, T> ConstraintState ensure(ObjectNonExistenceConstraint constraint, Class<R> resourceClass,
                                        DeleteObjectFunction<R> deleteObjectFunction) {
    String id = constraint.getTargetResource().getId();
    FusionTarget<R> target = fusionClientProvider.get().target(resourceClass);
    // Every query param on the constraint is added to the delete request as given. This includes
    // the ones the collection and datasource helpers also parse into method arguments.
    constraint.getQueryParams().forEach((qp) ->
      target.queryParam(qp.getParam(), qp.getValue()));
    // apply(id) builds the runnable for this id, and run executes it against the typed target. The
    // response's status is the only information used.
    FusionResponse resp = target.run(deleteObjectFunction.apply(id));
    return ensureResponseToState(resp);
  }

  /**
   * A 404 on delete is treated as success, because the resource is then absent. This covers a
   * resource that was removed between the read and the delete. Any other failure gives ERROR.
   */
  private ConstraintState ensureResponseToState(FusionResponse response) {
    if (response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
      return ConstraintState.SATISFIED;
    } else {
      return ConstraintState.ERROR;
    }
  }

  /**
   * Curried factory that turns an id into a RequestCallable, the shape that getState's
   * requestCallable argument takes.
   */
  @FunctionalInterface
  interface GetObjectFunction<R, T> {
    FusionTarget.RequestCallable<R, T> apply(String input);
  }

  /**
   * Curried factory that turns an id into a RequestRunnable. ensure calls apply with the target
   * resource's id.
   */
  @FunctionalInterface
  interface DeleteObjectFunction<R> {
    FusionTarget.RequestRunnable<R> apply(String input);
  }
}
