/*
 * Detects a stream's media type and records it in the metadata. Then it hands the stream to the
 * parser AutoDetectParser picks for that type. The SAX output passes through a
 * SecureContentHandler set to this instance's compression-ratio, depth and package-entry-depth
 * limits. Temporary resources made while reading the stream are disposed of when the parse ends,
 * whether it succeeds or fails.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.SecureContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Tika's AutoDetectParser with zip-bomb limits of its own instead of SecureContentHandler's
 * defaults.
 */
public class ConfigurableAutoDetectParser extends AutoDetectParser {

  private final long maxCompressionRatio;
  private final int maxDepth;
  private final int maxPackageEntryDepth;

  public ConfigurableAutoDetectParser(Detector detector, long maxCompressionRatio, int maxDepth, int maxPackageEntryDepth) {
    super(detector);
    this.maxCompressionRatio = maxCompressionRatio;
    this.maxDepth = maxDepth;
    this.maxPackageEntryDepth = maxPackageEntryDepth;
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
          throws IOException, SAXException, TikaException {
    TemporaryResources tmp = new TemporaryResources();
    try {
      TikaInputStream tis = TikaInputStream.get(stream, tmp);
      MediaType type = getDetector().detect(tis, metadata);
      // The content type is set before getParser, since the parser is chosen by the type in the
      // metadata.
      metadata.set(Metadata.CONTENT_TYPE, type.toString());

      SecureContentHandler sch = new SecureContentHandler(handler, tis);
      sch.setMaximumCompressionRatio(maxCompressionRatio);
      sch.setMaximumDepth(maxDepth);
      sch.setMaximumPackageEntryDepth(maxPackageEntryDepth);
      // Registers itself for embedded documents only when the context has no parser yet, so a
      // parser placed there by the caller is kept.
      if (context.get(Parser.class) == null) {
        context.set(Parser.class, this);
      }
      try {
        getParser(metadata, context).parse(tis, sch, metadata, context);
      } catch (SAXException e) {
        // Rethrows as a TikaException when the SAX error came from a crossed limit; any other SAX
        // error is thrown unchanged.
        sch.throwIfCauseOf(e);
        throw e;
      }
    } finally {
      tmp.dispose();
    }
  }
}
