/*
 * Exposes parser configurations through the inherited CRUD endpoints and lets clients run a stored
 * parser on uploaded data, either as multipart form parts or as one raw request body. Both parse
 * endpoints validate limit and offset through checkParams, build a ParserContext per stream, and
 * hand it to parse together with bounded queues for documents and errors. parse drives the parsing
 * component, counts accepted documents and stops reading once the limit is met. I/O failures
 * travel as UncheckedIOException and are turned into HTTP statuses by throwAsRESTError.
 * doGetEntitySchema separately builds the JSON schema for parser configs from the registered
 * parser stage types.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.SkippingQueue;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserDiagnostic;
import com.ixsadex.apollo.pipeline.parse.api.ParserErrors;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.api.ParsingException;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.resources.validators.ParserConfigValidator;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@com.ixsadex.apollo.common.ServiceName("parsers")
@javax.ws.rs.Path("/parsers")
public class ParserResource extends DefaultCrudResource<ParserConfig> implements ParserClientResource {

    /**
     * Entries from this request-scoped value are copied into every parse context. Both parse
     * endpoints also work when it is null.
     */
    @javax.ws.rs.core.Context
    public ParserContextAdditionalInfo parserContextAdditionalInfo;
    
    /**
     * Resolves a parser id to the ParsingComponent that parse runs.
     */
    private final Parsers parsers;
    /**
     * Supplies the registered parser stage types and their config classes, used only to build the
     * entity schema.
     */
    private final ParserFactory parserFactory;

    private final static Logger LOG = LoggerFactory.getLogger(ParserResource.class);
    
    @Inject
    public ParserResource(ItemReadWriteStore<ParserConfig> parserStore,
                          ServiceInstanceFactory serviceFactory,
                          ParserFactory parserFactory,
                          Parsers parsers,
                          LinkManager linkManager) {
        super(ParserConfig.class, parserStore, serviceFactory, linkManager);
        this.parsers = parsers;
        this.parserFactory = parserFactory;
    }

    /**
     * Starts from the schema generated for ParserConfig and replaces its parserStages property
     * with an array whose items must match one of the per-type stage schemas built below.
     */
    @Override
    protected ObjectType doGetEntitySchema() {
        ObjectType parserSchema = SchemaGenerator.processObject(ParserConfig.class);
        ObjectType parserStageSchema = ObjectType.create();
        // One oneOf alternative per registered type: the schema of that type's config class, with
        // a required "type" property pinned to the type's name.
        parserFactory.getParserTypes().forEach(type -> {
            Class<? extends ParserStageConfig> configClass = parserFactory.getConfigClass(type);
            ObjectType oneOfSchema = SchemaGenerator.processObject(configClass);
            // The type name is both the default and the single allowed value, so a stage whose
            // type is X can only satisfy X's alternative.
            oneOfSchema.withProperty("type", StringType.create().withDefaultValue(type).withAllowedValues(type));
            oneOfSchema.withRequired("type");
            // Rejects stage properties that the chosen type's config class does not declare.
            oneOfSchema.withAdditionalProperties(false);
            parserStageSchema.addOneOf(oneOfSchema);
        });
        parserSchema.withProperty("parserStages", ArrayType.createObjectArray(parserStageSchema));
        return parserSchema;
    }

    /**
     * Parses every body part of a multipart form with the same parser and merges the results;
     * limit and offset apply to the merged document and error lists, and the document total is
     * summed over all parts.
     */
    @Override
    @javax.ws.rs.POST
    @javax.ws.rs.Path("{id}/parse")
    @javax.ws.rs.Consumes(MediaType.MULTIPART_FORM_DATA)
    @javax.ws.rs.Produces(MediaType.APPLICATION_JSON)
    public ParserClientResource.ParserResponse parseFileForm(
            @javax.ws.rs.PathParam("id") String parserId,
            @javax.ws.rs.QueryParam("limit") @javax.ws.rs.DefaultValue("100") Integer limit,
            @javax.ws.rs.QueryParam("offset") @javax.ws.rs.DefaultValue("0") Integer offset,
            FormDataMultiPart form) throws RESTError {
        // Fails with 400 before the queues are built; a limit of -1 would otherwise give
        // LinkedBlockingQueue a capacity of 0, which its constructor rejects.
        checkParams(limit, offset);
        ParserResponse resp = new ParserResponse();
        // The capacity is limit + 1, one slot more than the response returns, and the queue is
        // wrapped with the offset. All parts share this queue, so later parts can only fill what
        // earlier ones left free.
        Queue<PipelineDocument> docs = SkippingQueue.wrap(
                new LinkedBlockingQueue<>(limit + 1), offset);
        // Errors share the same bound; offer on a full LinkedBlockingQueue returns false, so
        // errors beyond limit + 1 are dropped.
        Queue<ParserClientResource.ParserErrorResponse> errors = new LinkedBlockingQueue<>(limit + 1);
        final long t0 = System.nanoTime();
        final List<ParserDiagnostic> diagnostics = new ArrayList<>();
        final int totalDocs;
        // Each call to parse keeps its own counter, and a part's count stops growing once the
        // shared queue refuses a document.
        try {
            totalDocs = form.getFields()
                    .values()
                    .stream()
                    .flatMap(List::stream)
                    .mapToInt(bodyPart -> {
                        // A fresh context per part, seeded with that part's file name and media
                        // type, so metadata from one part does not reach another part's documents.
                        ParserContext context = new DefaultParserContext();
                        context.setInitialResourceName(bodyPart.getFormDataContentDisposition().getFileName());
                        context.setInitialContentType(bodyPart.getMediaType().toString());
                        // Request-scoped extra entries are added after the initial values.
                        if (parserContextAdditionalInfo != null) {
                            parserContextAdditionalInfo.forEach(context::put);
                        }
                        InputStream is = bodyPart.getEntityAs(InputStream.class);
                        try {
                            // An IOException cannot leave the lambda as a checked exception, so it
                            // is wrapped here and mapped to a RESTError by the catch below.
                            return parse(parserId, is, context, docs, errors, diagnostics, limit);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }).sum();
        } catch (UncheckedIOException ex) {
            throwAsRESTError(ex);
            return resp; // Should not get here, since it should throw inside
        }
        
        long t1 = System.nanoTime();
        // Elapsed milliseconds since t0, which here includes context setup for each part;
        // toIntExact throws if the value does not fit in an int.
        final int time = Math.toIntExact(TimeUnit.NANOSECONDS.toMillis(t1 - t0));

        resp.setTotalTimeMs(time);
        // Counts every body part across all form fields, whether or not it produced documents.
        resp.setParsedStreams((int) form.getFields().values().stream().flatMap(List::stream).count());
        resp.setTotalDocuments(totalDocs);
        
        // The queue may hold limit + 1 entries, so it is trimmed to limit while copying into the
        // response.
        docs.stream().limit(limit).forEach(resp::addDocument);
        errors.stream().limit(limit).forEach(resp::addError);
        resp.setDiagnostics(diagnostics);
        
        return resp;
    }

    /**
     * Parses a single raw request body; the file name, dates and size come from the
     * Content-Disposition header, and the content type from Content-Type, defaulting to
     * application/octet-stream.
     */
    @Override
    @javax.ws.rs.POST
    @javax.ws.rs.Path("{id}/parse")
    @javax.ws.rs.Consumes(MediaType.WILDCARD)
    @javax.ws.rs.Produces(MediaType.APPLICATION_JSON)
    public ParserClientResource.ParserResponse parseFileDirect(
            @javax.ws.rs.PathParam("id") String parserId,
            @javax.ws.rs.QueryParam("limit") @javax.ws.rs.DefaultValue("100") Integer limit,
            @javax.ws.rs.QueryParam("offset") @javax.ws.rs.DefaultValue("0") Integer offset,
            @javax.ws.rs.HeaderParam(HttpHeaders.CONTENT_TYPE) @javax.ws.rs.DefaultValue("application/octet-stream") String contentType,
            @javax.ws.rs.HeaderParam(HttpHeaders.CONTENT_DISPOSITION) ContentDisposition contentDisposition,
            InputStream is) throws RESTError {
        checkParams(limit, offset);
        // A request without a body gets a 400 instead of a failure inside the parser.
        if (is == null) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Missing data stream");
        }
        ParserContext context = new DefaultParserContext();
        // Each disposition value is optional; only those present are put into the context under
        // initial keys, with dates converted by DateUtils.solrFormat.
        if (contentDisposition != null) {
            if (contentDisposition.getFileName() != null) {
                context.setInitialResourceName(contentDisposition.getFileName());
            }
            if (contentDisposition.getCreationDate() != null) {
                context.putSingle(ParserContext.initial("creation_time"), DateUtils.solrFormat(contentDisposition.getCreationDate()));
            }
            if (contentDisposition.getModificationDate() != null) {
                context.putSingle(ParserContext.initial("last_modified"), DateUtils.solrFormat(contentDisposition.getModificationDate()));
            }
            // A size of -1 is treated as absent and leaves content_length unset.
            if (contentDisposition.getSize() != -1) {
                context.putSingle(ParserContext.initial("content_length"), contentDisposition.getSize());
            }
        }
        context.setInitialContentType(contentType);
        // Applied after the header-derived values, in the same order as the form endpoint.
        if(parserContextAdditionalInfo!=null) {
            parserContextAdditionalInfo.forEach(context::put);
        }
        ParserResponse resp = new ParserResponse();
        Queue<PipelineDocument> docs = SkippingQueue.wrap(
                new LinkedBlockingQueue<>(limit + 1), offset);
        Queue<ParserClientResource.ParserErrorResponse> errors = new LinkedBlockingQueue<>(limit + 1);
        final List<ParserDiagnostic> diagnostics = new ArrayList<>();
        // Timing starts after context and queue setup, unlike the form endpoint, so it covers only
        // the parse call.
        long t0 = System.nanoTime();
        final int totalDocs;
        try {
            totalDocs = parse(parserId, is, context, docs, errors, diagnostics, limit);
        } catch (IOException ex) {
            throwAsRESTError(new UncheckedIOException(ex));
            return resp; // Should not get here, since it should throw inside
        }
        long t1 = System.nanoTime();
        final int time = Math.toIntExact(TimeUnit.NANOSECONDS.toMillis(t1 - t0));

        resp.setTotalTimeMs(time);
        resp.setTotalDocuments(totalDocs);
        resp.setParsedStreams(1);
        
        docs.stream().limit(limit).forEach(resp::addDocument);
        errors.stream().limit(limit).forEach(resp::addError);
        resp.setDiagnostics(diagnostics);

        return resp;
    }

    /**
     * Converts Guava's NullPointerException and IllegalStateException into a 400 carrying the
     * check's message. Zero is accepted for both values, so limit 0 with offset 0 passes.
     */
    void checkParams(Integer limit, Integer offset) throws RESTError {
        try {
            Preconditions.checkNotNull(offset, "Offset should be non-null");
            Preconditions.checkNotNull(limit, "Limit should be non-null");
            Preconditions.checkState(offset > -1, "Offset must be positive or zero");
            Preconditions.checkState(limit > -1, "Limit must be positive or zero");
        } catch (NullPointerException | IllegalStateException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, e.getMessage());
        }
    }

    /**
     * Runs the named parser on one stream and returns how many documents docsOut accepted, at most
     * maxDocs. Documents, diagnostics and errors go into the caller's collections as the parser
     * emits them, so the caller reads results from those collections, not from the return value.
     * An UncheckedIOException raised in the callbacks is unwrapped, so callers see the underlying
     * IOException.
     */
    int parse(String parserId,
              InputStream inputStream,
              ParserContext context,
              Queue<PipelineDocument> docsOut,
              Queue<ParserErrorResponse> errors,
              List<ParserDiagnostic> diagnostics,
              int maxDocs) throws IOException {
        final ParsingComponent parsingComponent = parsers.getParsingComponent(parserId);
        // AtomicInteger lets the anonymous emitter and the error lambda update the count, since
        // captured locals must be effectively final.
        final AtomicInteger totalDocs = new AtomicInteger(0);
        try {
            parsingComponent.parse(
                    // @formatter:off
                    inputStream,
                    context,
                    new DocumentEmitter() {
                        @Override
                        public void emitDocument(PipelineDocument doc, ParserContext context) {
                            // Once the limit is met, later documents are dropped in case the
                            // component keeps emitting after the early stop. With maxDocs 0 this
                            // holds from the start: nothing is queued and parse returns 0.
                            if(totalDocs.get() == maxDocs) {
                                return;
                            }
                            // Add all non internal fields as pipeline fields in metadata scope
                            context.forEachNonInternal((k, vs) ->
                                    vs.forEach(v ->
                                            doc.addField(PipelineDocument.metadataKey("parser", k), v)));

                            // Take the id from the configured id field, plain or in the parser metadata scope
                            String idField = context.get("id-field") == null ? "" : String.valueOf(context.get("id-field").get(0));
                            // Context entries were just copied under the parser metadata scope, so
                            // this prefixed name lets the fallback below find an id that came from
                            // the context.
                            String prefixIdField = PipelineDocument.metadataKey("parser", idField);
                            // The id is filled only when the document has none and an id-field is
                            // configured; the plain field is tried first, then the metadata-scoped
                            // one.
                            if (doc.getId() == null && !idField.isEmpty()) {
                                if (!doc.getFields(idField).isEmpty()) {
                                    doc.setId(String.valueOf(doc.getFirstField(idField).getValue()));
                                } else {
                                    LOG.warn("Cannot set id as pipeline field for " + idField + ", is empty");
                                }
                                if (doc.getId() == null && !doc.getFields(prefixIdField).isEmpty()) {
                                    doc.setId(String.valueOf(doc.getFirstField(prefixIdField).getValue()));
                                } else {
                                    LOG.warn("Cannot set id as pipeline field for " + prefixIdField + ", is empty");
                                }
                            }
                            // A refused document leaves the count unchanged.
                            if (!docsOut.offer(doc)) { // If not added, no others will be, giving up here
                                return;
                            }
                            // Example with maxDocs 2: the second accepted document raises the
                            // count to 2, the rest of the input is read and discarded, and
                            // StreamClosedAcceptably ends the parse; it is caught below and 2 is
                            // returned.
                            if(totalDocs.incrementAndGet() == maxDocs) {
                                // We reached our threshold, try skipping the rest (might work or not depending on implementation)
                                try {
                                    // Reads in 4096-byte chunks until end of stream; a read
                                    // failure is wrapped and reaches the caller as an IOException.
                                    final byte[] bs = new byte[4096];
                                    while(inputStream.read(bs, 0, bs.length) != -1) { /* Blackhole the stream */ }
                                    throw new ParsingComponent.StreamClosedAcceptably();
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            }
                        }

                        @Override
                        public void emitDiagnostic(ParserDiagnostic diagnostic) {
                            // Diagnostics are collected with no limit.
                            diagnostics.add(diagnostic);
                        }
                    },
                    (err, ctx) -> {
                        // Errors reported after the document limit is reached are discarded as
                        // well.
                        if(totalDocs.get() == maxDocs) {
                            return;
                        }
                        // Non-internal context entries are copied into a new map that is handed to
                        // the error response.
                        final Map<String, List<Object>> copy = new HashMap<>();
                        ctx.forEachNonInternal(copy::put);
                        errors.offer(
                                new ParserClientResource.ParserErrorResponse(err.getMessage(), copy));
                    }, // Error handler
                    false
                    // @formatter:on
            );
        } catch (UncheckedIOException e) {
            // The cause of an UncheckedIOException is an IOException, so it fits this method's
            // throws clause.
            throw e.getCause();
        } catch (ParsingComponent.StreamClosedAcceptably acceptably) {
            // Acceptably close and skip. (Intended for limit tripping)
        }

        // Reached after a normal end or an accepted early stop.
        return totalDocs.get();
    }

    /**
     * Supplies a new ParserConfigValidator to the CRUD base on each call.
     */
    @Override
    protected Optional<AbstractCrudEntityValidator<ParserConfig>> getResourceValidator() {
        return Optional.of(new ParserConfigValidator());
    }

    /**
     * Always throws. Failures to find a parser or a media type for the stream are client errors
     * and give 400 with the exception message; any other ParsingException gives 500 with its error
     * type and inner cause; any other I/O failure gives 500 as ParserErrors.Unknown.
     */
    private void throwAsRESTError(UncheckedIOException ex) throws RESTError {
        if (ex.getCause() instanceof ParsingException) {
            if(((ParsingException) ex.getCause()).getErrorType() == ParserErrors.CouldNotFindParserForStream
                    || ((ParsingException) ex.getCause()).getErrorType() == ParserErrors.NoMediaTypeFound) {
                
                throw new RESTError(Response.Status.BAD_REQUEST, ((ParsingException) ex.getCause()).getErrorType(),
                        ex.getCause().getMessage());
            } else {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
                        ((ParsingException) ex.getCause()).getErrorType(), ex.getCause().getCause());
            }
        } else {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ParserErrors.Unknown, ex.getCause());
        }
    }
}
