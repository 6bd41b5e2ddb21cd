// Stand-in of the host's library: the dictionary's web-service helpers, computed from the
// Context's database: the types with their attributes, and the propagation of those attributes
// to the business objects of each type.
package com.dassault_systemes.iPLMDictionary_ws.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.db.Context;
import matrix.db.MqlHandler;
import matrix.util.MatrixException;

public class IPLMDicoUtils {

    /** The caller's context, or with admin a context on the same database for its agent user. */
    public static Context myWidgetAuthenticate(Context context, boolean admin) throws MatrixException {
        if (!admin) {
            return context;
        }
        Context agent = new Context(context.getDatabaseFile());
        agent.setUser((String) agent.map("context").get("agent"));
        return agent;
    }

    private static long countObjects(Context context, String type) {
        return context.list("businessobject").stream().filter(object -> type.equals(object.get("type"))).count();
    }

    /** Result: {"Result":[{"Name":..., "Attributes":[...]}, ...]}; nTotal: the objects of those types; ODT: a log line. */
    public HashMap<String, Object> getTypesExt(Context context, String language, boolean flag, Object options) {
        JsonArrayBuilder types = Json.createArrayBuilder();
        long total = 0;
        int count = 0;
        for (Map.Entry<String, Object> admin : context.map("admin").entrySet()) {
            if (admin.getKey().startsWith("type ")) {
                String name = admin.getKey().substring("type ".length());
                types.add(Json.createObjectBuilder().add("Name", name).add("Attributes", Json.createArrayBuilder((List<?>) admin.getValue())));
                total += countObjects(context, name);
                count++;
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("Result", Json.createObjectBuilder().add("Result", types).build().toString());
        result.put("nTotal", String.valueOf(total));
        result.put("ODT", "getTypesExt : " + count + " types read as " + context.getUser());
        return result;
    }

    /**
     * Gives each business object of the given types the type's attributes that it lacks, and
     * commits. types is getTypesExt's whole Result object or an array of its entries.
     */
    public HashMap<String, Object> propagateAttributes(Context context, String types, boolean flag, int mode, boolean admin) throws MatrixException {
        Context worker = myWidgetAuthenticate(context, admin);
        JsonValue parsed = Json.createReader(new StringReader(types)).readValue();
        JsonArray entries = parsed instanceof JsonObject ? ((JsonObject) parsed).getJsonArray("Result") : parsed.asJsonArray();
        worker.start(true);
        int managed = 0;
        for (JsonObject type : entries.getValuesAs(JsonObject.class)) {
            for (Map<String, Object> object : worker.list("businessobject")) {
                if (type.getString("Name").equals(object.get("type"))) {
                    for (JsonString attribute : type.getJsonArray("Attributes").getValuesAs(JsonString.class)) {
                        MqlHandler.attributes(object).putIfAbsent(attribute.getString(), "");
                    }
                    managed++;
                }
            }
        }
        worker.commit();
        HashMap<String, Object> result = new HashMap<>();
        result.put("Result", Json.createObjectBuilder().add("ManagedObjects", managed).build().toString());
        result.put("ODT", "propagateAttributes : mode " + mode + (mode == 2 ? " (mql file execution)" : " (APK treatment)")
            + ", " + managed + " objects handled as " + worker.getUser());
        return result;
    }
}
