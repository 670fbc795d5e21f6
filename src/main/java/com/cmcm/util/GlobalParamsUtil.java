/*
 * Process-wide singleton map that stores arbitrary objects under generated string keys, so an
 * object can be passed around by key and later taken back out. Adding and removing both lock on
 * the instance.
 */
package com.cmcm.util;

import java.util.HashMap;

public class GlobalParamsUtil {
    private static GlobalParamsUtil instance;
    public HashMap<String, Object> params = new HashMap<String, Object>();

    private GlobalParamsUtil() {
    }

    public static synchronized GlobalParamsUtil getInstance() {
        if (instance == null) {
            instance = new GlobalParamsUtil();
        }
        return instance;
    }

    /**
     * addParam:(往params缓存对象中添加新的对象). <br/>
     *
     * @param [param]
     * @return String
     */
    public final String addParam(Object param) {
        synchronized (this) {
            int i = 0;
            while (true) {
                // The key is the smallest unused non-negative integer as a string. With "0" and
                // "2" taken, the next key is "1", so removed keys are reused.
                String key = Integer.toString(i);
                if (this.params.containsKey(key)) {
                    i++;
                } else {
                    this.params.put(key, param);
                    return key;
                }
            }
        }
    }

    /**
     * removeParam:(从params缓存对象中移除对象). <br/>
     *
     * @param [key]
     * @return Object
     */
    public final Object removeParam(String key) {
        synchronized (this) {
            // A missing key yields null, and so does a key whose stored value is null.
            return this.params.containsKey(key) ? this.params.remove(key) : null;
        }
    }
}
