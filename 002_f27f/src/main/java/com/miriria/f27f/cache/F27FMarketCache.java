/*
 * Provides a Spring repository bean that caches Fancy27Market entries by Fancy27MarketKey. All of
 * its behaviour is inherited from MapBaseCache.
 */
package com.miriria.f27f.cache;

import com.miriria.f27f.model.Fancy27Market;
import com.miriria.f27f.model.Fancy27MarketKey;

import java.util.logging.Logger;

import org.springframework.stereotype.Repository;

@Repository
public class F27FMarketCache extends MapBaseCache<Fancy27MarketKey, Fancy27Market> {
    private static final Logger logger = Logger.getLogger(F27FMarketCache.class.getName());
}
