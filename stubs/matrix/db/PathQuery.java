// Stand-in of the host's library: a query on the database's paths.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class PathQuery {

    private String pathType = "*";
    private String vaultPattern = "*";
    private String where = "";

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /**
     * This stub ignores selects, pageSize and options and collects every match up front, whereas
     * the host library's iterator fetches results page by page.
     */
    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList options) {
        List<PathWithSelect> found = new ArrayList<>();
        for (Map<String, Object> path : context.list("path")) {
            if (MqlHandler.glob(pathType, path.get("type")) && MqlHandler.glob(vaultPattern, path.get("vault"))
                && MqlHandler.matches(path, where)) {
                found.add(new PathWithSelect(path));
            }
        }
        return new PathQueryIterator(found);
    }
}
