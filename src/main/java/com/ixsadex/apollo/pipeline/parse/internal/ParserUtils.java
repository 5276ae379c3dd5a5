package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ErrorHandling;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserErrors;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.api.ParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParserUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ParserUtils.class);

    /** Name of the meter that counts the errors handled here. */
    public static final String ERRORS_METER = "parser.errors";

    private static final Detector DETECTOR = new DefaultDetector();

    private ParserUtils() {
    }

    /**
     * The charset Tika guesses from the peeked bytes, or null for an empty peek or bytes of a
     * type that is not text, such as an archive.
     */
    public static String detectCharset(byte[] peek, ParserContext context) {
        if (peek.length == 0) {
            return null;
        }
        MediaType type = detectMediaType(peek, context);
        if (type == null || !MediaTypeRegistry.getDefaultRegistry().isInstanceOf(type, MediaType.TEXT_PLAIN)) {
            return null;
        }
        CharsetDetector detector = new CharsetDetector();
        detector.setText(peek);
        CharsetMatch match = detector.detect();
        return match == null ? null : match.getName();
    }

    /**
     * The media type Tika detects from the peeked bytes and the context's resource name, or null
     * when it finds nothing more specific than application/octet-stream.
     */
    public static MediaType detectMediaType(byte[] peek, ParserContext context) {
        Metadata metadata = new Metadata();
        if (context.getResourceName() != null) {
            metadata.set(Metadata.RESOURCE_NAME_KEY, context.getResourceName());
        }
        try {
            MediaType type = DETECTOR.detect(new ByteArrayInputStream(peek), metadata);
            return type == null || MediaType.OCTET_STREAM.equals(type) ? null : type;
        } catch (IOException e) {
            LOG.debug("Media type detection failed", e);
            return null;
        }
    }

    /**
     * Applies a stage's error handling to an error met while parsing. An error that only carries
     * a StreamClosedAcceptably or an UncheckedIOException from an emitter is rethrown as that.
     */
    public static void handleError(ErrorHandling errorHandling, ParserContext context, Emitter emitter,
                                   MetricRegistry metricRegistry, IOException error) throws IOException {
        for (Throwable t : Throwables.getCausalChain(error)) {
            if (t instanceof ParsingComponent.StreamClosedAcceptably) {
                throw (ParsingComponent.StreamClosedAcceptably) t;
            }
            if (t instanceof UncheckedIOException) {
                throw (UncheckedIOException) t;
            }
        }
        metricRegistry.meter(ERRORS_METER).mark();
        switch (errorHandling) {
            case ignore:
                LOG.debug("Ignored error while parsing {}", context.getAbsoluteResourceName(), error);
                break;
            case fail:
                throw new ParsingException(ParserErrors.ParseFailed,
                        "Parsing " + context.getAbsoluteResourceName() + " failed: " + error.getMessage(), error);
            default:
                LOG.info("Error while parsing {}: {}", context.getAbsoluteResourceName(), error.getMessage());
                emitter.emitError(error, context);
        }
    }
}
