// Stand-in of the host's library: a list of attributes.
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {
}
