/*
 * Lets JAX-RS read any application or text body into a WriteableResponse and write a RawResponse
 * back out, streaming raw bytes instead of mapping them to objects. Reading hands the entity
 * stream to RawResponse.create, together with the media type and its charset parameter when
 * present. Writing copies the stored media type into Content-Type, streams the body and then
 * closes the response.
 */
package com.ixsadex.apollo.rest.providers;

import com.google.common.base.Optional;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Provider of {@link RawResponse} entities.
 *
 */
@Provider
@Produces(value = { "application/*", "text/*" })
@Consumes(value = { "application/*", "text/*" })
public class RawResponseMessageBodyProvider
implements MessageBodyReader<WriteableResponse>, MessageBodyWriter<RawResponse> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
    MediaType mediaType) {
    return WriteableResponse.class.isAssignableFrom(type);
  }

  @Override
  public WriteableResponse readFrom(Class<WriteableResponse> type, Type genericType,
    Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
    InputStream entityStream) throws IOException, WebApplicationException {
    if (mediaType != null) {
      // Only a charset parameter on the media type, such as text/plain; charset=UTF-8, is passed
      // on; an unknown or malformed name makes Charset.forName throw.
      String charset = mediaType.getParameters().get("charset");
      if (charset != null) {
        return RawResponse.create(entityStream, Optional.of(mediaType), Optional.of(Charset.forName(charset)));
      } else {
        return RawResponse.create(entityStream, Optional.of(mediaType), Optional.<Charset>absent());
      }
    } else {
      return RawResponse.create(entityStream, Optional.<MediaType>absent(), Optional.<Charset>absent());
    }
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
    MediaType mediaType) {
    return RawResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(RawResponse rawResponse, Class<?> type, Type genericType,
    Annotation[] annotations, MediaType mediaType) {
    // Returning -1 tells the runtime the length is unknown, so no Content-Length is computed
    // before streaming.
    return -1L;
  }

  @Override
  public void writeTo(RawResponse rawResponse, Class<?> type, Type genericType,
    Annotation[] annotations, MediaType mediaType,
    MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
      throws IOException, WebApplicationException {
    if (rawResponse.getMediaType().isPresent()) {
      // putSingle replaces any Content-Type already set, and it must happen before the first byte
      // is written, because writing commits the headers.
      httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, rawResponse.getMediaType().get());
    }
    // Closing in finally releases the response's resources even when writing the body fails.
    try {
      rawResponse.write(entityStream);
    } finally {
      rawResponse.close();
    }
  }

}
