package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only templates of one entity type, loaded from a JSON array in a config resource.
 */
public abstract class AbstractTemplateResource<T extends Entity> {

    private final Class<T> entityClass;
    private final ObjectMapper objectMapper;
    private final Map<String, T> templates = new LinkedHashMap<>();

    protected AbstractTemplateResource(ConfigResourceLoaderFactory loaderFactory,
                                       String resourcePath,
                                       Class<T> entityClass,
                                       ServiceInstanceFactory serviceFactory,
                                       ObjectMapper objectMapper) throws Exception {
        this.entityClass = entityClass;
        this.objectMapper = objectMapper;
        try (InputStream in = loaderFactory.open(resourcePath)) {
            List<T> loaded = objectMapper.readValue(in, objectMapper.getTypeFactory().constructCollectionType(List.class, entityClass));
            loaded.forEach(template -> templates.put(template.getId(), template));
        }
    }

    /**
     * The templates by id, in file order.
     */
    protected Map<String, T> loadTemplates() throws RESTError {
        return Collections.unmodifiableMap(templates);
    }

    /**
     * A copy of the template with the given id; the template itself is left unchanged.
     */
    protected T setId(T template, String id) throws RESTError {
        T copy = objectMapper.convertValue(template, entityClass);
        copy.setId(id);
        return copy;
    }
}
