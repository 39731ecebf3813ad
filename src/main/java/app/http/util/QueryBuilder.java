/*
 * Turns a nested ParamMap into a URL query string in bracket notation, recursing through nested
 * maps and lists. toQueryString starts at the root with no prefix. buildMapQuery and
 * buildListQuery then call each other, passing down the key path built so far and a first flag
 * that decides whether an ampersand goes before the next pair. Leaf values are written with
 * toString and URL-encoded as UTF-8. Keys are encoded too, so brackets appear as %5B and %5D in
 * the output.
 */
package app.http.util;

import app.sdk.android.core.common.StringUtils;
import app.http.params.ParamList;
import app.http.params.ParamMap;

import java.net.URLEncoder;

public class QueryBuilder {

    /**
     * Nested maps and lists are placed under their index, as in a[0][k]. Scalar items all share
     * a[], so the list {1,2} under "a" gives a%5B%5D=1&a%5B%5D=2.
     */
    private static String buildListQuery(ParamList list, String prefix, int level, boolean first) {
        StringBuilder sb = new StringBuilder();

        if (list != null) {
            String nextPrefix;
            String res;
            int size = list.size();
            for (int i = 0; i < size; i ++) {
                Object o = list.get(i);
                if (o instanceof ParamMap) {
                    nextPrefix = prefix + "[" + i + "]";
                    res = buildMapQuery((ParamMap) o, nextPrefix, level + 1, first);
                    if (!StringUtils.isEmpty(res)) {
                        sb.append(res);
                    } else {
                        // An empty nested result appends nothing and skips the first=false below.
                        // If nothing has been written yet, the next pair therefore gets no leading
                        // ampersand.
                        continue;
                    }
                } else if (o instanceof ParamList) {
                    nextPrefix = prefix + "[" + i + "]";
                    res = buildListQuery((ParamList) o, nextPrefix, level + 1, first);
                    if (!StringUtils.isEmpty(res)) {
                        sb.append(res);
                    } else {
                        continue;
                    }
                } else {
                    nextPrefix = prefix + "[]";
                    if (!first) {
                        sb.append("&");
                    }
                    try {
                        sb.append(URLEncoder.encode(nextPrefix, "UTF-8"));
                        sb.append("=");
                        sb.append(URLEncoder.encode(o.toString(), "UTF-8"));
                    } catch (Exception e) {}
                }
                // This line is reached only after something was appended, so every later pair at
                // this level is preceded by an ampersand.
                first = false;
            }
        }

        return sb.toString();
    }

    /**
     * A null map gives "". As an example, {q:"x y", f:{a:1}} gives q=x+y&f%5Ba%5D=1: q is written
     * bare with no ampersand, then f recurses with prefix "f" and first false, producing
     * &f%5Ba%5D=1.
     */
    public static String toQueryString(ParamMap map) {
        return buildMapQuery(map, "", 0, true);
    }

    private static String buildMapQuery(ParamMap map, String prefix, int level, boolean first) {
        StringBuilder sb = new StringBuilder();

        if (map != null) {
            String key;
            int size = map.size();
            for (int i = 0; i < size; i ++) {
                // At the root the key is used bare. Deeper down it is wrapped in brackets after
                // the parent path, so f becomes f[a].
                if (!StringUtils.isEmpty(prefix)) {
                    key = prefix + "[" + map.keyAt(i) + "]";
                } else {
                    key = map.keyAt(i);
                }

                String res;
                Object o = map.valueAt(i);
                if (o instanceof ParamMap) {
                    res = buildMapQuery((ParamMap) o, key, level + 1, first);
                    if (!StringUtils.isEmpty(res)) {
                        sb.append(res);
                    } else {
                        continue;
                    }
                } else if (o instanceof ParamList) {
                    res = buildListQuery((ParamList) o, key, level + 1, first);
                    if (!StringUtils.isEmpty(res)) {
                        sb.append(res);
                    } else {
                        continue;
                    }
                } else {
                    if (!first) {
                        sb.append("&");
                    }
                    try {
                        sb.append(URLEncoder.encode(key, "UTF-8"));
                        sb.append("=");
                        sb.append(URLEncoder.encode(o.toString(), "UTF-8"));
                    } catch (Exception e) {}
                }
                first = false;
            }
        }

        return sb.toString();
    }

}
