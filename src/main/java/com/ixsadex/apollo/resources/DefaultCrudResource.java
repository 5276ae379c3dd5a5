/*
 * Exposes one entity type's store over REST and keeps the link graph in step with it. Create and
 * update add an InContextOf link only after the store accepts the entity, delete removes the
 * entity's links only after the store drops it, and a read can attach links to a copy. Each write
 * runs the same order of checks: body and id, then the context parameter, then the subclass's
 * validator, then the store. Subclasses plug in by overriding getResourceValidator and
 * doGetEntitySchema. The resource type that names links and errors is derived from the entity
 * class.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.CrudClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * CRUD endpoints over the store of one entity type: list and create at the root, read, update
 * and delete at {id}, and the entity's JSON schema at _schema. A create or update with
 * ?context=&lt;resource simple name&gt; links the entity into that context (InContextOf); a read
 * with ?links=true adds the entity's links as its "links" property; a delete drops its links.
 */
public class DefaultCrudResource<T extends Entity> implements CrudClientResource<T> {

    /**
     * Entity classes this resource accepts; the constructor refuses any other class, so FusionApp
     * and ParserConfig are the only two types it can serve.
     */
    private static final Map<Class<?>, FusionResourceType> RESOURCE_TYPES = Map.of(
            FusionApp.class, FusionResourceType.APP,
            ParserConfig.class, FusionResourceType.PARSER);
    /**
     * A plain mapper, used only to copy an entity through its JSON form before links are attached
     * to the copy.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<T> entityClass;
    private final ItemReadWriteStore<T> store;
    private final LinkManager linkManager;
    /**
     * Used as the type of every link subject and, through its pretty name, in the error messages.
     */
    private final FusionResourceType resourceType;

    /**
     * Injected per request by JAX-RS; queryParam reads it, so the context and links parameters
     * come from the request being served.
     */
    @Context
    private UriInfo requestUriInfo;

    protected DefaultCrudResource(Class<T> entityClass,
                                  ItemReadWriteStore<T> store,
                                  ServiceInstanceFactory serviceFactory,
                                  LinkManager linkManager) {
        this.entityClass = entityClass;
        this.store = store;
        this.linkManager = linkManager;
        // Map.of lookups use the exact class, so a subclass of FusionApp finds no entry and is
        // refused here at construction rather than at the first request.
        this.resourceType = RESOURCE_TYPES.get(entityClass);
        if (resourceType == null) {
            throw new IllegalArgumentException("No resource type for " + entityClass.getName());
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<T> listEntities() {
        return store.list();
    }

    @Override
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public T getEntity(@PathParam("id") String id) throws RESTError {
        T entity = store.get(id).orElseThrow(() -> notFound(id));
        // Only the exact lower-case value "true" adds links; "TRUE", "1" or an absent parameter
        // return the stored entity as it is.
        if (!"true".equals(queryParam("links"))) {
            return entity;
        }
        // Links go on a copy, so the stored entity never carries them.
        T copy = MAPPER.convertValue(entity, entityClass);
        // Gathers the links whose subject is this entity's resource without following them
        // transitively; the builder's flags are the only filter applied.
        List<Link> links = linkManager.newLinkStreamBuilder()
                .setSubjectValue(resourceOf(id))
                .setReturnTransitive(false)
                .setDirectionalLinks(false)
                .build()
                .collect(Collectors.toList());
        copy.setAdditionalProperty("links", links);
        return copy;
    }

    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public T createEntity(T entity) throws RESTError {
        // An empty id counts as missing, so an id of "" gives 400 before the store is touched.
        if (entity == null || entity.getId() == null || entity.getId().isEmpty()) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "An id is required");
        }
        // Parsing the context first means a malformed ?context= answers 400 before anything is
        // validated or stored, so no entity is left without its link.
        FusionResource context = contextParam();
        validate(entity);
        // A false result from create is treated as an id clash and answered with 409, as in
        // "<pretty name> 'a1' already exists".
        if (!store.create(entity)) {
            throw new RESTError(Response.Status.CONFLICT, Errors.General,
                    resourceType.getPrettyName() + " '" + entity.getId() + "' already exists");
        }
        // The link is added only after the store accepted the entity, so a rejected create leaves
        // the link graph untouched.
        addContextLink(entity.getId(), context);
        return entity;
    }

