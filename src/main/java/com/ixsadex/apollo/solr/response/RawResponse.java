/*
 * Holds a Solr reply that could not be parsed, as a byte stream plus optional content type and
 * charset strings, and passes it through unchanged. write() copies the stream to the output and
 * close() releases it. Every inspection or mutation method either throws
 * UnsupportedOperationException or logs a warning and returns an empty, false or null value,
 * depending on failOnUnimplementedMethods.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawResponse extends AbstractResponse implements Closeable {

  private final Logger LOG = LoggerFactory.getLogger(RawResponse.class);

  final InputStream rawResponse;
  final Optional<String> contentType;
  final Optional<String> charset;
  /**
   * False through the three-argument constructor, so unsupported calls then only log.
   */
  final boolean failOnUnimplementedMethods;

  public RawResponse(InputStream rawResponse, String contentType, String charset) {
    this(rawResponse, contentType, charset, false);
  }

  public RawResponse(InputStream rawResponse, String contentType, String charset, boolean failOnUnimplementedMethods) {
    this.rawResponse = rawResponse;
    this.contentType = Optional.fromNullable(contentType);
    this.charset = Optional.fromNullable(charset);
    this.failOnUnimplementedMethods = failOnUnimplementedMethods;
  }

  @Override
  public void write(OutputStream os) throws IOException {
    // Copies from the stream's current position and does not reset it, so after a full copy a
    // second call writes nothing.
    IOUtils.copy(rawResponse, os);
  }

  @Override
  public Optional<String> getContentType() {
    return contentType;
  }

  @Override
  public Optional<String> getContentCharset() {
    return charset;
  }

  @Override
  public Optional<MediaType> getMediaType() {
    // Parses the stored type and, when a charset is stored, rebuilds it with only that parameter:
    // 'text/plain; charset=ISO-8859-1' with charset 'UTF-8' becomes text/plain;charset=UTF-8, and
    // other parameters are dropped. MediaType.valueOf throws IllegalArgumentException for a type
    // it cannot parse.
    if (contentType.isPresent()) {
      MediaType mediaType = MediaType.valueOf(contentType.get());
      if (charset.isPresent()) {
        mediaType = new MediaType(mediaType.getType(), mediaType.getSubtype(), Collections.singletonMap("charset", charset.get()));
      }
      return Optional.of(mediaType);
    } else {
      return Optional.absent();
    }
  }

  public static RawResponse create(String stringResponse, Optional<MediaType> contentType, Optional<Charset> charset) {
    // The text is encoded with the given charset or DEFAULT_CHARSET, and that same charset is
    // recorded, so the declared charset matches the bytes.
    Charset theCharset = charset.or(DEFAULT_CHARSET);
    return create(new ByteArrayInputStream(stringResponse.getBytes(theCharset)), contentType, Optional.of(theCharset));
  }

  public static RawResponse create(InputStream rawResponse, Optional<MediaType> contentType, Optional<Charset> charset) {
    // Optional values become strings through toString; absent ones are stored as null and later
    // reported as absent.
    return new RawResponse(rawResponse,
      contentType.transform(Functions.toStringFunction()).orNull(),
      charset.transform(Functions.toStringFunction()).orNull());
  }

  public static RawResponse create(InputStream rawResponse, String contentType, Optional<Charset> charset) {
    return new RawResponse(rawResponse,
      contentType,
      charset.transform(Functions.toStringFunction()).orNull());
  }

  public InputStream getRawResponse() {
    return rawResponse;
  }

  @Override
  public void close() throws IOException {
    // closeQuietly swallows IO errors, so close() does not throw despite its signature.
    IOUtils.closeQuietly(rawResponse);
  }

  private void failOrNoop() {
    // With the flag set each unsupported call throws; otherwise it logs a warning every time and
    // the caller gets the placeholder result that follows.
    if (failOnUnimplementedMethods) {
      throw new UnsupportedOperationException("Mutable/Introspectable methods not supported on RawResponse");
    } else {
      LOG.warn("RawResponse is not mutable nor can it be introspected.");
    }
  }

  @Override
  public void appendString(String name, String value) {
    failOrNoop();
  }

  @Override
  public void appendStringList(String name, List<String> values) {
    failOrNoop();
  }

  @Override
  public void appendMultiMap(String name, MultivaluedMap<String, String> params) {
    failOrNoop();
  }

  @Override
  public Object getUnderlyingObject() {
    failOrNoop();
    // Null, not an empty object, is returned when the flag is off.
    return null;
  }

  @Override
  public Optional<Long> getQTime() {
    failOrNoop();
    return Optional.absent();
  }

  @Override
  public Optional<Long> getTotalTime() {
    failOrNoop();
    return Optional.absent();
  }

  @Override
  public boolean setTotalTime(Long time) {
    failOrNoop();
    return false;
  }

  @Override
  public Optional<Long> getNumFound() {
    failOrNoop();
    return Optional.absent();
  }

  @Override
  public void setNumFound(Long numFound) {
    failOrNoop();
  }

  @Override
  public Optional<Long> getStart() {
    failOrNoop();
    return Optional.absent();
  }

  @Override
  public void setStart(Long start) {
    failOrNoop();
  }

  @Override
  public Map<String, Object> getResponseHeaderParams() {
    failOrNoop();
    return Maps.newHashMap();
  }

  @Override
  public boolean updateResponseHeaderParams(Map<String, Object> responseHeaderParams) {
    failOrNoop();
    return false;
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValues() {
    failOrNoop();
    return Lists.newArrayList();
  }

  @Override
  protected void updateDocumentFieldValues(List<Map<String, Object>> updatedDocuments) {
    failOrNoop();
  }

  @Override
  public boolean isGrouped() {
    failOrNoop();
    return false;
  }

  @Override
  public List<String> getGroupValues() {
    failOrNoop();
    return new ArrayList<>();
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValuesForGroupValue(String groupValue) {
    failOrNoop();
    return Lists.newArrayList();
  }

  @Override
  protected void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String, Object>> updatedDocuments) {
    failOrNoop();
  }

  @Override
  public Map<String, Map<String, Object>> getHighlighting() {
    failOrNoop();
    return Maps.newHashMap();
  }

  @Override
  public void updateHighlighting(Map<String, Map<String, Object>> highlighting) {
    failOrNoop();
  }

  @Override
  public Map<String, Map<String, Object>> getFacets() {
    failOrNoop();
    return Maps.newHashMap();
  }

  @Override
  public void updateFacets(Map<String, Map<String, Object>> facets) {
    failOrNoop();
  }
}
