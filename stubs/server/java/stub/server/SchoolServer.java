/*
 * Stand-in for the school's server, which cannot be had here. It holds the school's data (read from
 * stubs/school-data.json, then changed by what the app sends) and answers each endpoint that the
 * app calls, computing every reply from that data and the request. It also serves the photos and
 * banners under stubs/files. Run it with `main`, or start it inside a test JVM with `start`.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class SchoolServer {

    public static final int PORT = 8765;
    private static SchoolServer running;

    public final JSONObject data;
    /** The stand-in S3 started beside this server by start() and main(). */
    public S3Server s3;
    private final File filesDir;
    private final HttpServer http;

    public SchoolServer(File stubsDir, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(stubsDir, "school-data.json").toPath()), StandardCharsets.UTF_8));
        filesDir = new File(stubsDir, "files");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The server of this JVM, started on PORT at the first call. */
    public static synchronized SchoolServer start() throws Exception {
        if (running == null) {
            running = new SchoolServer(new File("stubs"), PORT);
            running.s3 = new S3Server(new File("stubs"), Integer.getInteger("stub.s3.port", 443));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File stubs = new File(args.length > 1 ? args[1] : "stubs");
        new SchoolServer(stubs, port).s3 = new S3Server(stubs, Integer.getInteger("stub.s3.port", 443));
        System.out.println("School server stand-in on http://localhost:" + port + "/api/, S3 stand-in on port "
                + Integer.getInteger("stub.s3.port", 443));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                Map<String, String> params = parseForm(exchange);
                JSONObject reply;
                synchronized (this) {
                    reply = answer(path.substring(5), params, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
                }
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(filesDir.getParentFile(), path.substring(1)).getCanonicalFile();
                if (path.startsWith("/files/") && file.getPath().startsWith(filesDir.getCanonicalPath()) && file.isFile()) {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ------------------------------------------------------------------ endpoints

    JSONObject answer(String endpoint, Map<String, String> p, String base) throws JSONException {
        if (endpoint.equals("addNotifications")) {
            JSONObject user = findStaff(p.get("email"), p.get("password"));
            return user == null ? fail("Invalid email or password") : addNotification(user, p);
        }
        String[] token = decodeToken(p.get("token"));
        JSONObject user = token == null ? null : findStaff(token[0], token[1]);
        if (user == null) {
            return fail(endpoint.equals("verifyLogin") ? "Invalid email or password" : "Invalid token");
        }
        switch (endpoint) {
            case "verifyLogin":
                return ok(verifyLogin(user, token.length > 2 ? token[2] : "", base));
            case "getSchoolDetails":
                return ok(new JSONObject().put("school_name", data.getJSONObject("school").getString("school_name"))
                        .put("school_logo", data.getJSONObject("school").getString("school_logo")));
            case "getBannerImages":
                return ok(bannerImages(base));
            case "getVersionNumber":
                return ok(new JSONObject().put("version", data.getJSONObject("school").getString("version")));
            case "getBirthdays":
                return ok(new JSONObject().put("Students", birthdaysToday(base)));
            case "schoolPhoneDirectory":
                return phoneDirectory(base);
            case "getStudentsRecordNew":
                return ok(new JSONObject().put("Students", studentsOf(user, num(p, "class_id"), num(p, "section_id"), base)));
            case "updateSeenStatus":
                return ok(new JSONObject());
            case "getAttendanceRecordNew":
                return ok(new JSONObject().put("Attendance", attendance(user, p, base)));
            case "saveAttendance":
                return saveAttendance(p);
            case "examsReportNew":
                return ok(new JSONObject().put("Students", examReport(user, p, base)));
            case "saveStudentFee":
                return saveStudentFee(p);
            case "listOfSchoolParents":
                return ok(schoolParents(user, p, base));
            case "getAttendanceStatusRecordNew":
                return ok(new JSONObject().put("Students", studentsWithStatus(user, p, base)));
            case "getFeeDefaulters":
                return ok(feeDefaulters(user, base));
            case "getActivitiesNew":
                return ok(new JSONObject().put("activities", activities(p, base)));
            case "publishActivity":
                return publishActivity(p);
            case "saveActivity":
                return saveActivity(user, p);
            case "saveWorkDiary":
                return saveWorkDiary(user, p);
            case "getEvents":
                return ok(new JSONObject().put("Events", data.getJSONArray("events")));
            case "getTimeTable":
                return ok(new JSONObject().put("Periods", timeTable(p)));
            case "getComplaints":
                return ok(new JSONObject().put("Complaints", complaintsFor(user)));
            case "getStudentFees":
                return ok(new JSONObject().put("Students", studentFees(user, p, base)));
            default:
                return fail("Unknown endpoint " + endpoint);
        }
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("result", message);
    }

    private static long num(Map<String, String> p, String key) {
        String value = p.get(key);
        try {
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The token is "email:password" or "email:password:pushToken", Base64 encoded. */
    static String[] decodeToken(String token) {
        if (token == null) {
            return null;
        }
        try {
            String[] parts = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).split(":", 3);
            return parts.length < 2 ? null : parts;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public JSONObject findStaff(String email, String password) throws JSONException {
        JSONArray staff = data.getJSONArray("staff");
        for (int i = 0; i < staff.length(); i++) {
            JSONObject user = staff.getJSONObject(i);
            if (user.getString("Email").equalsIgnoreCase(email) && user.getString("Password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private static String url(String base, String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : base + path;
    }

    private JSONObject verifyLogin(JSONObject user, String pushToken, String base) throws JSONException {
        user.put("push_token", pushToken);
        JSONObject result = new JSONObject();
        for (String key : new String[]{"ID", "Name", "Email", "Phone", "Gender", "Birthday", "Address", "role_id", "class", "section"}) {
            result.put(key, user.get(key));
        }
        result.put("Profile_photo", url(base, user.getString("Profile_photo")));
        result.put("RoleName", data.getJSONObject("roles").getString(String.valueOf(user.getInt("role_id"))));
        result.put("school_name", data.getJSONObject("school").getString("school_name"));
        result.put("school_logo", data.getJSONObject("school").getString("school_logo"));
        result.put("access_key", "AKIASTANDIN" + user.getInt("ID"));
        result.put("secret_key", "stand-in-secret-" + user.getInt("ID"));
        result.put("classes", data.getJSONArray("classes"));
        if (user.has("children")) {
            JSONArray children = new JSONArray();
            JSONArray ids = user.getJSONArray("children");
            for (int i = 0; i < ids.length(); i++) {
                children.put(studentObject(findStudent(ids.getLong(i)), base));
            }
            result.put("child_info", children);
        }
        return result;
    }

    private JSONObject bannerImages(String base) throws JSONException {
        JSONObject school = data.getJSONObject("school");
        JSONArray banners = new JSONArray();
        JSONArray paths = school.getJSONArray("Banners");
        for (int i = 0; i < paths.length(); i++) {
            banners.put(new JSONObject().put("ThumbnailUrl", url(base, paths.getString(i))));
        }
        return new JSONObject().put("BannerDate", school.getString("BannerDate")).put("Banners", banners);
    }

    public JSONObject findStudent(long id) throws JSONException {
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            if (students.getJSONObject(i).getLong("ID") == id) {
                return students.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findParent(long id) throws JSONException {
        JSONArray parents = data.getJSONArray("parents");
        for (int i = 0; i < parents.length(); i++) {
            if (parents.getJSONObject(i).getLong("ID") == id) {
                return parents.getJSONObject(i);
            }
        }
        return null;
    }

    /** A student as the app reads one: its fields, photo URL and parents. */
    JSONObject studentObject(JSONObject student, String base) throws JSONException {
        JSONObject object = new JSONObject(student.toString());
        object.put("Profile_photo", url(base, student.getString("Profile_photo")));
        JSONArray parents = new JSONArray();
        JSONArray ids = student.getJSONArray("Parents");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject parent = new JSONObject(findParent(ids.getLong(i)).toString());
            parent.put("Profile_photo", url(base, parent.getString("Profile_photo")));
            parents.put(parent);
        }
        object.put("Parents", parents);
        return object;
    }

    /** A parent gets their own children; others the students of the class and section (0 = all). */
    JSONArray studentsOf(JSONObject user, long classId, long sectionId, String base) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray students = data.getJSONArray("students");
        JSONArray children = user.optJSONArray("children");
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            boolean match;
            if (user.getInt("role_id") == 5) {
                match = children != null && children.toString().matches(".*\\b" + student.getLong("ID") + "\\b.*");
            } else {
                match = (classId == 0 || student.getLong("Class") == classId) && (sectionId == 0 || student.getLong("Section") == sectionId);
            }
            if (match) {
                result.put(studentObject(student, base));
            }
        }
        return result;
    }

    private JSONArray birthdaysToday(String base) throws JSONException {
        String today = new SimpleDateFormat("MM-dd", Locale.US).format(new Date());
        JSONArray result = new JSONArray();
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            if (students.getJSONObject(i).getString("Birthday").endsWith(today)) {
                result.put(studentObject(students.getJSONObject(i), base));
            }
        }
        return result;
    }

    /** Staff grouped by role name in role order; "keys" lists the groups. */
    private JSONObject phoneDirectory(String base) throws JSONException {
        JSONArray keys = new JSONArray();
        JSONObject result = new JSONObject();
        JSONObject roles = data.getJSONObject("roles");
        JSONArray staff = data.getJSONArray("staff");
        for (int role = 1; roles.has(String.valueOf(role)); role++) {
            JSONArray group = new JSONArray();
            for (int i = 0; i < staff.length(); i++) {
                JSONObject user = staff.getJSONObject(i);
                if (user.getInt("role_id") == role) {
                    group.put(new JSONObject().put("ID", user.get("ID")).put("Name", user.get("Name"))
                            .put("Phone", user.get("Phone")).put("Email", user.get("Email")).put("Gender", user.get("Gender"))
                            .put("Birthday", user.get("Birthday")).put("Address", user.get("Address"))
                            .put("Profile_photo", url(base, user.getString("Profile_photo")))
                            .put("IsRoleChange", group.length() == 0));
                }
            }
            if (group.length() > 0) {
                keys.put(roles.getString(String.valueOf(role)));
                result.put(roles.getString(String.valueOf(role)), group);
            }
        }
        return new JSONObject().put("success", true).put("keys", keys).put("result", result);
    }

    private JSONObject addNotification(JSONObject user, Map<String, String> p) throws JSONException {
        if (p.getOrDefault("message", "").trim().isEmpty()) {
            return fail("message is required");
        }
        JSONArray notifications = data.getJSONArray("notifications");
        notifications.put(new JSONObject().put("ID", notifications.length() + 1).put("from_id", user.get("ID"))
                .put("device", p.get("device")).put("message", p.get("message")));
        return ok(notifications);
    }

    /** The recorded statuses between startDate and endDate of one student, or of a class section (0 = all). */
    private JSONArray attendance(JSONObject user, Map<String, String> p, String base) throws JSONException {
        long studentId = num(p, "student_id");
        JSONArray students = studentsOf(user, num(p, "class_id"), num(p, "section_id"), base);
        JSONArray records = data.getJSONArray("attendance");
        JSONArray result = new JSONArray();
        for (int r = 0; r < records.length(); r++) {
            JSONObject record = records.getJSONObject(r);
            String date = record.getString("date");
            if (date.compareTo(p.getOrDefault("startDate", "")) < 0 || date.compareTo(p.getOrDefault("endDate", "")) > 0) {
                continue;
            }
            for (int i = 0; i < students.length(); i++) {
                JSONObject student = students.getJSONObject(i);
                if (student.getLong("ID") == record.getLong("student_id") && (studentId == 0 || studentId == student.getLong("ID"))) {
                    result.put(new JSONObject().put("ID", r + 1).put("student_id", student.get("ID"))
                            .put("Roll_number", student.get("Roll_number")).put("student_name", student.get("Name"))
                            .put("status", record.get("status")).put("date", date).put("Profile_photo", student.get("Profile_photo")));
                }
            }
        }
        return result;
    }

    /** Keeps each student's status for the date, replacing one saved before. */
    private JSONObject saveAttendance(Map<String, String> p) throws JSONException {
        String date = p.get("date");
        JSONArray marks = new JSONArray(p.getOrDefault("attendance", "[]"));
        JSONArray records = data.getJSONArray("attendance");
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || marks.length() == 0) {
            return fail("date and attendance are required");
        }
        for (int m = 0; m < marks.length(); m++) {
            JSONObject mark = marks.getJSONObject(m);
            if (findStudent(mark.getLong("student_id")) == null) {
                return fail("Unknown student " + mark.get("student_id"));
            }
        }
        for (int m = 0; m < marks.length(); m++) {
            JSONObject mark = marks.getJSONObject(m);
            JSONObject record = null;
            for (int r = 0; r < records.length() && record == null; r++) {
                JSONObject candidate = records.getJSONObject(r);
                if (candidate.getLong("student_id") == mark.getLong("student_id") && candidate.getString("date").equals(date)) {
                    record = candidate;
                }
            }
            if (record == null) {
                record = new JSONObject().put("student_id", mark.getLong("student_id")).put("date", date);
                records.put(record);
            }
            record.put("status", mark.getString("status"));
        }
        return ok(new JSONObject().put("saved", marks.length()));
    }

    private JSONArray selectedStudents(JSONObject user, Map<String, String> p, String base) throws JSONException {
        JSONArray students = studentsOf(user, num(p, "class_id"), num(p, "section_id"), base);
        long studentId = num(p, "student_id");
        JSONArray result = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            if (studentId == 0 || students.getJSONObject(i).getLong("ID") == studentId) {
                result.put(students.getJSONObject(i));
            }
        }
        return result;
    }

    /** Each student with the exams they sat and their marks (as "marks" and "obtained_marks"). */
    private JSONArray examReport(JSONObject user, Map<String, String> p, String base) throws JSONException {
        JSONArray students = selectedStudents(user, p, base);
        JSONArray exams = data.getJSONArray("exams");
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            JSONArray studentExams = new JSONArray();
            for (int e = 0; e < exams.length(); e++) {
                JSONArray subjects = new JSONArray();
                JSONArray marks = exams.getJSONObject(e).getJSONArray("marks");
                for (int m = 0; m < marks.length(); m++) {
                    JSONObject mark = marks.getJSONObject(m);
                    if (mark.getLong("student_id") == student.getLong("ID")) {
                        subjects.put(new JSONObject().put("subject_name", mark.get("subject_name")).put("marks", mark.get("marks"))
                                .put("obtained_marks", mark.get("marks")).put("total_marks", mark.get("total_marks")).put("grade", mark.get("grade")));
                    }
                }
                if (subjects.length() > 0) {
                    studentExams.put(new JSONObject().put("ID", exams.getJSONObject(e).get("ID"))
                            .put("Name", exams.getJSONObject(e).get("Name")).put("Subject_marks", subjects));
                }
            }
            student.put("Exams", studentExams);
        }
        return students;
    }

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /** The students with fees in the months from startDate to endDate, each month's fees under its name. */
    private JSONArray studentFees(JSONObject user, Map<String, String> p, String base) throws JSONException {
        String from = p.getOrDefault("startDate", ""), to = p.getOrDefault("endDate", "");
        from = from.length() >= 7 ? from.substring(0, 7) : "0000-00";
        to = to.length() >= 7 ? to.substring(0, 7) : "9999-99";
        JSONArray students = selectedStudents(user, p, base);
        JSONArray fees = data.getJSONArray("fees");
        JSONArray result = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            JSONObject months = new JSONObject();
            for (int f = 0; f < fees.length(); f++) {
                JSONObject fee = fees.getJSONObject(f);
                String month = fee.getString("month");
                if (fee.getLong("student_id") == student.getLong("ID") && month.compareTo(from) >= 0 && month.compareTo(to) <= 0) {
                    months.put(MONTHS[Integer.parseInt(month.substring(5, 7)) - 1], new JSONObject().put("fee_heads", fee.get("fee_heads"))
                            .put("advanced", fee.get("advanced")).put("arrear", fee.get("arrear")).put("total_fee", fee.get("total_fee")));
                }
            }
            if (months.length() > 0) {
                result.put(student.put("Fee", months));
            }
        }
        return result;
    }

    /** A fee paid for a month ("yyyy-MM"): added to that month's fees as a paid head. */
    private JSONObject saveStudentFee(Map<String, String> p) throws JSONException {
        long studentId = num(p, "student_id");
        String month = p.getOrDefault("month", "");
        long amount = num(p, "amount");
        if (findStudent(studentId) == null || !month.matches("\\d{4}-\\d{2}") || amount <= 0) {
            return fail("student_id, month and amount are required");
        }
        JSONArray fees = data.getJSONArray("fees");
        JSONObject fee = null;
        for (int f = 0; f < fees.length() && fee == null; f++) {
            if (fees.getJSONObject(f).getLong("student_id") == studentId && fees.getJSONObject(f).getString("month").equals(month)) {
                fee = fees.getJSONObject(f);
            }
        }
        if (fee == null) {
            fee = new JSONObject().put("student_id", studentId).put("month", month).put("fee_heads", new JSONArray())
                    .put("advanced", 0).put("arrear", 0).put("total_fee", 0);
            fees.put(fee);
        }
        fee.getJSONArray("fee_heads").put(new JSONObject().put("Fee_name", "Paid at school").put("paid", amount));
        return ok(fee);
    }

    private String className(long classId, long sectionId, boolean section) throws JSONException {
        JSONArray classes = data.getJSONArray("classes");
        for (int c = 0; c < classes.length(); c++) {
            JSONArray sections = classes.getJSONObject(c).getJSONArray("Sections");
            for (int s = 0; s < sections.length(); s++) {
                if (classes.getJSONObject(c).getLong("ID") == classId && sections.getJSONObject(s).getLong("ID") == sectionId) {
                    return section ? sections.getJSONObject(s).getString("Name") : classes.getJSONObject(c).getString("Name");
                }
            }
        }
        return "";
    }

    /** A row to message a student's parent: the student's name and class, the parent's phone. */
    private JSONObject parentContact(JSONObject student) throws JSONException {
        JSONObject parent = student.getJSONArray("Parents").getJSONObject(0);
        return new JSONObject().put("ID", student.get("ID")).put("Name", student.get("Name")).put("Phone", parent.get("p_Phone"))
                .put("Address", parent.get("p_Address")).put("Profile_photo", student.get("Profile_photo"))
                .put("Class", className(student.getLong("Class"), student.getLong("Section"), false))
                .put("Section", className(student.getLong("Class"), student.getLong("Section"), true));
    }

    /** The parents of the class section's students (0 = all), once each. */
    private JSONArray schoolParents(JSONObject user, Map<String, String> p, String base) throws JSONException {
        JSONArray students = studentsOf(user, num(p, "class_id"), num(p, "section_id"), base);
        JSONArray result = new JSONArray();
        String seen = ",";
        for (int i = 0; i < students.length(); i++) {
            JSONArray parents = students.getJSONObject(i).getJSONArray("Parents");
            for (int j = 0; j < parents.length(); j++) {
                JSONObject parent = parents.getJSONObject(j);
                if (!seen.contains("," + parent.get("ID") + ",")) {
                    seen += parent.get("ID") + ",";
                    result.put(new JSONObject().put("ID", parent.get("ID")).put("Name", parent.get("p_Name")).put("Phone", parent.get("p_Phone"))
                            .put("Address", parent.get("p_Address")).put("Profile_photo", parent.get("Profile_photo")));
                }
            }
        }
        return result;
    }

    /** The students of the class section with the given status on the date, to message their parents. */
    private JSONArray studentsWithStatus(JSONObject user, Map<String, String> p, String base) throws JSONException {
        JSONArray students = studentsOf(user, num(p, "class_id"), num(p, "section_id"), base);
        JSONArray records = data.getJSONArray("attendance");
        JSONArray result = new JSONArray();
        for (int r = 0; r < records.length(); r++) {
            JSONObject record = records.getJSONObject(r);
            for (int i = 0; i < students.length(); i++) {
                if (students.getJSONObject(i).getLong("ID") == record.getLong("student_id") && record.getString("date").equals(p.get("date"))
                        && record.getString("status").equals(p.get("status"))) {
                    result.put(parentContact(students.getJSONObject(i)));
                }
            }
        }
        return result;
    }

    /** The students whose latest month has an arrear, with class and section names. */
    private JSONArray feeDefaulters(JSONObject user, String base) throws JSONException {
        JSONArray students = studentsOf(user, 0, 0, base);
        JSONArray fees = data.getJSONArray("fees");
        JSONArray result = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject latest = null;
            for (int f = 0; f < fees.length(); f++) {
                JSONObject fee = fees.getJSONObject(f);
                if (fee.getLong("student_id") == students.getJSONObject(i).getLong("ID")
                        && (latest == null || fee.getString("month").compareTo(latest.getString("month")) > 0)) {
                    latest = fee;
                }
            }
            if (latest != null && latest.getLong("arrear") > 0) {
                result.put(parentContact(students.getJSONObject(i)));
            }
        }
        return result;
    }

    private JSONObject findStaffById(long id) throws JSONException {
        JSONArray staff = data.getJSONArray("staff");
        for (int i = 0; i < staff.length(); i++) {
            if (staff.getJSONObject(i).getLong("ID") == id) {
                return staff.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The class section's activities (class 0: the school's general ones) between the dates, newest
     * first.
     */
    private JSONArray activities(Map<String, String> p, String base) throws JSONException {
        long classId = num(p, "class_id"), sectionId = num(p, "section_id");
        String from = p.getOrDefault("startDate", ""), to = p.getOrDefault("endDate", "");
        JSONArray all = data.getJSONArray("activities");
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject activity = all.getJSONObject(i);
            String day = activity.getString("activity_date").substring(0, 10);
            if (activity.getLong("class_id") == classId && (classId == 0 || sectionId == 0 || activity.getLong("section_id") == sectionId)
                    && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                JSONObject poster = findStaffById(activity.getLong("posted_by"));
                found.add(new JSONObject(activity.toString())
                        .put("Profile_photo", poster == null ? "" : url(base, poster.getString("Profile_photo"))));
            }
        }
        found.sort((a, b) -> b.optString("activity_date").compareTo(a.optString("activity_date")));
        return new JSONArray(found);
    }

    private JSONObject publishActivity(Map<String, String> p) throws JSONException {
        JSONArray all = data.getJSONArray("activities");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("ID") == num(p, "activity_id")) {
                all.getJSONObject(i).put("IsPublished", num(p, "IsPublished") == 1 ? 1 : 0);
                return ok(all.getJSONObject(i));
            }
        }
        return fail("Unknown activity");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** An uploaded photo, video or audio becomes an activity of the class section (or the school's). */
    private JSONObject saveActivity(JSONObject user, Map<String, String> p) throws JSONException {
        String file = p.getOrDefault("activity_file", "");
        if (file.isEmpty()) {
            return fail("activity_file is required");
        }
        JSONArray activities = data.getJSONArray("activities");
        JSONObject activity = new JSONObject().put("ID", activities.length() + 1).put("activity_date", now())
                .put("activity_text", p.getOrDefault("activity_text", "")).put("activity_file", file)
                .put("activity_file_type", num(p, "activity_file_type")).put("class_id", num(p, "class_id"))
                .put("section_id", num(p, "section_id")).put("IsPublished", 0).put("IsSharedActivity", num(p, "school_activity"))
                .put("duration", p.getOrDefault("duration", "")).put("file_size", p.getOrDefault("file_size", ""))
                .put("posted_by", user.get("ID"));
        activities.put(activity);
        return ok(activity);
    }

    /** A work diary note: its text, or the key of its uploaded file. */
    private JSONObject saveWorkDiary(JSONObject user, Map<String, String> p) throws JSONException {
        String text = p.getOrDefault("diary_text", "");
        if (text.trim().isEmpty()) {
            return fail("diary_text is required");
        }
        JSONArray diary = data.getJSONArray("diary");
        JSONObject note = new JSONObject().put("ID", diary.length() + 1).put("date", now()).put("teacher_id", user.get("ID"))
                .put("class_id", num(p, "class_id")).put("section_id", num(p, "section_id")).put("diary_type", num(p, "diary_type"))
                .put("diary_text", text).put("duration", p.getOrDefault("duration", "")).put("file_size", p.getOrDefault("file_size", ""));
        diary.put(note);
        return ok(note);
    }

    private static final java.util.List<String> DAYS = java.util.Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");

    /** The class section's periods in the week's order, by day then time. */
    private JSONArray timeTable(Map<String, String> p) throws JSONException {
        JSONArray all = data.getJSONArray("timetable");
        java.util.List<JSONObject> periods = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject period = all.getJSONObject(i);
            if (period.getLong("class_id") == num(p, "class_id") && period.getLong("section_id") == num(p, "section_id")) {
                periods.add(period);
            }
        }
        periods.sort((a, b) -> DAYS.indexOf(a.optString("day")) != DAYS.indexOf(b.optString("day"))
                ? DAYS.indexOf(a.optString("day")) - DAYS.indexOf(b.optString("day")) : a.optString("time").compareTo(b.optString("time")));
        return new JSONArray(periods);
    }

    /** Administrators and vice principals see every complaint, other staff those sent to their role, a parent their own. */
    private JSONArray complaintsFor(JSONObject user) throws JSONException {
        JSONArray all = data.getJSONArray("complaints");
        JSONArray result = new JSONArray();
        int role = user.getInt("role_id");
        for (int i = 0; i < all.length(); i++) {
            JSONObject complaint = all.getJSONObject(i);
            boolean mine = role <= 2 || (role == 5 ? complaint.getLong("from_id") == user.getLong("ID") : complaint.getInt("to_role") == role);
            if (mine) {
                JSONObject from = findStaffById(complaint.getLong("from_id"));
                result.put(new JSONObject(complaint.toString()).put("from", from == null ? "" : from.getString("Name")));
            }
        }
        return result;
    }
}
