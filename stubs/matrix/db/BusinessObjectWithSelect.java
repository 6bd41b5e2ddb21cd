// Stand-in of the host's library: a business object found by a Query, with its selected values.
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect extends BusinessObject {

    BusinessObjectWithSelect(Map<String, Object> record) {
        super(record);
    }

    public String getSelectData(String select) {
        return MqlHandler.select(record, select).toString();
    }
}
