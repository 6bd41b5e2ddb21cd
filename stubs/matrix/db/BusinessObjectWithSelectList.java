// Stand-in of the host's library: the business objects that a Query found.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
