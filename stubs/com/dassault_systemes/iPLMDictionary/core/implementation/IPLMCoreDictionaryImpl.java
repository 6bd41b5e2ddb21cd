// Stand-in of the host's library: the dictionary, read from the Context's database. It caches the
// packages of each database file until invalidate.
package com.dassault_systemes.iPLMDictionary.core.implementation;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dassault_systemes.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.dassault_systemes.knowledge_itfs.IKweInstance;

import matrix.db.Context;

public class IPLMCoreDictionaryImpl implements IPLMDictionaryPublicItf {

    public static final IPLMCoreDictionaryImpl INSTANCE = new IPLMCoreDictionaryImpl();

    private final Map<String, Map<String, Map<String, Object>>> packagesByDatabase = new HashMap<>();

    private Map<String, Map<String, Object>> packages(Context context) {
        return packagesByDatabase.computeIfAbsent(context.getDatabaseFile(), file -> {
            Map<String, Map<String, Object>> packages = new LinkedHashMap<>();
            for (Map<String, Object> pack : context.list("package")) {
                packages.put((String) pack.get("name"), pack);
            }
            return packages;
        });
    }

    @Override
    public void invalidate(Context context, int flags) {
        packagesByDatabase.clear();
    }

    /** True when a used package is an IRPC modeler package or uses one itself. */
    @Override
    public boolean isIRPCCustoPackage(Context context, String packageName, List<String> usedPackages) {
        for (String used : usedPackages) {
            Map<String, Object> pack = packages(context).get(used);
            if (pack != null && (Boolean.TRUE.equals(pack.get("irpc"))
                || isIRPCCustoPackage(context, used, (List<String>) pack.getOrDefault("usespackage", List.of())))) {
                return true;
            }
        }
        return false;
    }

    /** One line a package with its members, then one line an admin object with its attributes. */
    public void buildDefinitionStream(Context context, List includes, List excludes, Writer writer, boolean flag) throws IOException {
        for (Map<String, Object> pack : packages(context).values()) {
            writer.write("package " + pack.get("name") + " member " + String.join(",", (List<String>) pack.getOrDefault("member", List.of())) + "\n");
        }
        for (Map.Entry<String, Object> admin : context.map("admin").entrySet()) {
            writer.write(admin.getKey() + " attribute " + String.join(",", (List<String>) admin.getValue()) + "\n");
        }
    }

    /** The context's collaborative space (the last '.'-part of its role) and the vaults that the database assigns to it. */
    public static IKweInstance computeKweInstanceFromContext(Context context, String type, String logic) {
        String[] role = context.getRole().split("\\.");
        Map<String, Object> facts = new HashMap<>();
        facts.put("CollabSpace", role[role.length - 1]);
        facts.put("Vaults", context.map("vaults").get(role[role.length - 1]));
        return facts::get;
    }
}
