// Stand-in of the host's library: a business object, one record of the database's "businessobject" list.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Holds a mutable record map; attribute changes wait in changes until update, which create calls
 * before adding the record to the database's businessobject list.
 */
public class BusinessObject {

    protected final Map<String, Object> record;
    private AttributeList changes = new AttributeList();

    public BusinessObject(String type, String name, String revision, String vault) {
        this(new LinkedHashMap<>(Map.of("type", type, "name", name, "revision", revision, "vault", vault)));
    }

    BusinessObject(Map<String, Object> record) {
        this.record = record;
    }

    public void create(Context context, String policy, String revisionSequence, AttributeList attributes) throws MatrixException {
        record.put("policy", policy);
        changes = attributes;
        update(context);
        context.list("businessobject").add(record);
    }

    public void setAttributeValues(Context context, AttributeList attributes) {
        changes = attributes;
    }

    public void update(Context context) throws MatrixException {
        for (Attribute attribute : changes) {
            MqlHandler.attributes(record).put(attribute.getName(), attribute.getValue());
        }
        changes = new AttributeList();
    }
}
