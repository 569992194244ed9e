// Stand-in for the school's web server: the JDK's HttpServer answering the app's api/ requests and serving its files.
package com.zalsalix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsalix.server.Multipart.Part;
import com.zalsalix.server.SchoolData.Account;
import com.zalsalix.server.SchoolData.Attempt;
import com.zalsalix.server.SchoolData.Exam;
import com.zalsalix.server.SchoolData.ExamQuestion;
import com.zalsalix.server.SchoolData.Notification;
import com.zalsalix.server.SchoolData.Question;
import com.zalsalix.server.SchoolData.Student;
import com.zalsalix.server.SchoolData.Teacher;
import com.zalsalix.server.SchoolData.Upload;
import com.zalsalix.server.SchoolData.Video;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs the JDK HttpServer on the given port (0 picks a free one) and keeps all school state in
 * memory, in the SchoolData loaded when the object is built. Requests under api/ have their query,
 * form or multipart body read into text parameters and file parts, then go by endpoint name to
 * handlers that check the caller's token and user_id pair issued at login. Replies are JSON:
 * status true with data, status false with data and message when a handler throws Failure, or 404
 * for an unknown endpoint. Other paths matching FILE_PATH are served from the temporary upload
 * folder first, then from classpath resources under files/. Call start before port or baseUrl;
 * stop shuts the server and deletes the upload folder.
 */
public class SchoolServer {

