package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

/**
 * A response body that can be written out with its content type.
 */
public interface WriteableResponse {

  void write(OutputStream os) throws IOException;

  Optional<String> getContentType();

  Optional<String> getContentCharset();

  Optional<MediaType> getMediaType();
}
