/*
 * Client of the parsers service. The CRUD calls for stored parser configurations come from
 * CrudClientResource, and two POSTs to parsers/{id}/parse run a stored parser on uploaded data:
 * one takes a multipart form and the other takes the raw request body. Both return a
 * ParserResponse whose document and error lists only grow through add methods, while its
 * diagnostics list is replaced whole. Failures surface as RESTError.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserDiagnostic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Stored parser configurations, plus parsing uploaded data with one of them.
 */
@Path("parsers")
public interface ParserClientResource extends CrudClientResource<ParserConfig> {

    /**
     * Chosen for multipart/form-data bodies, since that media type is more specific than the
     * wildcard endpoint on the same path. Absent limit and offset become 100 and 0.
     */
    @POST
    @Path("{id}/parse")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    ParserResponse parseFileForm(@PathParam("id") String parserId,
                                 @QueryParam("limit") @DefaultValue("100") Integer limit,
                                 @QueryParam("offset") @DefaultValue("0") Integer offset,
                                 FormDataMultiPart form) throws RESTError;

    /**
     * Takes any other body as a stream. Without a Content-Type header the type becomes
     * application/octet-stream. Content-Disposition has no default, so it is null when the header
     * is absent.
     */
    @POST
    @Path("{id}/parse")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    ParserResponse parseFileDirect(@PathParam("id") String parserId,
                                   @QueryParam("limit") @DefaultValue("100") Integer limit,
                                   @QueryParam("offset") @DefaultValue("0") Integer offset,
                                   @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue("application/octet-stream") String contentType,
                                   @HeaderParam(HttpHeaders.CONTENT_DISPOSITION) ContentDisposition contentDisposition,
                                   InputStream is) throws RESTError;

    /**
     * The result of one parse request: the returned documents and errors, the diagnostics, and
     * totals over all parsed streams.
     */
    class ParserResponse {

        /**
         * These are plain counters set by whoever fills the response. Nothing here keeps them in
         * step with the sizes of the documents and errors lists.
         */
        private int totalTimeMs;
        private int parsedStreams;
        private int totalDocuments;
        /**
         * Final, and only appended to through addDocument or addError. The getters hand out these
         * same lists, so changes made through them show in the response.
         */
        private final List<PipelineDocument> documents = new ArrayList<>();
        private final List<ParserErrorResponse> errors = new ArrayList<>();
        /**
         * Not final: setDiagnostics puts the caller's list itself in place rather than copying
         * into this one.
         */
        private List<ParserDiagnostic> diagnostics = new ArrayList<>();

        public int getTotalTimeMs() {
            return totalTimeMs;
        }

        public void setTotalTimeMs(int totalTimeMs) {
            this.totalTimeMs = totalTimeMs;
        }

        public int getParsedStreams() {
            return parsedStreams;
        }

        public void setParsedStreams(int parsedStreams) {
            this.parsedStreams = parsedStreams;
        }

        public int getTotalDocuments() {
            return totalDocuments;
        }

        public void setTotalDocuments(int totalDocuments) {
            this.totalDocuments = totalDocuments;
        }

        public List<PipelineDocument> getDocuments() {
            return documents;
        }

        public void addDocument(PipelineDocument document) {
            documents.add(document);
        }

        public List<ParserErrorResponse> getErrors() {
            return errors;
        }

        public void addError(ParserErrorResponse error) {
            errors.add(error);
        }

        public List<ParserDiagnostic> getDiagnostics() {
            return diagnostics;
        }

        public void setDiagnostics(List<ParserDiagnostic> diagnostics) {
            this.diagnostics = diagnostics;
        }
    }

    /**
     * An error reported while parsing, with the non-internal entries of the parse context it
     * happened in.
     */
    class ParserErrorResponse {

        private final String message;
        private final Map<String, List<Object>> context;

        /**
         * Keeps the given map itself, so later changes the caller makes to it show through
         * getContext.
         */
        public ParserErrorResponse(String message, Map<String, List<Object>> context) {
            this.message = message;
            this.context = context;
        }

        public String getMessage() {
            return message;
        }

        public Map<String, List<Object>> getContext() {
            return context;
        }
    }
}
