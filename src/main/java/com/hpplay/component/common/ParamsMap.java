package com.hpplay.component.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters handed to a component's init.
 */
public class ParamsMap {
    private final Map<String, Object> mParams = new HashMap<>();

    public ParamsMap putParam(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * The value under key, or defaultValue when there is none.
     */
    public Object getParam(String key, Object defaultValue) {
        Object value = mParams.get(key);
        return value == null ? defaultValue : value;
    }
}
