// Stand-in of the host's library: runs MQL commands through the stand-in MqlHandler.
package matrix.db;

import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;

public class MQLCommand {

    private String error = "";

    public void open(Context context) {
    }

    public boolean executeCommand(Context context, String command, String[] parameters) {
        return executeCommand(context, command, Arrays.asList(parameters));
    }

    /** Returns false and keeps the error where the command fails. */
    public boolean executeCommand(Context context, String command, List parameters) {
        try {
            MqlHandler.execute(context, command, parameters);
            return true;
        } catch (MatrixException e) {
            error = e.getMessage();
            return false;
        }
    }

    public String getError() {
        return error;
    }

    public static String exec(Context context, String command, String[] parameters) throws MatrixException {
        return MqlHandler.execute(context, command, Arrays.asList(parameters));
    }
}
