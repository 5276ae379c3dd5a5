/*
 * Checks whether a named server object of one of several resource types exists, and creates it
 * when it does not. trySolve calls getState first, and only an UNSATISFIED result leads to a
 * create; every other state is returned unchanged. Both sides dispatch on the target's resource
 * type to small helpers that only supply a client resource class, an entity class and request
 * lambdas to two generic workers, getState and ensure. Reads ask for links so that, under an app
 * context, an existing object counts only when it is linked to that app. ensure builds the object
 * from an inline instance, a copied template or just the target id, then sends the create with the
 * constraint's query params and optional app context.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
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
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.connectors.models.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

public class EnsureObjectConstraintSolver implements Solver<EnsureObjectConstraint> {

  /**
   * Supplies the client; a target is built from it on every read and every create rather than
   * being kept between calls.
   */
  private final Provider<FusionClient> fusionClientProvider;
  /**
   * Used to turn instance maps, template copies and link lists into typed objects, and to parse
   * the data source response.
   */
  private final ObjectMapper objectMapper;

  @Inject
  EnsureObjectConstraintSolver(Provider<FusionClient> fusionClientProvider,
                               ObjectMapper objectMapper) {
    this.fusionClientProvider = fusionClientProvider;
    this.objectMapper = objectMapper;
  }

  @Override
  public Class<EnsureObjectConstraint> getConstraintType() {
    return EnsureObjectConstraint.class;
  }

  @Override
  public ConstraintState trySolve(EnsureObjectConstraint constraint) {
    // Checking first keeps the solve idempotent: an existing object returns SATISFIED, a link
    // mismatch UNSATISFIABLE and a failed read ERROR, all without sending a write.
    ConstraintState currentState = getState(constraint);
    if (currentState.equals(ConstraintState.UNSATISFIED)) {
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
        // DATASOURCE has a state check but no create branch, so a missing data source ends here as
        // ERROR.
        default:
          return ConstraintState.ERROR;
      }
    }
    return currentState;
  }

  @Override
  public ConstraintState getState(EnsureObjectConstraint constraint) {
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
      case DATASOURCE:
        return getDataSourceState(constraint);
      // Any resource type not listed above reports ERROR rather than throwing.
      default:
        return ConstraintState.ERROR;
    }
  }

  /**
   * Each per-type state helper binds the expected type, the client class and the read call for the
   * target id; the shared getState does the checks.
   */
  private ConstraintState getCollectionState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.COLLECTION,
        CollectionClientResource.class,
        r -> r.getCollection(constraint.getTargetResource().getId()));
  }

  private ConstraintState getParserState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.PARSER,
        ParserClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getIndexPipelineState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.INDEX_PIPELINE,
        IndexPipelineClientResource.class,
        r -> r.getPipeline(constraint.getTargetResource().getId()));
  }

  private ConstraintState getIndexProfileState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.INDEX_PROFILE,
        IndexProfileCRUDClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getQueryPipelineState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.QUERY_PIPELINE,
        QueryPipelineClientResource.class,
        r -> r.getPipeline(constraint.getTargetResource().getId()));
  }

  private ConstraintState getQueryProfileState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.QUERY_PROFILE,
        QueryProfileCRUDClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getSparkJobState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.SPARK_JOB,
        SparkClientResource.class,
        r -> r.getConfiguration(constraint.getTargetResource().getId()));
  }

  private ConstraintState getExperimentState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.EXPERIMENT,
        ExperimentClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getCustomRuleTypeState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.CUSTOM_RULE_TYPE,
        CustomRuleTypeCRUDClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getGroupState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.GROUP,
        ObjectGroupClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getTaskState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.TASK,
        TaskClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getAppkitAppState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.APPKIT_APP,
        AppkitClientResource.class,
        r -> r.getEntity(constraint.getTargetResource().getId()));
  }

  /**
   * The data source call's result is converted to a DataSource through Util.responseToPojo, so the
   * generic check receives an entity like the other types do.
   */
  private ConstraintState getDataSourceState(EnsureObjectConstraint constraint) {
    return getState(
        constraint,
        FusionResourceType.DATASOURCE,
        ConnectorsClientResource.class,
        r -> Util.responseToPojo(r.getDataSource(constraint.getTargetResource().getId()),
            DataSource.class,
            objectMapper));
  }

  /**
   * T is bounded by Entity so the response value exposes additional properties, where the links
   * list is looked up.
   */
  private <R, T extends Entity> ConstraintState getState(EnsureObjectConstraint constraint,
                                                         FusionResourceType expectedType,
                                                         Class<R> resourceClass,
                                                         FusionTarget.RequestCallable<R, T> requestCallable) {
    FusionResource targetResource = constraint.getTargetResource();
    // Guards against a helper wired to the wrong type; a mismatch throws IllegalArgumentException
    // instead of returning a state.
    Preconditions.checkArgument(targetResource.getType().equals(expectedType), "Expected " + expectedType.getPrettyName() + " resource, but found" + targetResource.getType());

    // links=true is added to every read, but the returned links are only examined below when the
    // constraint has an app context.
    FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass).queryParam("links", "true").get(requestCallable);
    // With an app context, the object only counts if it is linked to that app
    if (resp.isSuccessful() && constraint.getAppResource() != null) {
      // Links arrive as untyped JSON among the additional properties and are converted to Link
      // objects before comparing.
      Object linksAsJson = resp.get().getAdditionalProperties().get("links");
      // With no links property the app check is skipped and the successful read falls through to
      // SATISFIED.
      if (linksAsJson != null) {
        List<Link> links = objectMapper.convertValue(linksAsJson, new TypeReference<List<Link>>() {});
        // The object qualifies only with an InContextOf link from the target to the app; the
        // contains check relies on Link equality.
        Link searchLink = Link.create(constraint.getTargetResource(), constraint.getAppResource(), LinkType.InContextOf);
        if (links.contains(searchLink)) {
          return ConstraintState.SATISFIED;
        } else {
          // An existing object without the app link is UNSATISFIABLE, so trySolve does not attempt
          // a create over an object with the same id.
          return ConstraintState.UNSATISFIABLE;
        }
      }
    }
    return checkResponseToState(resp);
  }

  /**
   * Read mapping: success is SATISFIED, a 404 means the object is absent and can be created
   * (UNSATISFIED), and any other failure is ERROR.
   */
  private ConstraintState checkResponseToState(FusionValueResponse<?> response) {
    if (response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
      return ConstraintState.UNSATISFIED;
    }
    return ConstraintState.ERROR;
  }

  /**
   * Each ensure helper passes the client and entity classes plus two curried lambdas, one building
   * the create call for a finished object and one building the read call for a template id.
   */
  private ConstraintState ensureCollection(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        CollectionClientResource.class,
        Collection.class,
        collection -> r -> r.createCollection(collection, true),
        id -> r -> r.getCollection(id));
  }

  private ConstraintState ensureParser(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        ParserClientResource.class,
        ParserConfig.class,
        parser -> r -> r.createEntity(parser),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureIndexPipeline(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        IndexPipelineClientResource.class,
        IndexPipelineDefinition.class,
        pipeline -> r -> r.createPipeline(pipeline),
        id -> r -> r.getPipeline(id));
  }

  private ConstraintState ensureIndexProfile(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        IndexProfileCRUDClientResource.class,
        IndexProfile.class,
        profile -> r -> r.createEntity(profile),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureQueryPipeline(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        QueryPipelineClientResource.class,
        QueryPipelineDefinition.class,
        pipeline -> r -> r.createPipeline(pipeline),
        id -> r -> r.getPipeline(id));
  }

  private ConstraintState ensureQueryProfile(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        QueryProfileCRUDClientResource.class,
        QueryProfile.class,
        profile -> r -> r.createEntity(profile),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureSparkJob(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        SparkClientResource.class,
        SparkJobConfig.class,
        sparkJobConfig -> r -> r.createConfiguration(sparkJobConfig),
        id -> r -> r.getConfiguration(id));
  }

  private ConstraintState ensureExperiment(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        ExperimentClientResource.class,
        Experiment.class,
        experiment -> r -> r.createEntity(experiment),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureCustomRuleType(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        CustomRuleTypeCRUDClientResource.class,
        CustomRuleTypeConfig.class,
        customRuleTypeConfig -> r -> r.createEntity(customRuleTypeConfig),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureGroup(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        ObjectGroupClientResource.class,
        ObjectGroup.class,
        group -> r -> r.createEntity(group),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureTask(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        TaskClientResource.class,
        Task.class,
        task -> r -> r.createEntity(task),
        id -> r -> r.getEntity(id));
  }

  private ConstraintState ensureAppkitApp(EnsureObjectConstraint constraint) {
    return ensure(
        constraint,
        AppkitClientResource.class,
        AppkitApp.class,
        appkitApp -> r -> r.createEntity(appkitApp),
        id -> r -> r.getEntity(id));
  }

  /**
   * Picks the object to create in priority order: a non-empty inline instance, then a copy of a
   * template, otherwise a bare object holding only the target id.
   */
  private <R, T> ConstraintState ensure(EnsureObjectConstraint constraint,
                                        Class<R> resourceClass,
                                        Class<T> entityClass,
                                        CreateObjectFunction<R, T> createObjectFunction,
                                        GetObjectFunction<R, T> getObjectFunction) {
    T object = null;
    //If there's an instance present
    if (!constraint.getInstance().isEmpty()) {
      // The instance map is converted as given; unlike the template branch, its id is not replaced
      // with the target id.
      object = objectMapper.convertValue(constraint.getInstance(), entityClass);
    } else if (constraint.getTemplate() != null) { // If there's a template present
      FusionResource templateResource = constraint.getTemplate();
      // The template is used only when its resource type equals the target's type. Any other type
      // stops the solve with ERROR, and no create is sent.
      if (templateResource.getType().equals(constraint.getTargetResource().getType())) {
        // The template is read by its own id through the same client resource class as the target,
        // and a failed read stops the solve before any create.
        FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass).get(getObjectFunction.apply(templateResource.getId()));
        if (!resp.isSuccessful()) {
          return ConstraintState.ERROR;
        }
        // Round-tripping through a map lets the id be overwritten for any entity class; for
        // example a template with id "base" and target id "sales" yields the template's fields
        // with id "sales".
        Map<String, Object> objectAsMap = objectMapper.convertValue(resp.get(), new TypeReference<Map<String, Object>>() {});
        objectAsMap.put("id", constraint.getTargetResource().getId());
        object = objectMapper.convertValue(objectAsMap, entityClass);
      } else {
        return ConstraintState.ERROR;
      }
    } else {
      // With neither instance nor template, only the id field is set and all other fields take
      // whatever the entity class gives them on conversion.
      object = objectMapper.convertValue(Collections.singletonMap("id", constraint.getTargetResource().getId()), entityClass);
    }

    FusionTarget<R> target = fusionClientProvider.get().target(resourceClass);
    // The constraint's query params are applied to this target before the create is sent.
    constraint.getQueryParams().forEach(qp -> target.queryParam(qp.getParam(), qp.getValue()));

    if (constraint.getAppResource() != null) {
      // When an app is set, its simple name is sent as the context query param on the create.
      target.queryParam("context", constraint.getAppResource().getSimpleName());
    }

    // The create request is issued through get so its result comes back as a typed value response
    // for the mapping below.
    FusionValueResponse<T> resp = target.get(createObjectFunction.apply(object));
    return ensureResponseToState(resp);
  }

  /**
   * Write mapping differs from reads: CONFLICT is accepted as success, while a 404 here is ERROR.
   */
  private ConstraintState ensureResponseToState(FusionValueResponse<?> response) {
    if (response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else if (response.getStatus().equals(Response.Status.CONFLICT)) {
      // If we can't create an object because it already exists
      // We say it's still satisfied
      return ConstraintState.SATISFIED;
    } else {
      return ConstraintState.ERROR;
    }
  }

  /**
   * Curried so ensure can build the template read call only once it knows the template id.
   */
  @FunctionalInterface
  interface GetObjectFunction<R, T> {

    FusionTarget.RequestCallable<R, T> apply(String id);

  }

  /**
   * Takes the fully built entity, so each type only has to name which create call to make with it.
   */
  @FunctionalInterface
  interface CreateObjectFunction<R, T> {

    FusionTarget.RequestCallable<R, T> apply(T object);

  }
}
