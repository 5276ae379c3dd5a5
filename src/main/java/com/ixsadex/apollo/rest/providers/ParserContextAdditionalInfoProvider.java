package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;

/**
 * Builds ParserContextAdditionalInfo for each request from the headers that start with
 * "fusion-pc-", keyed by the header name without that prefix.
 */
public class ParserContextAdditionalInfoProvider
  implements Factory<ParserContextAdditionalInfo> {

  private final ObjectMapper mapper;

  public static final String FUSION_PC_HEADER_PREFIX = "fusion-pc-";

  public static final String FUSION_FIELDS_HEADER_PREFIX =
    FUSION_PC_HEADER_PREFIX + "field_";

  public static final String FUSION_ID_FIELD_HEADER =
    FUSION_PC_HEADER_PREFIX + "id-field";

  public static final String FUSION_CONTENT_FIELDS_HEADER =
    FUSION_FIELDS_HEADER_PREFIX + "content-fields";

  private final HttpHeaders headers;

  @Inject
  public ParserContextAdditionalInfoProvider(
    HttpHeaders headers,
    ObjectMapper mapper
  ) {
    this.headers = headers;
    this.mapper = mapper;
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ParserContextAdditionalInfo provide() {
    if (
      !headers
        .getRequestHeaders()
        .containsKey(FUSION_CONTENT_FIELDS_HEADER)
    ) {
      // Without a content-fields header, the request headers are used directly. The cast only lets
      // String values be read as Object.
      return new ParserContextAdditionalInfo(
        processFields((MultivaluedMap<String, Object>) (MultivaluedMap) headers.getRequestHeaders())
      );
    } else {
      // construct the map to process again including  field_content-fields

      MultivaluedMap<String, Object> headersCopy = new MultivaluedHashMap<>();
      // Works on a copy so the request's own headers stay untouched when content-fields is removed
      // and expanded. The copy is case-sensitive, so content-fields is copied under its own name.
      headers
        .getRequestHeaders()
        .forEach((key, value) ->
          value.forEach(listItem -> headersCopy.add(
            key.equalsIgnoreCase(FUSION_CONTENT_FIELDS_HEADER) ? FUSION_CONTENT_FIELDS_HEADER : key, listItem))
        );

      // Only the first content-fields value is used. Any further values are dropped.
      String contentFieldsString = (String) headersCopy
        .remove(FUSION_CONTENT_FIELDS_HEADER)
        .get(0);
      // content-fields is a string representing a map, so let's convert it into a map
      // and then extract its contents

      try {
        // {"title":"x"} becomes header "fusion-pc-field_title" with value "x", added after any
        // existing values of that header.
        Map<String, Object> contentFieldsMap = mapper.readValue(
          contentFieldsString,
          Map.class
        );
        contentFieldsMap.forEach(
          (key, value) -> {
            // need to use the "field_" prefix again!
            headersCopy.add(FUSION_FIELDS_HEADER_PREFIX + key, value);
          }
        );
      } catch (Exception e) {
        // cannot deserialize the JSON map, so treat it as a regular value
        // so, "fusion-pc-field_content-fields" : [<value>]
        headersCopy.put(
          FUSION_CONTENT_FIELDS_HEADER,
          Arrays.<Object>asList(contentFieldsString)
        );
      }

      return new ParserContextAdditionalInfo(processFields(headersCopy));
    }
  }

  private Map<String, List<Object>> processFields(
    MultivaluedMap<String, Object> map
  ) {
    // Headers without the prefix are dropped. The remaining keys keep "field_", so
    // "fusion-pc-field_title" becomes "field_title". Stripping one shared prefix from distinct
    // keys cannot make two keys equal.
    return map
      .entrySet()
      .stream()
      .filter(Objects::nonNull)
      .filter(e -> e.getKey().startsWith(FUSION_PC_HEADER_PREFIX))
      .collect(
        Collectors.toMap(e -> stripPCHeaderPrefix(e.getKey()), e -> e.getValue())
      );
  }

  @Override
  public void dispose(ParserContextAdditionalInfo parserContextAdditionalInfo) {
    // No op
  }

  private static String stripPrefix(String headerName, String prefix) {
    if (headerName.startsWith(prefix)) {
      return headerName.substring(prefix.length());
    } else {
      return headerName;
    }
  }

  private static String stripPCHeaderPrefix(String headerName) {
    return stripPrefix(headerName, FUSION_PC_HEADER_PREFIX);
  }

  /**
   * Names without "field_" are returned unchanged.
   */
  public static String stripFusionFieldPrefix(String headerName) {
    return stripPrefix(headerName, "field_");
  }
}
