package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.tika.mime.MediaType;

/**
 * The stages of one parser configuration, each with its initialised parser. A stream goes to the
 * first stage that takes it.
 */
public class ParsingComponent {

    /** How many bytes of a stream the stages see before deciding whether they take it. */
    private static final int PEEK_SIZE = 64 * 1024;

    private final String parserId;
    private final List<Stage> stages = new ArrayList<>();

    public ParsingComponent(ParserConfig config, ParserFactory parserFactory) {
        this.parserId = config.getId();
        for (ParserStageConfig stageConfig : config.getParserStages()) {
            stages.add(new Stage(parserFactory.getType(stageConfig), stageConfig, parserFactory.createParser(stageConfig)));
        }
    }

    /**
     * Parses one stream. Errors the stages report go to errorHandler; documents and diagnostics to
     * emitter. Thrown when no stage takes the stream: a ParsingException typed
     * CouldNotFindParserForStream, unless reportUnparseable is set, which hands that error to
     * errorHandler instead. An undetectable media type gives NoMediaTypeFound. A
     * StreamClosedAcceptably raised while parsing ends the call normally.
     */
    public void parse(InputStream inputStream, ParserContext context, DocumentEmitter emitter,
                      BiConsumer<Exception, ParserContext> errorHandler, boolean reportUnparseable) throws IOException {
        BufferedInputStream in = new BufferedInputStream(inputStream, PEEK_SIZE);
        in.mark(PEEK_SIZE);
        byte[] peek = in.readNBytes(PEEK_SIZE);
        in.reset();

        MediaType declared = context.getContentType().map(MediaType::parse).orElse(null);
        if (declared == null || MediaType.OCTET_STREAM.equals(declared.getBaseType())) {
            MediaType detected = ParserUtils.detectMediaType(peek, context);
            if (detected == null) {
                throw new ParsingException(ParserErrors.NoMediaTypeFound,
                        "No media type found for " + describe(context));
            }
            context.setInitialContentType(detected.toString());
        }

        Emitter stageEmitter = new Emitter() {
            @Override
            public void emitDocument(PipelineDocument doc, ParserContext ctx) {
                emitter.emitDocument(doc, ctx);
            }

            @Override
            public void emitError(Exception error, ParserContext ctx) {
                errorHandler.accept(error, ctx);
            }
        };
        for (Stage stage : stages) {
            if (!stage.takesMediaType(context.getContentType().get()) || !stage.isParseable(peek, context)) {
                continue;
            }
            long t0 = System.nanoTime();
            boolean done;
            try {
                done = stage.parse(in, context, stageEmitter);
            } catch (StreamClosedAcceptably e) {
                done = true;
            }
            emitter.emitDiagnostic(new ParserDiagnostic(context.getAbsoluteResourceName(), stage.type,
                    context.getContentType().orElse(null), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0)));
            if (done) {
                return;
            }
        }
        ParsingException notParsed = new ParsingException(ParserErrors.CouldNotFindParserForStream,
                "No stage of parser " + parserId + " can parse " + describe(context));
        if (!reportUnparseable) {
            throw notParsed;
        }
        errorHandler.accept(notParsed, context);
    }

    private static String describe(ParserContext context) {
        String name = context.getAbsoluteResourceName();
        return (name == null ? "the stream" : name) + context.getContentType().map(t -> " (" + t + ")").orElse("");
    }

    /**
     * Thrown from an emitter to stop parsing the current stream without an error.
     */
    public static class StreamClosedAcceptably extends RuntimeException {

        public StreamClosedAcceptably() {
            super(null, null, false, false);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private record Stage(String type, ParserStageConfig config, Parser parser) {

        boolean takesMediaType(String contentType) {
            if (config.isInheritMediaTypes()) {
                return true;
            }
            javax.ws.rs.core.MediaType type = javax.ws.rs.core.MediaType.valueOf(MediaType.parse(contentType).getBaseType().toString());
            return config.getMediaTypes().stream().anyMatch(t -> javax.ws.rs.core.MediaType.valueOf(t).isCompatible(type));
        }

        boolean isParseable(byte[] peek, ParserContext context) {
            return parser.isParseable(peek, context, config);
        }

        boolean parse(InputStream in, ParserContext context, Emitter emitter) throws IOException {
            return parser.parse(in, context, config, emitter);
        }
    }
}
