package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.ws.rs.DELETE;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Client of the blob store.
 */
@Path("blobs")
public interface BlobClientResource {

    /**
     * The blob's metadata are the headers of the response; 404 when there is no such blob.
     */
    @HEAD
    @Path("{id}")
    Response getBlobMetadata(@PathParam("id") String id);

    /**
     * recursive: also delete the blobs under this id.
     */
    @DELETE
    @Path("{id}")
    void deleteFile(@PathParam("id") String id,
                    @HeaderParam("If-Match") IfMatchHeader ifMatch,
                    @QueryParam("recursive") boolean recursive);
}
