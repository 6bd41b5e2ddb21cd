// Stand-in of the host's library: a path found by a PathQuery, with its selected values.
package matrix.db;

import java.util.Map;

public class PathWithSelect {

    private final Map<String, Object> record;

    PathWithSelect(Map<String, Object> record) {
        this.record = record;
    }

    public String getSelectData(String select) {
        return MqlHandler.select(record, select).toString();
    }
}
