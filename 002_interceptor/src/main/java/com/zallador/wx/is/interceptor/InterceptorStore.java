/*
 * Sits in front of InterceptorServiceMap and adds a negative cache: a set of service names already
 * known to have no interceptor. getInterceptServices checks that set first, then the map, and
 * records each miss. addInterceptor empties the set, because a new interceptor's regex may match
 * names that missed before. clearAll resets both the set and the map, as InterceptorConfig.parse
 * does before loading.
 */
package com.zallador.wx.is.interceptor;

import com.zallador.wx.is.interceptor.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InterceptorStore {
  /**
   * List of Services to potentially intercept that do NOT have an Interceptor.
   */
  transient Set<String> interceptServiceCacheNotHit = ConcurrentHashMap.newKeySet();


  /**
   * Holds the interceptors by id and caches lookups by service name.
   */
  InterceptorServiceMap interceptorServiceMap = new InterceptorServiceMap();


  public void addInterceptor(InterceptorService interceptService) {
    interceptorServiceMap.addInterceptor(interceptService);
    interceptServiceCacheNotHit.clear();
  }


  /**
   * Returns null rather than an empty list when nothing matches. After a miss, repeated calls for
   * the same name return null without searching until the set is cleared.
   */
  public List<InterceptorService> getInterceptServices(String serviceName) {
    if (interceptServiceCacheNotHit.contains(serviceName)) {
      return null;
    }

    List<InterceptorService> interceptorServiceList = interceptorServiceMap.getInterceptors(serviceName);
    if (interceptorServiceList != null) {
      return interceptorServiceList;
    }

    // no interceptor exists for this service; remember it so later lookups
    // can skip the search
    interceptServiceCacheNotHit.add(serviceName);
    return null;
  }


  /**
   * Builds an interceptor with a random id and returns it only when annotation parsing produced at
   * least one pre, post or error service; otherwise it returns null.
   */
  @Deprecated
  private InterceptorService parseServiceForAnnotations(String serviceName) {
    final InterceptorService is = new InterceptorService(serviceName);
    is.parseServiceForAnnotations();
    if (is.hasPostServices() || is.hasPreServices() || is.hasErrorServices()) {
      return is;
    }
    return null;
  }

  public InterceptorService getInterceptService(int id) {
    return interceptorServiceMap.getInterceptor(id);
  }


  /**
   * The negative cache is left alone, since removing an interceptor cannot make a previously
   * unmatched name match.
   */
  public InterceptorService removeInterceptor(int id) {
    return interceptorServiceMap.remove(Integer.valueOf(id));
  }


  /**
   * Copies the values into a new list, so callers can change the list without touching the
   * underlying map.
   */
  public List<InterceptorService> getInterceptServices() {
    ArrayList<InterceptorService> list = new ArrayList<InterceptorService>();
    
    Iterator<Map.Entry<Integer, InterceptorService>> it = interceptorServiceMap.getInterceptors().iterator();
    while (it.hasNext()) {
      Map.Entry<Integer, InterceptorService> entry = it.next();
      list.add(entry.getValue());
    }
    return list ;
  }


  public void clearAll() {
    interceptServiceCacheNotHit.clear();
    interceptorServiceMap.clear();
  }

  /**
   * Drops the name from the negative cache and removes the interceptors cached under exactly this
   * name. Interceptors never looked up under this name stay registered.
   */
  public void clear(String serviceName) {
    Logger.logTrace("Removing service " + serviceName + " from chace and map");
    boolean removed = interceptServiceCacheNotHit.remove(serviceName);
    if ( removed )
      Logger.logTrace("Successfully removed servivce " + serviceName + " from nohitCache");
    List<InterceptorService> isList = interceptorServiceMap.remove(serviceName);
    if ( isList != null )
      Logger.logTrace("Successfully removed servivce " + serviceName + " from serviceMap");
  }
}
