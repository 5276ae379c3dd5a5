package com.ixsadex.apollo.component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.security.GlobPermission;

import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the implicit permissions built per (service path, app id). Entries expire after a minute
 * so link changes are seen again.
 */
public class AppComponent {

    private final Cache<Pair<String, String>, List<GlobPermission>> permissionCache = CacheBuilder.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(1))
            .build();

    public Cache<Pair<String, String>, List<GlobPermission>> getPermissionCache() {
        return permissionCache;
    }
}
