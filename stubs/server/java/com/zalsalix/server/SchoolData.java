// Stand-in for the school's web server: its data, kept in memory and started from seed.json.
package com.zalsalix.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SchoolData {

    static final String NEW_VIDEO = "new_video";
    static final String EXAM_ACTIVE = "exam_active";
    static final String NEW_STUDY_MAT = "new_study_material";
    static final String QN_ANSWERED = "question_answered";
    static final String NEW_AUDIO_CLASS = "new_audio_class";

    static class Row {
        int id;
    }

    static class SchoolClass extends Row {
        String name;
        List<Integer> subjectIds = new ArrayList<>();
    }

    static class Subject extends Row {
        String name;
        String image;
    }

    static class Account extends Row {
        String name;
        String username;
        String password;
        String token;
    }

    static class Teacher extends Account {
        List<Integer> classIds = new ArrayList<>();
        List<Integer> subjectIds = new ArrayList<>();
    }

    static class Student extends Account {
        String mobile;
        int classId;
        boolean demo;
        List<Integer> demoSubjectIds = new ArrayList<>();
        List<Integer> demoVideoIds = new ArrayList<>();
    }

    static class Video extends Row {
        int classId;
        int subjectId;
        String title;
        /** The YouTube id. */
        String videoId;
        String fileName;
        String date;
    }

    static class ExamQuestion extends Row {
        String questionType;
        String question;
        String questionFile;
        String optionType;
        String optionA;
        String optionB;
        String optionC;
        String optionD;
        String optionFile;
        String correctAnswer;
    }

    static class Exam extends Row {
        int classId;
        int subjectId;
        String title;
        String validFrom;
        String date;
        int examDuration;
        int correctMark;
        int minusMark;
        List<ExamQuestion> questions = new ArrayList<>();
    }

    static class Demo {
        List<Integer> subjectIds = new ArrayList<>();
        List<Integer> videoIds = new ArrayList<>();
    }

    /** A study material or an audio class. */
    static class Upload extends Row {
        int videoId;
        int teacherId;
        String title;
        String fileName;
    }

    static class Question extends Row {
        int videoId;
        int studentId;
        String question;
        String questionType;
        String questionUrl;
        String answer = "";
        String answerType = "text";
        String answerUrl = "";
    }

    static class Attempt {
        int studentId;
        int examId;
        String date;
        int marks;
        Map<Integer, String> answers = new HashMap<>();
    }

    static class Notification extends Row {
        int studentId;
        String message;
        int relatedId;
        String title;
        int classId;
        int subjectId;
        String date;
        boolean read;
    }

    // The seed's part.
    List<SchoolClass> classes = new ArrayList<>();
    List<Subject> subjects = new ArrayList<>();
    List<Teacher> teachers = new ArrayList<>();
    List<Student> students = new ArrayList<>();
    List<Video> videos = new ArrayList<>();
    List<Exam> exams = new ArrayList<>();
    Demo demo = new Demo();

    // What the app adds.
    List<Upload> studyMaterials = new ArrayList<>();
    List<Upload> audioClasses = new ArrayList<>();
    List<Question> questions = new ArrayList<>();
    List<Attempt> attempts = new ArrayList<>();
    List<Notification> notifications = new ArrayList<>();
    Map<String, Account> tokens = new HashMap<>();
    /** New rows take ids from 1001 up, above the seed's. */
    int lastId = 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    static SchoolData load() {
        try (Reader reader = new InputStreamReader(
                SchoolData.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            SchoolData data = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                    .fromJson(reader, SchoolData.class);
            for (Video video : data.videos) {
                data.notifyClass(video.classId, NEW_VIDEO, video.id, video.title, video.subjectId, video.date);
            }
            for (Exam exam : data.exams) {
                data.notifyClass(exam.classId, EXAM_ACTIVE, exam.id, exam.title, exam.subjectId, exam.validFrom);
            }
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static <T extends Row> T find(List<T> rows, int id) {
        for (T row : rows) {
            if (row.id == id) return row;
        }
        return null;
    }

    int nextId() {
        return ++lastId;
    }

    /** Gives the account a new token (hex, unique among all accounts); its old one stops working. */
    String issueToken(Account account) {
        String token;
        do {
            token = String.format("%032x", new BigInteger(128, RANDOM));
        } while (tokens.containsKey(token));
        tokens.remove(account.token);
        account.token = token;
        tokens.put(token, account);
        return token;
    }

    Attempt attempt(int studentId, int examId) {
        for (Attempt attempt : attempts) {
            if (attempt.studentId == studentId && attempt.examId == examId) return attempt;
        }
        return null;
    }

    void notifyStudent(int studentId, String message, int relatedId, String title, int classId, int subjectId, String date) {
        Notification notification = new Notification();
        notification.id = nextId();
        notification.studentId = studentId;
        notification.message = message;
        notification.relatedId = relatedId;
        notification.title = title;
        notification.classId = classId;
        notification.subjectId = subjectId;
        notification.date = date;
        notifications.add(notification);
    }

    void notifyClass(int classId, String message, int relatedId, String title, int subjectId, String date) {
        for (Student student : students) {
            if (student.classId == classId) notifyStudent(student.id, message, relatedId, title, classId, subjectId, date);
        }
    }
}
