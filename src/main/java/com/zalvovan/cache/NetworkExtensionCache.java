package com.zalvovan.cache;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.CookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Network 서비스를 위한 네트워크 확장 데이터 Cache
 *
 * @see Map
 *
 */
public class NetworkExtensionCache {
    /**
     * Cache에 새로운 데이터가 추가되거나, 변경되거나, 삭제될 때 이벤트를 받기 위한 리스너 인터페이스.
     */
    public interface CacheEventListener {
        /**
         * Cache에 새로운 element가 추가될 때 발생하는 notification
         * @param cache 이벤트가 발생한 네트워크 확장 cache.
         * @param key 추가 element의 key.
         */
        abstract void notifyElementPut(Map<String, Object> cache, String key);
        /**
         * Cache element가 제거될 때 발생하는 notification
         * @param cache 이벤트가 발생한 네트워크 확장 cache.
         * @param key 제거 element의 key.
         */
        abstract void notifyElementRemoved(Map<String, Object> cache, String key);
        /**
         * Cache의 element 정보가 수정될 때 발생하는 notification
         * @param cache 이벤트가 발생한 네트워크 확장 cache.
         * @param key 수정 element의 key.
         */
        abstract void notifyElementUpdated(Map<String, Object> cache, String key);
    }

    /**
     * NetworkExtensionCacheHolder 클래스는 NetworkExtensionCache의 instance를 생성하고 관리한다.
     */
    private static class NetworkExtensionCacheHolder {
        /**
         * The holder class is loaded on the first getInstance call, and JVM class initialization
         * creates the single instance exactly once.
         */
        static final NetworkExtensionCache instance = new NetworkExtensionCache();
    }

    /**
     * Values are held as Object, but only put writes them and it takes Strings. Non-String values
     * read back as null.
     */
    private Map<String, Object> cache;
    private List<CacheEventListener> cacheEventListenerList;

    /** NetworkExtensionCache를 생성하고 관리하는 singleton instance를 반환한다.
     * @return Singleton Instance
     */
    public static NetworkExtensionCache getInstance() {
        return NetworkExtensionCacheHolder.instance;
    }

    private NetworkExtensionCache() {
        cache = new HashMap<>();
    }

    /**
     * Cache의 데이터가 추가, 변경, 삭제될 때 이벤트 받는 리스너를 추가한다.
     * @param listener
     */
    public void registerListener(CacheEventListener listener) {
        if(cacheEventListenerList == null) {
            cacheEventListenerList = new ArrayList<>();
        }
        cacheEventListenerList.add(listener);
    }
    private void notifyElementPut(String key) {
        if(cacheEventListenerList == null) {
            return;
        }
        for(CacheEventListener listener : cacheEventListenerList) {
            listener.notifyElementPut(cache, key);
        }
    }
    private void notifyElementRemoved(String key) {
        if(cacheEventListenerList == null) {
            return;
        }
        for(CacheEventListener listener : cacheEventListenerList) {
            listener.notifyElementRemoved(cache, key);
        }
    }
    private void notifyElementUpdated(String key) {
        if(cacheEventListenerList == null) {
            return;
        }
        for(CacheEventListener listener : cacheEventListenerList) {
            listener.notifyElementUpdated(cache, key);
        }
    }
    /**
     * Cache의 모든 key를 Set 형태로 반환한다.
     * @return Cache에 담긴 element의 key Set
     */
    public Set<String> keySet() {
        if(cache == null) {
            return null;
        }
        // The live key view is returned. Cache changes show through it, and removing through it
        // bypasses remove, so no cookie is cleared.
        return cache.keySet();
    }
    /**
     * Cache에서 key에 해당하는 데이터를 반환한다.
     * @param key Element의 Key.
     * @return key에 대한 value. 해당 key가 없는 경우 null 반환.
     */
    public String get(String key) {
        if(cache == null) {
            return null;
        }
        Object element = cache.get(key);
        if(element == null) {
            return null;
        }
        if(element instanceof String) {
            return (String)element;
        }
        return null;
    }
    /**
     * Cache에 데이터를 추가한다. 만약 key에 해당하는 데이터가 이미 Cache에 있다면,
     * 해당 데이터를 value 데이터로 변경하고, 변경 전 데이터를 반환한다.
     * @param key 추가할 Element의 Key.
     * @param value 추가할 Element.
     * @return 기존에 key에 해당하는 데이터가 있었다면, 해당 데이터. 그렇지 않다면 null.
     */
    public String put(String key, String value) {
        if(cache == null) {
            return null;
        }
        // put("a","1") returns null. Then put("a","2") returns "1". A key holding null counts as
        // absent, so putting over it is treated as a new element.
        Object oldElement = cache.put(key, value);
        if(oldElement == null) {
            // previously no data for that key
            notifyElementPut(key);
            return null;
        }
        if(oldElement instanceof String) {
            // return previous data
            notifyElementUpdated(key);
            return (String)oldElement;
        }
        return null;
    }

    /**
     * Cache에 key에 해당하는 데이터를 제거한다.
     * @param key 삭제할 Element의 Key
     * @return 기존에 key에 해당하는 데이터가 있었다면, 해당 데이터. 그렇지 않다면 null.
     */
    public String remove(String key) {
        if(cache == null) {
            return null;
        }
        // remove stored data
        Object oldElement = cache.remove(key);
        // A missing key clears no cookie and sends no notification.
        if(oldElement == null) {
            // previously no data for that key
            return null;
        }
        // The key is also passed as the cookie name. The cookie is cleared only when the removed
        // value was a String, and before listeners are told, so they see both the map entry and
        // the cookie gone.
        if(oldElement instanceof String) {

            /**
             * 쿠키 삭제
             */
            CookieHelper.clearZalvovanCookie(ActivityManager.getInstance().getApplicationContext(), key);

            notifyElementRemoved(key);
            // return previous data
            return (String)oldElement;
        }
        return null;
    }
}
