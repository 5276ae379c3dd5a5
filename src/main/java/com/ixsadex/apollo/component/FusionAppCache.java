/*
 * Answers whether an app id exists by asking the injected app store on every call. This class
 * keeps no state of its own besides the store.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;

/**
 * Answers whether an app exists, from the app store.
 */
public class FusionAppCache {

    private final ItemReadWriteStore<FusionApp> appStore;

    @Inject
    public FusionAppCache(ItemReadWriteStore<FusionApp> appStore) {
        this.appStore = appStore;
    }

    public boolean hasItem(String appId) {
        return appStore.hasItem(appId);
    }
}
