package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.google.common.reflect.TypeToken;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.tika.TikaParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Knows the parser types: each parser class of the registry, by the type name in its
 * ParserDiscoveryAnnotation, with the stage config class its Parser type argument names.
 */
public class ParserFactory {

    /** The parser classes; each must carry a ParserDiscoveryAnnotation. */
    static final List<Class<? extends Parser<?>>> PARSER_CLASSES = List.of(TikaParser.class);

    private final MetricRegistry metricRegistry;
    private final Map<String, Class<? extends Parser<?>>> parserClasses = new LinkedHashMap<>();
    private final Map<String, Class<? extends ParserStageConfig>> configClasses = new LinkedHashMap<>();

    @Inject
    @SuppressWarnings("unchecked")
    public ParserFactory(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
        for (Class<? extends Parser<?>> parserClass : PARSER_CLASSES) {
            String type = parserClass.getAnnotation(ParserDiscoveryAnnotation.class).type();
            parserClasses.put(type, parserClass);
            configClasses.put(type, (Class<? extends ParserStageConfig>) TypeToken.of(parserClass)
                    .resolveType(Parser.class.getTypeParameters()[0]).getRawType());
        }
    }

    public Iterable<String> getParserTypes() {
        return parserClasses.keySet();
    }

    public Class<? extends ParserStageConfig> getConfigClass(String type) {
        return configClasses.get(type);
    }

    /**
     * The type name of the stage config's parser.
     */
    public String getType(ParserStageConfig stageConfig) {
        return configClasses.entrySet().stream()
                .filter(e -> e.getValue().equals(stageConfig.getClass()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No parser type for " + stageConfig.getClass().getName()));
    }

    /**
     * A new parser for the stage, built with its (MetricRegistry) constructor and initialised with
     * the stage config.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Parser<?> createParser(ParserStageConfig stageConfig) {
        Class<? extends Parser<?>> parserClass = parserClasses.get(getType(stageConfig));
        try {
            Parser parser = parserClass.getConstructor(MetricRegistry.class).newInstance(metricRegistry);
            parser.init(stageConfig);
            return parser;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create parser " + parserClass.getName(), e);
        }
    }
}
