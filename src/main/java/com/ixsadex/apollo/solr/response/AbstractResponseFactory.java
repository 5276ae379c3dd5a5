/*
 * Picks a response type from the first character of a Solr reply: '<' builds an XMLResponse, '{'
 * or '[' a JSONResponse, and anything else, or any exception while parsing, gives a RawResponse
 * holding the text.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;

import java.nio.charset.Charset;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractResponseFactory {

  private static Logger LOG = LoggerFactory.getLogger(AbstractResponseFactory.class);

  public static AbstractResponse createResponse(String resp, Optional<Charset> charsetOptional, Optional<MediaType> contentType) throws UnsupportedResponseTypeException {
    // UTF-8 is the default only for XML; the raw fallback receives the original Optional and
    // applies its own default when it is absent.
    Charset charset = Charsets.UTF_8;
    if (charsetOptional.isPresent()) {
      charset = charsetOptional.get();
    }

    try {
      // Only the very first character counts, so a reply with leading whitespace goes straight to
      // RawResponse.
      if (resp.startsWith("<")) { // presume XML
        return XMLResponse.create(resp, charset);
      } else if (resp.startsWith("{") || resp.startsWith("[")) { // presume JSON
        return JSONResponse.create(resp);
      }
    } catch (Exception e) { // fall back to a raw response
      LOG.warn("Error while parsing response; we won't be able add this query to the search log. Some downstream stages may be affected. Exception was: ", e);
    }

    return RawResponse.create(resp, contentType, charsetOptional);
  }
}
