// Stand-in for MMKV (served, but needing Android-only native code): an in-memory key-value store
// per id, shared by every instance opened with that id.
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, Map<String, String>> STORES = new HashMap<>();

    private final Map<String, String> values;

    private MMKV(Map<String, String> values) {
        this.values = values;
    }

    public static synchronized MMKV mmkvWithID(String id, int mode) {
        // In memory only, and the mode is ignored; real MMKV needs initialize() first and persists
        // each id to a memory-mapped file.
        return new MMKV(STORES.computeIfAbsent(id, k -> new ConcurrentHashMap<>()));
    }

    public void clearAll() {
        values.clear();
    }

    /** Stores a string value under key. */
    public boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }
}
