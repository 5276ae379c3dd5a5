/*
 * Parses incoming resources with Apache Tika as one pipeline parse stage. init builds a
 * ConfigurableAutoDetectParser with the zip-bomb limits from the stage config, and it computes the
 * supported media types and their aliases. isParseable uses those types, after it fills in a
 * missing charset and decides the media type. parse copies the ParserContext into Tika Metadata
 * and wraps the auto-detect parser in a CollectingParser that also receives the emitter. It then
 * runs that parser and sends any thrown failure, or a run that produced no documents, to
 * ParserUtils.handleError. init must run before isParseable, parse or getDefaultMediaTypes,
 * because those read fields that only init sets.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Build the metadata object
 * Build the ParseContext
 */
@ParserDiscoveryAnnotation(type = "tika")
public class TikaParser implements Parser<TikaParserStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(TikaParser.class);

  /**
   * One detector instance is handed both to the auto-detect parser and to every CollectingParser.
   */
  private final Detector detector = new DefaultDetector();
  private ConfigurableAutoDetectParser defaultParser;
  private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

  private List<String> mediaTypeList;
  private Set<String> mediaTypeSet;

  /**
   * Handler passed to the top-level parse call; it ignores the SAX events it receives.
   */
  protected final ContentHandler dummy = new DefaultHandler();
  private final MetricRegistry metricRegistry;
  private static List<String> allMediaTypesSingleton; // computed once and shared by all instances

  @Inject
  public TikaParser(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  @Override
  public void init(TikaParserStageConfig parserConfig) {
    // A fresh parser is built on every init, so each instance uses the zip-bomb limits of its own
    // config.
    defaultParser = new ConfigurableAutoDetectParser(
            detector,
            parserConfig.getZipBombCompressionRatio(),
            parserConfig.getZipBombMaxDepth(),
            parserConfig.getZipBombMaxPackageEntryDepth());

    // Only the first init fills the shared list; later instances reuse it as is.
    if (allMediaTypesSingleton == null) {
      Set<MediaType> allMediaTypes = new LinkedHashSet<>();
      // Each canonical type is added first and then its aliases, so a declared alias also matches
      // in isParseable. The LinkedHashSet drops duplicates and keeps first-seen order.
      for (MediaType canonicalType : defaultParser.getSupportedTypes(new ParseContext())) {
        allMediaTypes.add(canonicalType);
        SortedSet<MediaType> aliases = null;

        // Registry lookups lock on the MimeTypes object held in mimeTypes.
        synchronized (mimeTypes) {
          aliases = mimeTypes.getMediaTypeRegistry().getAliases(canonicalType);
        }
        allMediaTypes.addAll(aliases);
      }
      allMediaTypesSingleton = allMediaTypes.stream().map(type -> type.toString()).collect(Collectors.toList());
    }
    // Callers of getDefaultMediaTypes get a read-only view of the shared list.
    mediaTypeList = Collections.unmodifiableList(allMediaTypesSingleton);
    // A set copy gives fast lookups in isParseable.
    mediaTypeSet = new LinkedHashSet<>(mediaTypeList);
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaParserStageConfig parserConfig) {
    // The detected charset is stored on the context, so later stages see it without detecting it
    // again.
    if (!context.getCharset().isPresent()) {
      context.setCharset(ParserUtils.detectCharset(peek, context));
    }

    MediaType mt;
    // A declared content type takes precedence over detection from the peeked bytes.
    if (!context.getContentType().isPresent()) {
      mt = ParserUtils.detectMediaType(peek, context);
    } else {
      mt = MediaType.parse(context.getContentType().get());
    }

    // if even the detector doesn't know what it is then we can't parse it
    if (mt == null) {
      return false;
    }

    List<String> excludeTypes = parserConfig.getExcludeContentTypes();

    // ignore any excluded content types
    if(excludeTypes.isEmpty() == false) {
      if(ignoreContentType(excludeTypes, mt)) {
        return false;
      }
    }

    if(parserConfig.isIncludeImages() == false) {
      // The comparison ignores case, so "IMAGE/jpeg" is rejected too.
      if("image".equalsIgnoreCase(mt.getType())) {
        return false;
      }
    }

    // The base type drops parameters, so "text/html; charset=UTF-8" is looked up as "text/html".
    return mediaTypeSet.contains(mt.getBaseType().toString());
  }

  private boolean ignoreContentType(List<String> excludedTypes, MediaType mt) {
    // Converts to the JAX-RS type so that isCompatible can match wildcards in the excluded list.
    javax.ws.rs.core.MediaType mediaType = javax.ws.rs.core.MediaType.valueOf(mt.getBaseType().toString());

    if(excludedTypes.isEmpty() == false) {
      for (String excludedType : excludedTypes) {
        javax.ws.rs.core.MediaType excludedMediaType = javax.ws.rs.core.MediaType.valueOf(excludedType);
        if (mediaType.isCompatible(excludedMediaType)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, TikaParserStageConfig parserConfig, Emitter emitter) throws IOException {
    Metadata metadata = getMetadata(context);

    String absoluteResourceName = context.getAbsoluteResourceName();
    String resourceName = context.getResourceName();
    // An empty string stands in for a missing resource name before it is passed to
    // CollectingParser.
    if(resourceName == null){
      resourceName = "";
    }

    ParseContext tikaParseContext = getParseContext(parserConfig);

    CollectingParser parser = new CollectingParser(
      this,
      defaultParser,
      detector,
      mimeTypes,
      emitter,
      parserConfig,
      context,
      metadata,
      resourceName,
      parserConfig.isIncludeImages(),
      parserConfig.isFlattenCompound(),
      parserConfig.isAddOriginalContent(),
      parserConfig.isAddFailedDocs(),
      parserConfig.isExtractHtmlLinks(),
      parserConfig.isExtractOtherLinks(),
      metricRegistry);

    // Tika looks up Parser.class in the ParseContext when it parses embedded documents, so
    // embedded content also passes through the CollectingParser.
    tikaParseContext.set(org.apache.tika.parser.Parser.class, parser);

    // available() is only an estimate. A stream that reports 0 is flagged but is still parsed.
    if(inputStream.available() <= 0) {
      // flag input that has no raw data available
      metadata.add("no_raw_data", "true");
    }

    IOException err = null;
    // Both Exceptions and Errors are wrapped as IOException and handed to the error handler, so
    // parse does not throw from this call.
    try {
      parser.parse(inputStream, dummy, metadata, tikaParseContext);
    } catch (Exception e) {
      err = new IOException(e);
    } catch (Error er) {
      err = new IOException(er);
    }

    if (err != null) {
      log.debug("Error while parsing " + absoluteResourceName + ":", err);
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, err);
    }


    // fail if no documents produced.
    if (parser.getCount() == 0 && parser.isMainDiscarded() == false && parser.hadError() == false) {
      // Reported only when nothing was emitted, the main document was not discarded, and the
      // CollectingParser reports no error.
      String msg = "parsing failed: No documents produced (invalid/unrecognized format?)";
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, new IOException(msg));
    }

    ParserContextLoggingUtility.logParserHistoryAnyType(context, "application/xml", TikaParser.class, parserConfig);

    return true; // meaning no further parsers should be applied. We are handling all of the sub-parsing here.
  }

  private ParseContext getParseContext(TikaParserStageConfig parserConfig) {
    ParseContext tikaParseContext = new ParseContext();
    // Stores the stage config under its class so that parsers reached through this context can
    // read it.
    tikaParseContext.set(TikaParserStageConfig.class, parserConfig);

    return tikaParseContext;
  }

  /**
   * This will return a new instance of Metadata, i.e. this is a copy of the metadata
   */
  protected Metadata getMetadata(ParserContext context) {
    Metadata metadata = new Metadata();
    // copy data over as tika metadata
    for(Map.Entry<String, List<Object>> entry : context.entrySet()) {

      String key = entry.getKey();
      // Apollo keys are renamed to Tika keys; for example, "charset" becomes the Content-Encoding
      // key.
      if (key.equals("resource_name")) {
        // map the apollo-specific name to tika's key
        key = "resourceName";
      } else if (key.equals("content_length")) {
        // tika uses its own key for content length
        key = "Content-Length";
      } else if (key.startsWith("field_") ||
              key.equals("id-field") ||
              key.equals("content_type")) {
        // skip id/custom fields; content_type is set separately below
        continue;
      } else if(key.equals("charset")){
        key = Metadata.CONTENT_ENCODING;
      }else if(key.equals("last_modified")){
        key = Metadata.LAST_MODIFIED.getName();
      }

      for (Object o : entry.getValue()) {
        // Every value of a multi-valued entry is added, converted with toString.
        metadata.add(key, o.toString());
      }
    }

    // add the resource name right off the bat to the metadata
    if(context.getResourceName() != null) {
      // set replaces any value copied from "resource_name" in the loop, leaving exactly one.
      metadata.set("resourceName", context.getResourceName());
      metadata.set("absolute_resource_name", context.getAbsoluteResourceName());
    }


    // make sure the resource content type gets into the metadata
    Optional<String> contentType = context.getContentType();
    if (contentType.isPresent()) {
      // content_type was skipped in the loop and is set here once, replacing any earlier values.
      metadata.set(Metadata.CONTENT_TYPE, contentType.get());
    }
    return metadata;
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    // Returns the list built in init; it is null if init has not run yet.
    return mediaTypeList;
  }


}
