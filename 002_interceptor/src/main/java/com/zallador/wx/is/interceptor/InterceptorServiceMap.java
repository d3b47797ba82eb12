package com.zallador.wx.is.interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Holds interceptors by id and keeps a lazily filled cache from concrete service name to the
 * interceptors matching it.
 */
public class InterceptorServiceMap {
  
  private ConcurrentMap<Integer, InterceptorService> idMap = new ConcurrentHashMap<Integer, InterceptorService>();

  /**
   * Concurrency level 1 with load factor 0.9.
   */
  private ConcurrentMap<String, List<InterceptorService>> serviceNameMap = new ConcurrentHashMap<String, List<InterceptorService>>(8, 0.9f, 1);
  
  Logger logger = Logger.getLogger(getClass());
  
  /**
   * The serviceName argument is not used; adding any interceptor empties the whole name cache
   * because it may now match names already cached.
   */
  public void addInterceptor( String serviceName, InterceptorService is ) {
    idMap.put(is.getId(), is);
    
    serviceNameMap.clear(); 
  }

  public void addInterceptor( InterceptorService is ) {
    addInterceptor(is.getServiceName(), is);
  }

  
  public InterceptorService getInterceptor( Integer id ) {
    return idMap.get(id);
  }

  public List<InterceptorService> getInterceptors( String serviceName ) {

    return collectInterceptors( serviceName);
    
  }

  
  /**
   * Fills the cache on a miss by testing each interceptor for an exact name match or a full regex
   * match; returns null when none match, and that null is not cached. Synchronized, so no caller
   * sees a list that another thread is still filling.
   */
  private synchronized List<InterceptorService> collectInterceptors( String serviceName) {
    List<InterceptorService> iList = serviceNameMap.get(serviceName);
    if (iList != null) 
      return iList;
    
    for ( InterceptorService is : idMap.values()) {
      if (is.getServiceName().equals(serviceName) || is.getServiceNameRegExPattern().matcher(serviceName).matches() ) {
        addToServiceNameMap(serviceName, is);
      }
    }

    return serviceNameMap.get(serviceName);
  }

  
  private void addToServiceNameMap(String serviceName, InterceptorService newInterceptorService) {
    List<InterceptorService> interceptorServiceList = serviceNameMap.get(serviceName);
    if ( interceptorServiceList == null ) {
      interceptorServiceList = new ArrayList<InterceptorService>();
      List<InterceptorService> existingList = serviceNameMap.putIfAbsent(serviceName, interceptorServiceList);
      if ( existingList != null ) {
        interceptorServiceList = existingList; 
      }
    }
    
    for ( InterceptorService existingInterceptorService : interceptorServiceList ) {
      // Ids are Integer objects compared with ==, so only the same instance or small cached values
      // count as equal here.
      if ( existingInterceptorService.getId() == newInterceptorService.getId() )
        return;
    }
    interceptorServiceList.add(newInterceptorService);
    serviceNameMap.put(serviceName, interceptorServiceList);
  }

  
  public InterceptorService remove(Integer id) {
    logger.trace("Removing interceptor with id " + id);
    InterceptorService is = idMap.remove(id);
    if (is != null)
      serviceNameMap.clear();
    return is;
  }


  /**
   * Removes only interceptors already cached under this exact name; interceptors that match it but
   * were never looked up stay in the id map. The name cache is emptied, since the removed
   * interceptors may be cached under other names too.
   */
  public List<InterceptorService> remove(String serviceName) {
    logger.trace("Removing interceptor for service  " + serviceName);

    List<InterceptorService> isList = serviceNameMap.remove(serviceName);
    
    if (isList != null) {
      for ( InterceptorService is : isList) {
        idMap.remove(is.getId());
      }
      serviceNameMap.clear();
    }
    return isList;    
  }

  
  public Set<Map.Entry<Integer, InterceptorService>> getInterceptors() {
    return idMap.entrySet();
   
  }
  
  public void clear() {
    idMap.clear();
    serviceNameMap.clear();
  }
}
