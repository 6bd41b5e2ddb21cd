// Stand-in of the host's library: a query on the database's business objects.
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class Query {

    private String vaultPattern = "*";
    private String type = "*";
    private String where;

    public void open(Context context) {
    }

    public void close(Context context) {
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /** The stand-in database has no type hierarchy, so there are no sub-types to expand to. */
    public void setExpandType(boolean expandType) {
    }

    public BusinessObjectWithSelectList selectTmp(Context context, StringList selects) {
        BusinessObjectWithSelectList found = new BusinessObjectWithSelectList();
        for (Map<String, Object> object : context.list("businessobject")) {
            if (MqlHandler.glob(vaultPattern, object.get("vault")) && MqlHandler.glob(type, object.get("type"))
                && (where == null || MqlHandler.matches(object, where))) {
                found.add(new BusinessObjectWithSelect(object));
            }
        }
        return found;
    }
}
