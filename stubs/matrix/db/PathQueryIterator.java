// Stand-in of the host's library: goes through the paths that a PathQuery found.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class PathQueryIterator {

    private final Iterator<PathWithSelect> paths;

    PathQueryIterator(List<PathWithSelect> paths) {
        this.paths = paths.iterator();
    }

    public boolean hasNext() {
        return paths.hasNext();
    }

    public PathWithSelect next() {
        return paths.next();
    }

    public void close() {
    }
}
