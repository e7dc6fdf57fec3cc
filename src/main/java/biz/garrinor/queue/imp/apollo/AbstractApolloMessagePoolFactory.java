/*
 * Keeps one object pool per distinct property set, built through a subclass hook. make looks up
 * the properties in a lazily created concurrent map; on a miss, loadPool checks again under the
 * instance lock. It then configures a blocking pool sized by "poolsize", or else "maxConnections",
 * with a wait limit from "poolTimeout" (30000 ms by default). It creates a session manager for
 * those properties and stores the new pool. finish closes every cached pool and empties the map,
 * so a later make builds fresh pools.
 */
package biz.garrinor.queue.imp.apollo;

import biz.garrinor.configuration.utils.PropertyUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

abstract class AbstractApolloMessagePoolFactory {

  /**
   * Keys are Properties objects, compared by their entries as Hashtable does, so equal
   * configurations share one pool.
   */
  private Map<Properties, ObjectPool> cache;

  private static final String DEFAULT_TIMEOUT = "30000";

  private static final String TIMEOUT_KEY = "poolTimeout";
  private static final String POOLSIZE_KEY = "poolsize";
  private static final String ALTPOOLSIZE_KEY = "maxConnections";

  private enum CacheManipulation {
    CREATE, DESTROY
  }

  protected abstract ObjectPool makePool(GenericObjectPoolConfig config,
      SessionManager sessionManager, Properties properties);

  public void finish() {
    manipulateCache(CacheManipulation.DESTROY);
  }

  /**
   * One synchronized method both creates and destroys the map, so the two actions cannot
   * interleave.
   */
  private synchronized void manipulateCache(CacheManipulation manipulation) {
    if (manipulation == CacheManipulation.CREATE && cache == null) {
      cache = new ConcurrentHashMap<Properties, ObjectPool>();
    }

    if (manipulation == CacheManipulation.DESTROY && cache != null) {
      Collection<ObjectPool> pools = cache.values();
      for (ObjectPool pool : pools) {
        pool.close();
      }
      cache.clear();
    }
  }

  private Map<Properties, ObjectPool> getCache() {
    if (cache == null) {
      manipulateCache(CacheManipulation.CREATE);
    }

    return cache;
  }

  private synchronized ObjectPool loadPool(Properties properties) {
    Map<Properties, ObjectPool> poolCache = getCache();

    // Looked up again under the lock because another thread may have built the pool between make's
    // unlocked lookup and this call.
    ObjectPool pool = poolCache.get(properties);

    if (pool == null) {
      GenericObjectPoolConfig config = new GenericObjectPoolConfig();

      String poolSizeStr = properties.getProperty(ALTPOOLSIZE_KEY);
      // "poolsize" wins when both keys are set; with neither, Validate throws
      // IllegalArgumentException.
      poolSizeStr = properties.getProperty(POOLSIZE_KEY, poolSizeStr);
      Validate.notEmpty(poolSizeStr, "poolSize can't be empty");
      int poolSize = PropertyUtils.toInteger(poolSizeStr);

      config.setMaxTotal(poolSize);
      // When all objects are in use, borrowers wait up to the timeout for a free one instead of
      // failing at once.
      config.setBlockWhenExhausted(true);

      String timeoutStr = properties.getProperty(TIMEOUT_KEY, DEFAULT_TIMEOUT);
      long timeout = PropertyUtils.toLong(timeoutStr);

      config.setMaxWaitMillis(timeout);

      SessionManagerFactory sessionManagerFactory = new SessionManagerFactory();
      SessionManager sessionManager = sessionManagerFactory.make(properties);

      pool = makePool(config, sessionManager, properties);
      poolCache.put(properties, pool);
    }

    return pool;
  }

  public final ObjectPool make(Properties properties) {
    Map<Properties, ObjectPool> poolCache = getCache();

    ObjectPool pool = poolCache.get(properties);
    if (pool == null) {
      pool = loadPool(properties);
    }

    return pool;
  }
}
