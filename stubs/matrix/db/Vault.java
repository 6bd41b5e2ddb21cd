// Stand-in of the host's library: a vault, known by its name.
package matrix.db;

public class Vault {

    private final String name;

    public Vault(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
