// Stand-in of the host's library: an attribute's name.
package matrix.db;

public class AttributeType {

    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
