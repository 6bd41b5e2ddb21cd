// Stand-in of the host: a session on the JSON database file that the user hands it (see README).
// The database is read on opening, at each start of a transaction and on abort; commit writes it back.
package matrix.db;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import matrix.util.MatrixException;

/**
 * Keeps the whole database as one map loaded from the JSON file: start reloads it only when no
 * transaction is active, commit rewrites the whole file, abort reloads it, and resume only clears
 * the flag. User, role and vault are copied once from the context section at construction, so
 * setUser and resetVault change only this object and never the file.
 */
public class Context {

    private final String databaseFile;
    private Map<String, Object> database;
    private String user;
    private String role;
    private String vault;
    private String application;
    private boolean transactionActive;
    private final Session session = new Session(Integer.toHexString(System.identityHashCode(this)));

    public Context(String databaseFile) throws MatrixException {
        this.databaseFile = databaseFile;
        load();
        Map<String, Object> context = map("context");
        user = (String) context.get("user");
        role = (String) context.get("role");
        vault = (String) context.get("vault");
    }

    private void load() throws MatrixException {
        try (Reader reader = new FileReader(databaseFile)) {
            database = (Map<String, Object>) toJava(Json.createReader(reader).readObject());
        } catch (IOException e) {
            throw new MatrixException(e.toString());
        }
    }

    private static Object toJava(JsonValue value) {
        switch (value.getValueType()) {
            case OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                ((JsonObject) value).forEach((key, item) -> map.put(key, toJava(item)));
                return map;
            case ARRAY:
                List<Object> list = new ArrayList<>();
                ((JsonArray) value).forEach(item -> list.add(toJava(item)));
                return list;
            case STRING:
                return ((JsonString) value).getString();
            case TRUE:
                return true;
            case FALSE:
                return false;
            default:
                return null;
        }
    }

    /** The records of one part of the database: package, businessobject or path. */
    public List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) database.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** One keyed part of the database: context, admin or vaults. */
    public Map<String, Object> map(String key) {
        return (Map<String, Object>) database.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public String getDatabaseFile() {
        return databaseFile;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRole() {
        return role;
    }

    public Vault getVault() {
        return new Vault(vault);
    }

    public void resetVault(String vault) {
        this.vault = vault;
    }

    public Session getSession() {
        return session;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplication() {
        return application;
    }

    public boolean isTransactionActive() {
        return transactionActive;
    }

    public void start(boolean update) throws MatrixException {
        if (!transactionActive) {
            load();
        }
        transactionActive = true;
    }

    public void start(boolean update, boolean wait, boolean history) throws MatrixException {
        start(update);
    }

    public void commit() throws MatrixException {
        try (Writer writer = new FileWriter(databaseFile)) {
            Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true))
                .createWriter(writer).write(Json.createObjectBuilder(database).build());
        } catch (IOException e) {
            throw new MatrixException(e.toString());
        }
        transactionActive = false;
    }

    public void abort() throws MatrixException {
        load();
        transactionActive = false;
    }

    public void resume() {
        transactionActive = false;
    }
}
