// Stand-in server's memory (see StandInServer): named tables of JSON rows that the routes write and read, so that
// what one request stores (an account, a video, a follow, a letter) is what a later request finds.
package standin.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class Store {
    private final Map<String, List<JSONObject>> tables = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(100000);

    public synchronized List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized JSONObject insert(String name, JSONObject row) {
        table(name).add(row);
        return row;
    }

    public synchronized List<JSONObject> select(String name, Predicate<JSONObject> where) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(name)) {
            if (where.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public synchronized JSONObject first(String name, Predicate<JSONObject> where) {
        List<JSONObject> rows = select(name, where);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }
}
