// Stand-in for the ray engine's config manager (no tunnel): counts and keeps the share links
// (scheme://...) of a text, per subscription.
package v2ray.ang.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();

    private final Map<String, List<String>> links = new HashMap<>();

    /** Returns how many share links of text were kept. */
    public synchronized int importBatchConfig(String text, String subId, boolean append) {
        List<String> kept = links.computeIfAbsent(subId, k -> new ArrayList<>());
        if (!append) {
            kept.clear();
        }
        int count = 0;
        for (String line : (text == null ? "" : text).split("\\s+")) {
            if (line.matches("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+")) {
                kept.add(line);
                count++;
            }
        }
        return count;
    }

    public synchronized List<String> allLinks() {
        List<String> all = new ArrayList<>();
        links.values().forEach(all::addAll);
        return all;
    }

    public synchronized void removeAll() {
        links.clear();
    }
}
