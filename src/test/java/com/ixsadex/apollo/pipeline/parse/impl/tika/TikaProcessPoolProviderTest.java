package com.ixsadex.apollo.pipeline.parse.impl.tika;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tika.client.TikaProcessPool;
import org.junit.jupiter.api.Test;

class TikaProcessPoolProviderTest {

    @Test
    void onePoolFromSystemPropertiesSharedByAllProviders() throws Exception {
        Path varDir = Files.createTempDirectory("var");
        String oldVarDir = System.getProperty("var.dir");
        String oldHome = System.getProperty("apollo.home");
        System.setProperty("var.dir", varDir.toString());
        System.setProperty("apollo.home", "/opt/apollo");
        System.setProperty(TikaProcessPoolProvider.SYSTEM_PROPERTY_PREFIX + TikaProcessPoolProvider.MAX_TOTAL, "9");
        System.setProperty(TikaProcessPoolProvider.SYSTEM_PROPERTY_PREFIX + TikaProcessPoolProvider.BLOCK_WHEN_EXHAUSTED, "no");
        try {
            TikaProcessPool pool = new TikaProcessPoolProvider().get();
            assertSame(pool, new TikaProcessPoolProvider().get());
            assertEquals(9, pool.maxTotal());
            assertFalse(pool.blockWhenExhausted());
            assertEquals(256, pool.maxHeapMb());
            File workDir = varDir.resolve("work").resolve("tika-fork-parser").toFile();
            assertTrue(workDir.isDirectory());
            assertEquals(workDir.getAbsolutePath(), pool.workDir());
            assertEquals("/opt/apollo/apps/tika-fork-main", pool.forkMainPath());
        } finally {
            restore("var.dir", oldVarDir);
            restore("apollo.home", oldHome);
            System.clearProperty(TikaProcessPoolProvider.SYSTEM_PROPERTY_PREFIX + TikaProcessPoolProvider.MAX_TOTAL);
            System.clearProperty(TikaProcessPoolProvider.SYSTEM_PROPERTY_PREFIX + TikaProcessPoolProvider.BLOCK_WHEN_EXHAUSTED);
        }
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
