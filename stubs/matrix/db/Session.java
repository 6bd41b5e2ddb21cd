// Stand-in of the host's library: the session of a Context.
package matrix.db;

public class Session {

    private final String sessionId;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
