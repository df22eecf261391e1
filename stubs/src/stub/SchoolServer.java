/*
 * Stand-in for the school's server, which can't be had here. It is not the real server: a small
 * working replacement, written from the app's callers, that serves school_process.php and the zip
 * files under schools/<school code>/ from the plain data files in stubs/data, on 127.0.0.1 only.
 *
 * Start: java stubs/src/stub/SchoolServer.java PORT [DATA_DIR]
 * The app finds it through the system property stmanager.web_base, for example
 * http://127.0.0.1:PORT/dev/android/school/st_manager
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SchoolServer {

    /** One data file: its column names and its rows, each a map from column to value. */
    static class Table {
        final List<String> columns;
        final List<Map<String, String>> rows = new ArrayList<>();

        Table(File file) throws IOException {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            columns = Arrays.asList(lines.get(0).split("\t", -1));
            for (String line : lines.subList(1, lines.size())) {
                if (line.isEmpty()) continue;
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), i < cells.length ? cells[i] : "");
                rows.add(row);
            }
        }

        Map<String, String> find(String column, String value) {
            for (Map<String, String> row : rows) if (row.get(column).equals(value)) return row;
            return null;
        }
    }

    static final List<String> DEPARTMENT_TABLES = Arrays.asList("social_visits", "guide_visits", "supervision_visits");
    static final DateTimeFormatter ANY_DATE = DateTimeFormatter.ofPattern("y-M-d");

    final File dataDir;
    final Map<String, Table> tables = new HashMap<>();
    HttpServer server;

    public SchoolServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String name : new String[]{"students", "employees", "timetable", "groups", "users", "versions",
                "clinic_visits", "social_visits", "guide_visits", "supervision_visits", "attevents"}) {
            tables.put(name, new Table(new File(dataDir, name + ".tsv")));
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        new SchoolServer(data).start(Integer.parseInt(args[0]));
        System.out.println("school server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/school_process.php")) {
                Map<String, String> params = params(ex);
                String answer = process(params);
                send(ex, 200, "show_users".equals(params.get("req")) ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
                        answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/schools/")) {
                String[] parts = path.substring(path.indexOf("/schools/") + 9).split("/");
                byte[] zip = parts.length == 2 ? zip(parts[0], parts[1]) : null;
                if (zip == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/zip", zip);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The parameters of the query string and of a form-encoded body, alike. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static final String FAILED = "{\"q_result\":\"0\"}";

    synchronized String process(Map<String, String> p) {
        String req = p.getOrDefault("req", "");
        switch (req) {
            case "get_user_info_json":
                if (!p.containsKey("android_id")) return FAILED;
                return "{\"q_result\":\"1\",\"user_info\":[" + json(userInfo(p.get("android_id"))) + "],\"verdb_info\":["
                        + json(versions()) + "]}";
            case "get_verdb_info":
                if (!p.containsKey("android_id")) return FAILED;
                return "{\"verdb_info\":[" + json(versions()) + "]}";
            case "add_modify_user":
                return addModifyUser(p);
            case "update_verdb_info": {
                String field = p.get("field");
                if (!"alldbs".equals(field) && !"pics".equals(field)) return FAILED;
                Map<String, String> v = versions();
                v.put(field, String.valueOf(Integer.parseInt(v.get(field)) + 1));
                return field + " version updated to " + v.get(field);
            }
            case "show_users":
                return showUsers();
            case "get_all_visits_of_day_as_json":
                if (!p.containsKey("adate")) return FAILED;
                return listing("visits", "clinic_visits", onDate("ADate", p.get("adate")), "Id");
            case "get_all_visits_of_client_as_json":
                if (!p.containsKey("id")) return FAILED;
                return listing("visits", "clinic_visits", equal("Id", p.get("id")), "Id");
            case "get_all_department_visits_of_day_as_json":
                if (!DEPARTMENT_TABLES.contains(p.get("table_name")) || !p.containsKey("adate")) return FAILED;
                return listing(p.get("table_name"), p.get("table_name"), onDate("ADate", p.get("adate")), "Id");
            case "get_all_department_visits_of_client_as_json":
                if (!DEPARTMENT_TABLES.contains(p.get("table_name")) || !p.containsKey("id")) return FAILED;
                return listing(p.get("table_name"), p.get("table_name"), equal("Id", p.get("id")), "Id");
            case "get_attevents_of_date_as_json":
                if (!p.containsKey("adate")) return FAILED;
                return listing("attevents", "attevents", onDate("adate", p.get("adate")), "cpr");
            case "get_attevents_single_as_json":
                if (!p.containsKey("cpr")) return FAILED;
                return listing("attevents", "attevents", equal("cpr", p.get("cpr")), "cpr");
            default:
                return FAILED;
        }
    }

    Map<String, String> versions() {
        return tables.get("versions").rows.get(0);
    }

    /**
     * The user of that device, without the password, with the flags of the user's group; or
     * user_active -1 alone.
     */
    Map<String, String> userInfo(String androidId) {
        Map<String, String> user = tables.get("users").find("user_android_id", androidId);
        Map<String, String> info = new LinkedHashMap<>();
        if (user == null) {
            info.put("user_active", "-1");
            return info;
        }
        info.putAll(user);
        info.remove("user_password");
        Map<String, String> group = tables.get("groups").find("user_group_id", user.get("user_group_id"));
        for (String column : tables.get("groups").columns) info.put(column, group == null ? "0" : group.get(column));
        if (group == null) info.put("user_group_id", user.get("user_group_id"));
        return info;
    }

    String addModifyUser(Map<String, String> p) {
        Table users = tables.get("users");
        for (String column : users.columns) {
            if (!column.equals("user_admin") && !column.equals("user_group_id") && !p.containsKey(column)) return FAILED;
        }
        Map<String, String> user = users.find("user_id", p.get("user_id"));
        if (user == null || "0".equals(p.get("user_id"))) {
            int next = 0;
            for (Map<String, String> row : users.rows) next = Math.max(next, Integer.parseInt(row.get("user_id")));
            user = new LinkedHashMap<>();
            for (String column : users.columns) user.put(column, "");
            user.put("user_id", String.valueOf(next + 1));
            user.put("user_admin", "0");
            users.rows.add(user);
        }
        for (String column : users.columns) {
            // A password left blank keeps the one stored.
            if (column.equals("user_password") && p.get(column).isEmpty()) continue;
            if (!column.equals("user_id") && p.containsKey(column)) user.put(column, p.get(column));
        }
        return "{\"q_result\":\"1\",\"user_id\":\"" + user.get("user_id") + "\"}";
    }

    String showUsers() {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table border=\"1\">"
                + "<tr><th>name</th><th>CPR</th><th>group</th><th>active</th></tr>");
        for (Map<String, String> user : tables.get("users").rows) {
            Map<String, String> group = tables.get("groups").find("user_group_id", user.get("user_group_id"));
            html.append("<tr><td>").append(html(user.get("user_name"))).append("</td><td>").append(html(user.get("user_cpr")))
                    .append("</td><td>").append(group == null ? "" : html(group.get("user_group_name")))
                    .append("</td><td>").append(user.get("user_active")).append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    static Predicate<Map<String, String>> equal(String column, String value) {
        return row -> row.get(column).equals(value);
    }

    /** Matches the stored date as a date, so "2026-3-5" finds "2026-03-05". */
    static Predicate<Map<String, String>> onDate(String column, String value) {
        LocalDate wanted;
        try {
            wanted = LocalDate.parse(value.trim(), ANY_DATE);
        } catch (RuntimeException e) {
            return row -> false;
        }
        return row -> LocalDate.parse(row.get(column), ANY_DATE).equals(wanted);
    }

    /**
     * The rows of a table that match, joined by the key column with the person they belong to:
     * a student by student number, or an employee by CPR.
     */
    String listing(String key, String table, Predicate<Map<String, String>> match, String joinColumn) {
        StringBuilder out = new StringBuilder("{\"q_result\":\"1\",\"" + key + "\":[");
        boolean first = true;
        for (Map<String, String> row : tables.get(table).rows) {
            if (!match.test(row)) continue;
            Map<String, String> joined = new LinkedHashMap<>(row);
            if (joinColumn.equals("Id")) {
                Map<String, String> st = tables.get("students").find("stno", row.get("Id"));
                joined.put("clientname", st == null ? "" : st.get("stname"));
                joined.put("department", st == null ? "" : st.get("stclass"));
                joined.put("cpr", st == null ? "" : st.get("cpr"));
            } else {
                Map<String, String> emp = tables.get("employees").find("cpr", row.get("cpr"));
                joined.put("stname", emp == null ? "" : emp.get("stname"));
                joined.put("department", emp == null ? "" : emp.get("dep"));
                joined.put("stid", emp == null ? "" : emp.get("ID"));
            }
            out.append(first ? "" : ",").append(json(joined));
            first = false;
        }
        return out.append("]}").toString();
    }

    /** The zip files under schools/<school code>/, made from the data files when asked. */
    byte[] zip(String schoolCode, String name) throws IOException {
        boolean known = false;
        for (Map<String, String> user : tables.get("users").rows) known |= user.get("school_code").equals(schoolCode);
        if (!known) return null;
        Map<String, byte[]> files = new LinkedHashMap<>();
        String[] jsons = {"stdb_json.json", "empdb_json.json", "timetable_json.json"};
        String[] keys = {"stdb", "empdb", "timetable"};
        String[] sources = {"students", "employees", "timetable"};
        for (int i = 0; i < jsons.length; i++) {
            if (name.equals("alldbs_json.zip") || name.equals(jsons[i] + ".zip")) {
                files.put(jsons[i], array(keys[i], tables.get(sources[i])).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Photos are named <school code><number>.jpg; class timetables keep their <class>.pdf name.
        for (String folder : new String[]{"st", "emp", "timetable"}) {
            if (name.equals("allpics.zip") || name.equals(folder + ".zip")) {
                boolean photos = !folder.equals("timetable");
                files.put(folder + "/", null);
                File[] items = new File(dataDir, photos ? "photos/" + folder : folder).listFiles();
                Arrays.sort(items);
                for (File item : items) files.put(folder + "/" + (photos ? schoolCode : "") + item.getName(), Files.readAllBytes(item.toPath()));
            }
        }
        if (files.isEmpty()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                if (file.getValue() != null) zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String array(String key, Table table) {
        StringBuilder out = new StringBuilder("{\"" + key + "\":[");
        for (int i = 0; i < table.rows.size(); i++) out.append(i == 0 ? "" : ",").append(json(table.rows.get(i)));
        return out.append("]}").toString();
    }

    static String json(Map<String, String> row) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> cell : row.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append(quote(cell.getKey())).append(':').append(quote(cell.getValue()));
        }
        return out.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
