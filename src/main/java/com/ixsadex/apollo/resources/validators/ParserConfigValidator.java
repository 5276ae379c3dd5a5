/*
 * Checks a parser configuration stage by stage and gathers every problem into one validation
 * result instead of stopping at the first. validate streams the stages through
 * validateStageConfig, flattens each stage's error list and wraps the combined list with the
 * config. The only rule checked is that a stage that does not inherit media types must list its
 * own.
 */
package com.ixsadex.apollo.resources.validators;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Validator for {@link ParserConfig}
 *
 */
public class ParserConfigValidator implements AbstractCrudEntityValidator<ParserConfig> {

  public static final String VALIDATION_TOKEN = "IntraSchemaError";

  @Override
  public ValidationResult validate(ParserConfig parserConfig) {
    // A config with no stages yields an empty error list.
    List<ValidationError> errors = parserConfig
      .getParserStages()
      .stream()
      .map(parserStageConfig -> validateStageConfig(parserStageConfig))
      .flatMap(Collection::stream)
      .collect(Collectors.toList());
    return new ValidationResult(parserConfig, errors);
  }

  /**
   * Validate a {@link ParserStageConfig} and build a list of Validation errors.
   *
   */
  private List<ValidationError> validateStageConfig(ParserStageConfig config) {
    List<ValidationError> errors = new ArrayList<>();

    // A stage fails only when inheritMediaTypes is false and mediaTypes is null or empty; an
    // inheriting stage passes even with no media types.
    if (
      (!config.isInheritMediaTypes()) && (CollectionUtils.isEmpty(config.getMediaTypes()))
    ) {
      // The message carries VALIDATION_TOKEN and the stage's toString, which tells apart the
      // failing stage among several.
      errors.add(new ValidationError(
        "mediaTypes",
        null,
        String.format(
          "%s: The property %s may not be empty while property %s is false for parser stage config %s",
          VALIDATION_TOKEN,
          "mediaTypes",
          "inheritMediaTypes",
          config.toString()
        )
      ));
    }

    return errors;
  }
}
