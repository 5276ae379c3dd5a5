package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.rest.providers.ParserContextAdditionalInfoProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.Link;
import org.apache.tika.sax.LinkContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;

/**
 * The Tika parser a TikaParser stage registers in its ParseContext, so that it sees the main
 * document and, through Tika's embedded-document extraction, every embedded one. Each becomes a
 * PipelineDocument with the text in "body" and the Tika metadata as fields; embedded documents
 * are emitted as they finish, so before their container. With flattenCompound, embedded text
 * stays in the container instead.
 */
public class CollectingParser implements Parser {

  public static final String BODY_FIELD = "body";
  public static final String LINKS_FIELD = "links";
  public static final String ORIGINAL_CONTENT_FIELD = "original_content";
  public static final String PARSE_ERROR_FIELD = "parse_error";

  private static final Set<MediaType> HTML_TYPES = Set.of(MediaType.text("html"), MediaType.application("xhtml+xml"));

  private final ConfigurableAutoDetectParser defaultParser;
  private final Detector detector;
  private final Emitter emitter;
  private final TikaParserStageConfig config;
  private final ParserContext context;
  private final String resourceName;
  private final boolean includeImages;
  private final boolean flattenCompound;
  private final boolean addOriginalContent;
  private final boolean addFailedDocs;
  private final boolean extractHtmlLinks;
  private final boolean extractOtherLinks;
  private final MetricRegistry metricRegistry;

  /** Names of the documents being parsed, outermost first. */
  private final Deque<String> path = new ArrayDeque<>();
  private int count;
  private boolean mainDiscarded;
  private boolean hadError;
  private boolean closed;

  public CollectingParser(TikaParser tikaParser, ConfigurableAutoDetectParser defaultParser, Detector detector,
                          MimeTypes mimeTypes, Emitter emitter, TikaParserStageConfig config, ParserContext context,
                          Metadata metadata, String resourceName, boolean includeImages, boolean flattenCompound,
                          boolean addOriginalContent, boolean addFailedDocs, boolean extractHtmlLinks,
                          boolean extractOtherLinks, MetricRegistry metricRegistry) {
    this.defaultParser = defaultParser;
    this.detector = detector;
    this.emitter = emitter;
    this.config = config;
    this.context = context;
    this.resourceName = resourceName;
    this.includeImages = includeImages;
    this.flattenCompound = flattenCompound;
    this.addOriginalContent = addOriginalContent;
    this.addFailedDocs = addFailedDocs;
    this.extractHtmlLinks = extractHtmlLinks;
    this.extractOtherLinks = extractOtherLinks;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext parseContext) {
    return defaultParser.getSupportedTypes(parseContext);
  }

  /**
   * The first call is the main document; Tika calls again for each embedded one while the main
   * document is parsed. Failures of embedded documents are handled here; those of the main
   * document are thrown, to be handled by the stage.
   */
  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext parseContext)
          throws IOException {
    boolean main = path.isEmpty();
    if (!main && flattenCompound) {
      try {
        defaultParser.parse(stream, handler, metadata, parseContext);
      } catch (Exception e) {
        embeddedFailed(e, metadata);
      }
      return;
    }
    String name = main ? resourceName : metadata.get(Metadata.RESOURCE_NAME_KEY);
    path.addLast(name == null ? "" : name);
    try {
      parseDocument(stream, metadata, parseContext, main);
    } catch (Exception e) {
      closed |= e instanceof ParsingComponent.StreamClosedAcceptably;
      if (!main) {
        embeddedFailed(e, metadata);
      } else if (!closed) {
        hadError = true;
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
    } finally {
      path.removeLast();
    }
    // Tika swallows or wraps some exceptions of embedded documents, so a stop asked for there is
    // repeated once the main document is done.
    if (main && closed) {
      throw new ParsingComponent.StreamClosedAcceptably();
    }
  }

  private void parseDocument(InputStream stream, Metadata metadata, ParseContext parseContext, boolean main)
          throws Exception {
    byte[] raw = null;
    if (addOriginalContent) {
      raw = stream.readAllBytes();
      stream = new ByteArrayInputStream(raw);
    }
    TikaInputStream tis = TikaInputStream.get(stream);
    MediaType type = detector.detect(tis, metadata);
    if (!includeImages && "image".equals(type.getType())) {
      mainDiscarded |= main;
      return;
    }
    BodyContentHandler body = new BodyContentHandler(-1);
    LinkContentHandler links = null;
    ContentHandler handler = body;
    boolean html = HTML_TYPES.contains(type.getBaseType());
    if (html ? extractHtmlLinks : extractOtherLinks) {
      links = new LinkContentHandler();
      handler = new TeeContentHandler(body, links);
    }
    PipelineDocument doc = newDocument(raw);
    try {
      defaultParser.parse(tis, handler, metadata, parseContext);
    } catch (Exception e) {
      if (addFailedDocs && !(e instanceof ParsingComponent.StreamClosedAcceptably)) {
        doc.addField(PARSE_ERROR_FIELD, String.valueOf(e.getMessage()));
        emit(doc, metadata);
      }
      throw e;
    }
    doc.addField(BODY_FIELD, body.toString().trim());
    if (links != null) {
      for (Link link : links.getLinks()) {
        doc.addField(LINKS_FIELD, link.getUri());
      }
    }
    emit(doc, metadata);
  }

  /**
   * A document whose id is the path of names from the main document down, unless the context
   * names an id field, which then gives the id later. Field "field_x" entries of the context
   * become fields "x".
   */
  private PipelineDocument newDocument(byte[] raw) {
    String id = String.join("#", path);
    PipelineDocument doc = new PipelineDocument(context.containsKey("id-field") || id.isEmpty() ? null : id);
    context.forEach((key, values) -> {
      if (key.startsWith("field_")) {
        values.forEach(v -> doc.addField(ParserContextAdditionalInfoProvider.stripFusionFieldPrefix(key), v));
      }
    });
    if (raw != null) {
      doc.addField(ORIGINAL_CONTENT_FIELD, raw);
    }
    return doc;
  }

  private void emit(PipelineDocument doc, Metadata metadata) {
    for (String name : metadata.names()) {
      for (String value : metadata.getValues(name)) {
        doc.addField(name, value);
      }
    }
    count++;
    emitter.emitDocument(doc, context);
  }

  private void embeddedFailed(Exception e, Metadata metadata) throws IOException {
    if (e instanceof ParsingComponent.StreamClosedAcceptably) {
      closed = true;
      throw (ParsingComponent.StreamClosedAcceptably) e;
    }
    hadError = true;
    String name = metadata.get(Metadata.RESOURCE_NAME_KEY);
    ParserUtils.handleError(config.getErrorHandling(), context, emitter, metricRegistry,
            new IOException("Embedded document " + name + " of " + resourceName + ": " + e.getMessage(), e));
  }

  public int getCount() {
    return count;
  }

  public boolean isMainDiscarded() {
    return mainDiscarded;
  }

  public boolean hadError() {
    return hadError;
  }
}
