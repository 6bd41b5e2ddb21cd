// Stand-in of the host's library: the error that the host's calls throw.
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException() {
    }

    public MatrixException(String message) {
        super(message);
    }
}