    private static final int PAGE_SIZE = 20;
    /** Keeps stored file names unique, and never reused, across every server in this JVM. */
    private static final AtomicLong UPLOAD_SEQUENCE = new AtomicLong();
    private static final Pattern FILE_PATH =
            Pattern.compile("(assets/images|public/videos|public/study_material|public/audio)/[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("mp4", "video/mp4"),
            Map.entry("pdf", "application/pdf"),
            Map.entry("doc", "application/msword"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("m4a", "audio/mp4"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("aac", "audio/aac"),
            Map.entry("3gp", "audio/3gpp"),
            Map.entry("wav", "audio/wav"),
            Map.entry("ogg", "audio/ogg"));

    private final int requestedPort;
    private final SchoolData data = SchoolData.load();
    private final Path uploadDir;
    private HttpServer server;

    /** A failed request: replied as {"status":false,"data":data,"message":message}. */
    private static final class Failure extends RuntimeException {
        final String data;

        Failure(String data, String message) {
            super(message);
            this.data = data;
        }
    }

    public SchoolServer(int port) {
        requestedPort = port;
        try {
            uploadDir = Files.createTempDirectory("school-server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        SchoolServer server = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        try (Stream<Path> paths = Files.walk(uploadDir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (!path.startsWith("api/")) {
                serveFile(exchange, path);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            Map<String, Part> files = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                for (Part part : Multipart.parse(body, Multipart.boundary(type))) {
                    if (part.fileName == null) params.put(part.name, part.text());
                    else files.put(part.name, part);
                }
            } else {
                readForm(new String(body, UTF_8), params);
            }
            int status = 200;
            JsonObject reply;
            try {
                JsonElement result = api(path.substring(4), params, files);
                if (result == null) {
                    status = 404;
                    reply = obj("status", false, "data", "error", "message", "Unknown request.");
                } else {
                    reply = obj("status", true, "data", result);
                }
            } catch (Failure failure) {
                reply = obj("status", false, "data", failure.data, "message", failure.getMessage());
            }
            send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
        }
    }

    private static void readForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8);
            params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] content = null;
        if (FILE_PATH.matcher(path).matches()) {
            Path stored = uploadDir.resolve(path);
            if (Files.isRegularFile(stored)) {
                content = Files.readAllBytes(stored);
            } else {
                try (InputStream in = SchoolServer.class.getResourceAsStream("files/" + path)) {
                    if (in != null) content = in.readAllBytes();
                }
            }
        }
        if (content == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            return;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        send(exchange, 200, CONTENT_TYPES.getOrDefault(extension, "application/octet-stream"), content);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- api/ ----

    private JsonElement api(String endpoint, Map<String, String> p, Map<String, Part> files) throws IOException {
        switch (endpoint) {
            case "student/login":
                return login(data.students, p);
            case "teacher/login":
                return login(data.teachers, p);
            case "student/get_class_list":
                return rows(data.classes, c -> true, c -> obj("id", c.id, "name", c.name));
            case "student/create_demo_account":
                return createDemoAccount(p);
            case "student/get_all_subject_list":
                return subjects(SchoolData.find(data.classes, student(p).classId).subjectIds);
            case "student/get_demo_subject_list":
                return subjects(student(p).demoSubjectIds);
            case "student/get_notification_count": {
                Student student = student(p);
                return new JsonPrimitive(data.notifications.stream().filter(n -> n.studentId == student.id && !n.read).count());
            }
            case "student/get_all_video_list": {
                Student student = student(p);
                int subjectId = number(p, "subject_id");
                return videos(v -> v.classId == student.classId && v.subjectId == subjectId);
            }
            case "student/get_demo_video_list": {
                Student student = student(p);
                int subjectId = number(p, "subject_id");
                return videos(v -> student.demoVideoIds.contains(v.id) && v.subjectId == subjectId);
            }
            case "teacher/get_all_class_list": {
                Teacher teacher = teacher(p);
                return rows(data.classes, c -> teacher.classIds.contains(c.id), c -> obj("id", c.id, "name", c.name));
            }
            case "teacher/get_all_subject_list":
                return subjects(teacher(p).subjectIds);
            case "teacher/get_all_video_list": {
                Teacher teacher = teacher(p);
                int classId = number(p, "class_id");
                int subjectId = number(p, "subject_id");
                if (!teacher.classIds.contains(classId) || !teacher.subjectIds.contains(subjectId)) {
                    throw new Failure("error", "You do not teach this subject in this class.");
                }
                return videos(v -> v.classId == classId && v.subjectId == subjectId);
            }
            case "student/get_all_study_materials_list":
                student(p);
                return uploads(data.studyMaterials, video(p));
            case "teacher/get_teacher_study_materials_list":
                teacherOrDemo(p);
                return uploads(data.studyMaterials, video(p));
            case "teacher/delete_study_material":
                return delete(data.studyMaterials, p);
            case "uploads/submit_study_material":
                return submitUpload(data.studyMaterials, p, files.get("doc_pdf"), "study_material", "sm", SchoolData.NEW_STUDY_MAT);
            case "student/get_all_audio_classes_list":
                student(p);
                return uploads(data.audioClasses, video(p));
            case "teacher/get_teacher_audio_classes_list":
                teacherOrDemo(p);
                return uploads(data.audioClasses, video(p));
            case "teacher/delete_audio_class":
                return delete(data.audioClasses, p);
            case "uploads/submit_audio_class":
                return submitUpload(data.audioClasses, p, files.get("audio"), "audio", "cl", SchoolData.NEW_AUDIO_CLASS);
            case "student/get_all_qn_answer_list": {
                Student student = student(p);
                Video video = video(p);
                return rows(data.questions, q -> q.videoId == video.id && q.studentId == student.id, this::questionRow);
            }
            case "student/submit_question": {
                Student student = student(p);
                return addQuestion(student, video(p), "text", p.getOrDefault("question", "").trim(), "");
            }
            case "uploads/submit_audio_question": {
                Student student = student(p);
                Video video = video(p);
                return addQuestion(student, video, "audio", "", store(files.get("audio"), "audio", "qn", student.id));
            }
            case "teacher/get_teacher_qnsandans_list": {
                teacher(p);
                Video video = video(p);
                return rows(data.questions, q -> q.videoId == video.id, this::questionRow);
            }
            case "teacher/submit_answer": {
                teacher(p);
                Question question = question(p);
                answer(question, "text", p.getOrDefault("answer", "").trim(), "");
                return obj("id", question.id);
            }
            case "uploads/submit_audio_answer": {
                Teacher teacher = teacher(p);
                Question question = question(p);
                String url = store(files.get("audio"), "audio", "ans", teacher.id);
                answer(question, "audio", "", url);
                return obj("id", question.id, "url", url);
            }
            case "student/get_all_exams_list":
                return examsList(student(p));
            case "student/get_exam_qn_ans_list": {
                Exam exam = exam(p, student(p));
                return rows(exam.questions, q -> true, q -> examQuestionRow(exam, q));
            }
            case "student/submit_exam":
                return submitExam(p);
            case "student/get_exam_result":
                return examResult(p);
            case "student/get_notification_list":
                return notificationList(p);
            default:
                return null;
        }
    }

    // ---- accounts ----

    private JsonElement login(List<? extends Account> accounts, Map<String, String> p) {
        for (Account account : accounts) {
            if (account.username.equals(p.get("username")) && account.password.equals(p.get("password"))) {
                JsonObject user = obj("id", account.id, "name", account.name, "token", data.issueToken(account));
                if (account instanceof Student student) user.addProperty("demo", student.demo);
                return obj("0", user);
            }
        }
        throw new Failure("error", "Invalid username or password.");
    }

    private JsonElement createDemoAccount(Map<String, String> p) {
        String username = p.getOrDefault("username", "").trim();
        for (Student other : data.students) {
            if (other.username.equals(username)) throw new Failure("error", "The username " + username + " is already taken.");
        }
        if (SchoolData.find(data.classes, number(p, "classid")) == null) throw new Failure("error", "Please choose your class.");
        Student student = new Student();
        student.id = data.nextId();
        student.name = p.getOrDefault("name", "").trim();
        student.username = username;
        student.password = p.getOrDefault("password", "").trim();
        student.mobile = p.getOrDefault("mobile", "").trim();
        student.classId = number(p, "classid");
        student.demo = true;
        student.demoSubjectIds = new ArrayList<>(data.demo.subjectIds);
        student.demoVideoIds = new ArrayList<>(data.demo.videoIds);
        data.students.add(student);
        return obj("id", student.id, "name", student.name, "username", student.username, "token", data.issueToken(student));
    }

    /** The account that user_id + token name together. */
    private Account account(Map<String, String> p) {
        Account account = data.tokens.get(p.getOrDefault("token", ""));
        if (account == null || !String.valueOf(account.id).equals(p.getOrDefault("user_id", "").trim())) throw expired();
        return account;
    }

    private static Failure expired() {
        return new Failure("token_expired", "Your session has expired. Please log in again.");
    }

    private Student student(Map<String, String> p) {
        if (account(p) instanceof Student student) return student;
        throw expired();
    }

    private Teacher teacher(Map<String, String> p) {
        Account account = account(p);
        if (account instanceof Teacher teacher) return teacher;
        if (((Student) account).demo) throw new Failure("error", "This is not available on a demo account.");
        throw expired();
    }

    /** The teacher list screens are opened by teachers and demo accounts. */
    private void teacherOrDemo(Map<String, String> p) {
        if (account(p) instanceof Student student && !student.demo) throw expired();
    }

    // ---- lists and uploads ----

    private JsonArray subjects(List<Integer> ids) {
        return rows(data.subjects, s -> ids.contains(s.id), s -> obj("id", s.id, "name", s.name, "image", s.image));
    }

    private JsonArray videos(Predicate<Video> keep) {
        return rows(data.videos, keep,
                v -> obj("id", v.id, "title", v.title, "file_name", v.fileName, "video_id", v.videoId, "class_id", v.classId));
    }

    private Video video(Map<String, String> p) {
        Video video = SchoolData.find(data.videos, number(p, "video_id"));
        if (video == null) throw new Failure("error", "This video does not exist.");
        return video;
    }

    private JsonArray uploads(List<Upload> list, Video video) {
        return rows(list, u -> u.videoId == video.id, u -> obj("id", u.id, "title", u.title, "file_name", u.fileName));
    }

    private JsonElement submitUpload(List<Upload> list, Map<String, String> p, Part file, String folder, String kind,
                                     String notification) throws IOException {
        Teacher teacher = teacher(p);
        Video video = video(p);
        Upload upload = new Upload();
        upload.fileName = store(file, folder, kind, teacher.id);
        upload.id = data.nextId();
        upload.videoId = video.id;
        upload.teacherId = teacher.id;
        upload.title = p.getOrDefault("title", "");
        list.add(upload);
        data.notifyClass(video.classId, notification, upload.id, upload.title, video.subjectId, SchoolData.now());
        return obj("id", upload.id, "file_name", upload.fileName);
    }

    private JsonElement delete(List<Upload> list, Map<String, String> p) throws IOException {
        Teacher teacher = teacher(p);
        Upload upload = SchoolData.find(list, number(p, "item_id"));
        if (upload == null) throw new Failure("error", "This item does not exist.");
        if (upload.teacherId != teacher.id) throw new Failure("error", "You can delete only what you uploaded.");
        list.remove(upload);
        Files.deleteIfExists(uploadDir.resolve(upload.fileName));
        return obj("id", upload.id);
    }

    /** Saves an uploaded file under a name of its own (the client's name holds the token), keeping the extension. */
    private String store(Part file, String folder, String kind, int userId) throws IOException {
        if (file == null) throw new Failure("error", "No file was received.");
        int dot = file.fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : file.fileName.substring(dot + 1).toLowerCase();
        String path = "public/" + folder + "/" + kind + "_" + userId + "_" + System.currentTimeMillis() + "_"
                + UPLOAD_SEQUENCE.incrementAndGet() + (extension.matches("[a-z0-9]+") ? "." + extension : "");
        Path target = uploadDir.resolve(path);
        Files.createDirectories(target.getParent());
        Files.write(target, file.data);
        return path;
    }

    // ---- questions ----

    private JsonObject questionRow(Question q) {
        return obj("id", q.id, "name", SchoolData.find(data.students, q.studentId).name,
                "question", q.question, "question_type", q.questionType, "question_url", q.questionUrl,
                "answer", q.answer, "answer_type", q.answerType, "answer_url", q.answerUrl);
    }

    private JsonElement addQuestion(Student student, Video video, String type, String text, String url) {
        Question question = new Question();
        question.id = data.nextId();
        question.videoId = video.id;
        question.studentId = student.id;
        question.questionType = type;
        question.question = text;
        question.questionUrl = url;
        data.questions.add(question);
        return obj("id", question.id);
    }

    private Question question(Map<String, String> p) {
        Question question = SchoolData.find(data.questions, number(p, "item_id"));
        if (question == null) throw new Failure("error", "This question does not exist.");
        return question;
    }

    private void answer(Question question, String type, String text, String url) {
        question.answerType = type;
        question.answer = text;
        question.answerUrl = url;
        Video video = SchoolData.find(data.videos, question.videoId);
        data.notifyStudent(question.studentId, SchoolData.QN_ANSWERED, question.id, video.title, video.classId,
                video.subjectId, SchoolData.now());
    }

    // ---- exams ----

    private Exam exam(Map<String, String> p, Student student) {
        Exam exam = SchoolData.find(data.exams, number(p, "exam_id"));
        if (exam == null || exam.classId != student.classId) throw new Failure("error", "This exam is not available.");
        return exam;
    }

    private JsonElement examsList(Student student) {
        JsonArray didAttend = new JsonArray();
        JsonArray notAttend = new JsonArray();
        for (Exam exam : data.exams) {
            if (exam.classId != student.classId) continue;
            Attempt attempt = data.attempt(student.id, exam.id);
            (attempt == null ? notAttend : didAttend).add(obj("id", exam.id, "title", exam.title,
                    "class_id", exam.classId, "subject_id", exam.subjectId,
                    "subject_name", SchoolData.find(data.subjects, exam.subjectId).name, "valid_from", exam.validFrom,
                    "exam_duration", exam.examDuration, "questions_count", exam.questions.size(),
                    "correct_mark", exam.correctMark, "minus_mark", exam.minusMark,
                    "marks", attempt == null ? 0 : attempt.marks, "date", attempt == null ? exam.date : attempt.date));
        }
        return obj("did_attend", didAttend, "not_attend", notAttend);
    }

    private static JsonObject examQuestionRow(Exam exam, ExamQuestion q) {
        return obj("id", q.id, "exam_id", exam.id, "question_type", q.questionType, "question", q.question,
                "question_file", q.questionFile, "option_type", q.optionType, "option_a", q.optionA,
                "option_b", q.optionB, "option_c", q.optionC, "option_d", q.optionD, "option_file", q.optionFile);
    }

    private JsonElement submitExam(Map<String, String> p) {
        Student student = student(p);
        Exam exam = exam(p, student);
        if (data.attempt(student.id, exam.id) != null) throw new Failure("error", "You have already submitted this exam.");
        Attempt attempt = new Attempt();
        attempt.studentId = student.id;
        attempt.examId = exam.id;
        attempt.date = SchoolData.now();
        // answer_arr: [{"id":question id,"ca":empty, as the question list holds no answers,"ea":the answer given}]; "ca" is not read.
        try {
            for (JsonElement element : JsonParser.parseString(p.getOrDefault("answer_arr", "[]")).getAsJsonArray()) {
                JsonObject given = element.getAsJsonObject();
                ExamQuestion question = SchoolData.find(exam.questions, given.get("id").getAsInt());
                String answer = given.get("ea").getAsString();
                if (question != null && !answer.isEmpty()) attempt.answers.put(question.id, answer);
            }
        } catch (RuntimeException e) {
            throw new Failure("error", "The answers could not be read.");
        }
        int correct = 0;
        for (ExamQuestion question : exam.questions) {
            if (question.correctAnswer.equals(attempt.answers.get(question.id))) correct++;
        }
        attempt.marks = correct * exam.correctMark - (attempt.answers.size() - correct) * exam.minusMark;
        data.attempts.add(attempt);
        return obj("marks", attempt.marks);
    }

    private JsonElement examResult(Map<String, String> p) {
        Student student = student(p);
        Exam exam = exam(p, student);
        Attempt attempt = data.attempt(student.id, exam.id);
        if (attempt == null) throw new Failure("error", "You have not attended this exam yet.");
        int correct = 0;
        JsonArray rows = new JsonArray();
        for (ExamQuestion question : exam.questions) {
            String given = attempt.answers.getOrDefault(question.id, "");
            if (given.equals(question.correctAnswer)) correct++;
            JsonObject row = examQuestionRow(exam, question);
            row.addProperty("correct_answer", question.correctAnswer);
            row.addProperty("given_ans", given);
            row.addProperty("corre_ans", question.correctAnswer);
            rows.add(row);
        }
        int answered = attempt.answers.size();
        int total = exam.correctMark * exam.questions.size();
        String percent = total == 0 ? "0" : BigDecimal.valueOf(attempt.marks * 100L)
                .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return obj("date", attempt.date, "marks", attempt.marks, "total", total, "percent", percent,
                "ans_count", answered, "unans_count", exam.questions.size() - answered,
                "correct_cnt", correct, "wrong_cnt", answered - correct, "exam", rows);
    }

    // ---- notifications ----

    /** page_no is an offset into the student's notifications, newest first; the ones returned become read. */
    private JsonElement notificationList(Map<String, String> p) {
        Student student = student(p);
        List<Notification> mine = new ArrayList<>();
        for (Notification notification : data.notifications) {
            if (notification.studentId == student.id) mine.add(notification);
        }
        mine.sort(Comparator.comparing((Notification n) -> n.date).thenComparingInt(n -> n.id).reversed());
        int from = Math.min(Math.max(number(p, "page_no"), 0), mine.size());
        List<Notification> page = mine.subList(from, Math.min(from + PAGE_SIZE, mine.size()));
        JsonArray rows = rows(page, n -> true, n -> obj("id", n.id, "student_id", n.studentId, "message", n.message,
                "related_id", n.relatedId, "is_read", n.read ? "1" : "0", "title", n.title, "class_id", n.classId,
                "class_name", SchoolData.find(data.classes, n.classId).name, "subject_id", n.subjectId,
                "subject_name", SchoolData.find(data.subjects, n.subjectId).name, "date", n.date));
        page.forEach(n -> n.read = true);
        return obj("count", new JsonPrimitive(mine.size()), "notifications", rows);
    }

    // ---- JSON ----

    /** Builds an object from key, value pairs; values other than JSON elements and booleans are sent as strings. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof JsonElement element) object.add(key, element);
            else if (value instanceof Boolean flag) object.addProperty(key, flag);
            else object.addProperty(key, value == null ? "" : String.valueOf(value));
        }
        return object;
    }

    private static <T> JsonArray rows(List<T> list, Predicate<T> keep, Function<T, JsonObject> row) {
        JsonArray array = new JsonArray();
        for (T item : list) {
            if (keep.test(item)) array.add(row.apply(item));
        }
        return array;
    }

    private static int number(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