    /**
     * Replaces the entity; the id in the path wins over any id in the body.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public T updateEntity(@PathParam("id") String id, T entity) throws RESTError {
        if (entity == null) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "A body is required");
        }
        // The id is set before validation so that the validator and the store see the path id; a
        // body id of "x" sent to PUT /y is stored as "y".
        entity.setId(id);
        FusionResource context = contextParam();
        validate(entity);
        // A false result from update is taken to mean that no entity with this id exists and is
        // answered with 404, so an update never creates an entity.
        if (!store.update(entity)) {
            throw notFound(id);
        }
        // An update with a context adds another InContextOf link; links added earlier are not
        // removed here.
        addContextLink(id, context);
        return entity;
    }

    /**
     * Stored entities carry no version, so any If-Match value is accepted.
     */
    @Override
    @DELETE
    @Path("{id}")
    public void deleteEntity(@PathParam("id") String id, @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError {
        // Links are removed only after the store deleted the entity, so a 404 leaves any existing
        // links in place.
        if (!store.delete(id)) {
            throw notFound(id);
        }
        linkManager.removeLinks(resourceOf(id));
    }

    @GET
    @Path("_schema")
    @Produces(MediaType.APPLICATION_JSON)
    public ObjectType getEntitySchema() {
        return doGetEntitySchema();
    }

    /**
     * Override point for the _schema endpoint; by default SchemaGenerator builds the schema from
     * the entity class.
     */
    protected ObjectType doGetEntitySchema() {
        return SchemaGenerator.processObject(entityClass);
    }

    /**
     * Empty by default, so create and update skip validation unless a subclass supplies a
     * validator.
     */
    protected Optional<AbstractCrudEntityValidator<T>> getResourceValidator() {
        return Optional.empty();
    }

    /**
     * Called by create and update after the id is settled and before the store, so an invalid
     * entity is never stored; the validator's errors are returned together in one
     * RESTValidationError.
     */
    private void validate(T entity) throws RESTValidationError {
        Optional<AbstractCrudEntityValidator<T>> validator = getResourceValidator();
        if (validator.isPresent()) {
            ValidationResult result = validator.get().validate(entity);
            if (!result.isValid()) {
                throw new RESTValidationError(result.getErrors());
            }
        }
    }

    /**
     * Returns the first value when a parameter is repeated, and null when it is absent.
     */
    private String queryParam(String name) {
        return requestUriInfo.getQueryParameters().getFirst(name);
    }

    /**
     * Returns null for an absent or empty parameter, meaning no link is made; a value that
     * FusionResource.parse rejects with IllegalArgumentException becomes a 400 carrying that
     * message.
     */
    private FusionResource contextParam() throws RESTError {
        String context = queryParam("context");
        if (context == null || context.isEmpty()) {
            return null;
        }
        try {
            return FusionResource.parse(context);
        } catch (IllegalArgumentException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, e.getMessage());
        }
    }

    private void addContextLink(String id, FusionResource context) {
        if (context != null) {
            linkManager.addLink(Link.create(resourceOf(id), context, LinkType.InContextOf));
        }
    }

    /**
     * Links are keyed by resource type and id, so create, read and delete all address the same
     * resource for one id.
     */
    private FusionResource resourceOf(String id) {
        return FusionResource.of(resourceType, id);
    }

    /**
     * Returned rather than thrown, so it can serve orElseThrow as well as the explicit throws.
     */
    private RESTError notFound(String id) {
        return new RESTError(Response.Status.NOT_FOUND, Errors.General,
                resourceType.getPrettyName() + " '" + id + "' does not exist");
    }
}
