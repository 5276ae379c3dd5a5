package com.ixsadex.apollo.component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.security.GlobPermission;

import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the implicit permissions built per (service path, app id). Entries expire after
 * apollo.app.permission.cache.seconds (default 60) so link changes are seen again.
 */
public class AppComponent {

    private final Cache<Pair<String, String>, List<GlobPermission>> permissionCache = CacheBuilder.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(Duration.ofSeconds(Long.getLong("apollo.app.permission.cache.seconds", 60)))
            .build();

    public Cache<Pair<String, String>, List<GlobPermission>> getPermissionCache() {
        return permissionCache;
    }
}
