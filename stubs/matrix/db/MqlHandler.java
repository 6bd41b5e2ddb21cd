// Stand-in of the host: the one small MQL command handler behind MQLCommand and
// IPLMDictionaryMqlCommand. It answers the commands that the program sends from the Context's
// database (see README), and evaluates the selects and where clauses that the queries use.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Splits a command into tokens, dropping a trailing semicolon and unwrapping single- or
 * double-quoted words, and replaces each $n token with parameter n counted from 1. It then picks a
 * branch from the first two tokens, and any command it does not recognise throws. The list package
 * and print branches format fields through dump and select: a boolean field reads as TRUE or
 * FALSE, an indexed field on a list tests membership, and a missing value gives an empty string.
 * The run branch only echoes the file's non-blank lines to standard output and returns them; it
 * executes none of them.
 */
public class MqlHandler {

    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");
    private static final Pattern INDEXED = Pattern.compile("(\\w+)\\[(.+?)\\](\\.value)?");
    private static final Pattern TERM = Pattern.compile("(.+?)\\s*(==|!=)\\s*(.*)");

    /** Runs one command; each $n token is replaced whole by the n-th parameter. */
    public static String execute(Context context, String command, List<String> parameters) throws MatrixException {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(command.trim().replaceAll("\\s*;$", ""));
        while (matcher.find()) {
            String token = matcher.group(1) != null ? matcher.group(1)
                : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            if (token.matches("\\$\\d+")) {
                int index = Integer.parseInt(token.substring(1));
                if (index > parameters.size()) {
                    throw new MatrixException("no parameter given for " + token + " in: " + command);
                }
                token = parameters.get(index - 1);
            }
            tokens.add(token);
        }
        String verb = tokens.get(0) + " " + (tokens.size() > 1 ? tokens.get(1) : "");
        if (verb.equals("list package")) {
            int where = tokens.indexOf("where");
            List<String> lines = new ArrayList<>();
            for (Map<String, Object> pack : context.list("package")) {
                if (glob(tokens.get(2), pack.get("name")) && (where < 0 || matches(pack, tokens.get(where + 1)))) {
                    lines.add(dump(pack, tokens));
                }
            }
            return String.join("\n", lines);
        } else if (verb.equals("print context")) {
            return "context user " + context.getUser() + " role " + context.getRole() + " vault " + context.getVault().getName();
        } else if (verb.equals("list relationship")) {
            return context.map("admin").containsKey("relationship " + tokens.get(2)) ? tokens.get(2) : "";
        } else if (verb.equals("mod path")) {
            for (Map<String, Object> path : context.list("path")) {
                if (tokens.get(2).equals(path.get("id"))) {
                    attributes(path).put(tokens.get(3), tokens.get(4));
                    return "";
                }
            }
            throw new MatrixException("path " + tokens.get(2) + " does not exist");
        } else if (tokens.get(0).equals("run")) {
            StringBuilder output = new StringBuilder();
            try {
                for (String statement : Files.readAllLines(Path.of(tokens.get(1)))) {
                    if (!statement.isBlank()) {
                        System.out.println(statement);
                        output.append(statement).append('\n');
                    }
                }
            } catch (IOException e) {
                throw new MatrixException("cannot run " + tokens.get(1) + ": " + e);
            }
            return output.toString();
        } else if (tokens.get(0).equals("print")) {
            String key = tokens.get(1) + " " + tokens.get(2);
            Object attributes = context.map("admin").get(key);
            if (attributes == null) {
                throw new MatrixException(key + " does not exist");
            }
            return dump(Map.of("name", tokens.get(2), "immediateattribute.name", attributes), tokens);
        }
        throw new MatrixException("unknown command: " + command);
    }

    /** The values of the fields between select and dump, joined by the separator after dump (',' by default). */
    private static String dump(Map<String, Object> record, List<String> tokens) {
        int select = tokens.indexOf("select");
        int dump = tokens.indexOf("dump");
        List<String> values = new ArrayList<>();
        for (String field : tokens.subList(select + 1, dump)) {
            Object value = select(record, field);
            if (value instanceof List) {
                values.addAll((List<String>) value);
            } else {
                values.add(value.toString());
            }
        }
        return String.join(dump + 1 < tokens.size() ? tokens.get(dump + 1) : ",", values);
    }

    /** A field of a record: name, attribute[A], property[P].value, interface[I] (TRUE or FALSE), custom, ... */
    public static Object select(Map<String, Object> record, String field) {
        Matcher matcher = INDEXED.matcher(field);
        if (matcher.matches()) {
            Object part = record.get(matcher.group(1));
            if (part instanceof Map) {
                return ((Map<String, Object>) part).getOrDefault(matcher.group(2), "");
            }
            return part instanceof List && ((List<?>) part).contains(matcher.group(2)) ? "TRUE" : "FALSE";
        }
        Object value = record.get(field);
        if (value instanceof Boolean) {
            return (Boolean) value ? "TRUE" : "FALSE";
        }
        return value == null ? "" : value;
    }

    /** Terms joined by AND, each a field alone (TRUE) or a field == or != a value. */
    public static boolean matches(Map<String, Object> record, String where) {
        for (String term : where.trim().split("\\s+AND\\s+")) {
            Matcher matcher = TERM.matcher(term);
            boolean holds = matcher.matches()
                ? select(record, matcher.group(1)).toString().equals(matcher.group(3).replaceAll("^['\"]|['\"]$", ""))
                    == matcher.group(2).equals("==")
                : "TRUE".equals(select(record, term));
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    public static boolean glob(String pattern, Object name) {
        return String.valueOf(name).matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }

    public static Map<String, Object> attributes(Map<String, Object> record) {
        return (Map<String, Object>) record.computeIfAbsent("attribute", key -> new LinkedHashMap<>());
    }
}
