package com.quadatix.rasascreenreader.eye1.face;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.eye1.settings.EyeSettings;
import com.quadatix.rasascreenreader.untils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local face embedding store + recognizer.
 *
 * Stores enrolled faces as embedding vectors in bin/eye/known_faces.json.
 * Multiple embeddings per person are kept -- cosine similarity is
 * computed against the best (highest-scoring) stored sample.
 */
public class FaceRecognizer {
    private static final String TAG = "FaceRecognizer";
    private static final String FILE_NAME = "known_faces.json";

    /**
     * One enrolled name and its samples. addEmbedding keeps at most 10 per person, but load()
     * accepts whatever count the file holds.
     */
    public static class Person {
        public final String name;
        public final List<float[]> embeddings = new ArrayList<>();

        public Person(String name) {
            this.name = name;
        }
    }

    private final List<Person> people = new ArrayList<>();
    private final File storageFile;
    // Modification time of the file when it was last loaded or saved;
    // -1 when there is no file. Used to reload after changes on disk.
    private long lastLoadedMtime = -1;

    public FaceRecognizer() {
        // PublicVals.getFilesDir() is joined by plain string concatenation, so it must end with a
        // path separator.
        File dir = new File(PublicVals.getFilesDir() + "bin/eye/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        storageFile = new File(dir, FILE_NAME);
        // The file is read once here. Later reads call reloadIfChanged(), so edits made on disk by
        // other code are picked up.
        load();
    }

    /**
     * Cosine similarity between two vectors: dot / (|a| * |b|).
     * Returns -1 for null vectors, different lengths or a zero vector.
     */
    public static float cosineSimilarity(float[] a, float[] b) {
        // -1 is the lowest real cosine value, and identify() only accepts strictly higher scores.
        // So a sample of the wrong length never wins a match.
        if (a == null || b == null || a.length != b.length) {
            return -1f;
        }
        // Example: a = {1, 0}, b = {1, 1} gives dot = 1, na = 1, nb = 2, so the score is 1 /
        // sqrt(2) ≈ 0.707.
        float dot = 0f, na = 0f, nb = 0f;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero vector has no direction, and dividing by its norm would yield NaN.
        if (na == 0 || nb == 0) {
            return -1f;
        }
        return (float) (dot / (Math.sqrt(na) * Math.sqrt(nb)));
    }

    /**
     * Reads the whole store file through a single RandomAccessFile
     * handle and rebuilds the list of known people from it.
     */
    private synchronized void load() {
        // The list is cleared first so a missing file leaves no stale people. A malformed person
        // entry is skipped, so the people after it still load and the next save keeps them.
        people.clear();
        if (!storageFile.exists()) {
            Logger.d(TAG, "No known faces file yet");
            // This matches the -1 that reloadIfChanged() uses for a missing file, so a missing
            // file does not trigger a reload on every call.
            lastLoadedMtime = -1;
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(storageFile, "r")) {
            // The file length is cast to int, so the store must stay under 2 GB.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            String json = new String(data, StandardCharsets.UTF_8);
            JSONArray root = new JSONArray(json);
            for (int i = 0; i < root.length(); i++) {
                try {
                    JSONObject p = root.getJSONObject(i);
                    Person person = new Person(p.getString("name"));
                    JSONArray embs = p.getJSONArray("embeddings");
                    for (int j = 0; j < embs.length(); j++) {
                        JSONArray emb = embs.getJSONArray(j);
                        float[] v = new float[emb.length()];
                        for (int k = 0; k < emb.length(); k++) {
                            v[k] = (float) emb.getDouble(k);
                        }
                        person.embeddings.add(v);
                    }
                    people.add(person);
                } catch (Exception e) {
                    Logger.e(TAG, "Skipped a malformed known face entry: " + e.getMessage());
                }
            }
            Logger.d(TAG, "✅ Loaded " + people.size() + " known people");
            // This is recorded only on success. After a failed parse, lastLoadedMtime keeps its
            // previous value.
            lastLoadedMtime = storageFile.lastModified();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to load known faces: " + e.getMessage());
        }
    }

    private synchronized void reloadIfChanged() {
        long mtime = storageFile.exists() ? storageFile.lastModified() : -1;
        if (mtime != lastLoadedMtime) {
            Logger.d(TAG, "🔄 known_faces.json changed on disk, reloading");
            load();
        }
    }

    private synchronized void save() {
        try {
            JSONArray root = new JSONArray();
            for (Person person : people) {
                JSONObject p = new JSONObject();
                p.put("name", person.name);
                JSONArray embs = new JSONArray();
                for (float[] emb : person.embeddings) {
                    JSONArray o = new JSONArray();
                    for (float v : emb) {
                        o.put(v);
                    }
                    embs.put(o);
                }
                p.put("embeddings", embs);
                root.put(p);
            }
            // Simple overwrite of the whole file on every save.
            try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            Logger.d(TAG, "💾 Known faces saved");
            // The mtime of our own write is recorded, so the next reloadIfChanged() does not
            // re-read what was just saved.
            lastLoadedMtime = storageFile.lastModified();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to save known faces: " + e.getMessage());
        }
    }

    /**
     * Enrolls one more embedding sample for {@code name} (updates the
     * existing person, or creates new).
     */
    public synchronized void addEmbedding(String name, float[] embedding) {
        // Null or blank names and null embeddings are ignored without any error. Trimming makes
        // "Ann" and " Ann " the same person.
        if (name == null || name.trim().isEmpty() || embedding == null) {
            return;
        }
        name = name.trim();
        reloadIfChanged();

        Person existing = null;
        for (Person person : people) {
            if (person.name.equals(name)) {
                existing = person;
                break;
            }
        }
        if (existing == null) {
            existing = new Person(name);
            people.add(existing);
        }
        // Cap stored samples per person; the oldest sample is dropped.
        final int maxPerPerson = 10;
        if (existing.embeddings.size() >= maxPerPerson) {
            existing.embeddings.remove(0);
        }
        // The caller's array is stored by reference, so it must not be modified after this call.
        existing.embeddings.add(embedding);
        save();
        Logger.d(TAG, "➕ Enrolled sample for: " + name + " (total " + existing.embeddings.size() + ")");
    }

    /**
     * Finds the best-matching known person for {@code embedding}.
     *
     * @return the person's name when best cosine similarity >=
     *         EyeSettings.getFaceMinSimilarity(), or null when the
     *         detected face doesn't match anyone well enough.
     *         {@code outInfo} receives the winning score either way.
     */
    public synchronized String identify(float[] embedding, FaceInfo outInfo) {
        // Reloading first makes matching see changes other code wrote to the file.
        reloadIfChanged();
        if (embedding == null || people.isEmpty()) {
            return null;
        }

        // Ties keep the first person in list order. If every sample scores -1, bestName stays null
        // and bestScore stays -1.
        float bestScore = -1f;
        String bestName = null;
        for (Person person : people) {
            for (float[] emb : person.embeddings) {
                float score = cosineSimilarity(embedding, emb);
                if (score > bestScore) {
                    bestScore = score;
                    bestName = person.name;
                }
            }
        }
        // outInfo is left untouched when the method returns early for a null embedding or an empty
        // store.
        if (outInfo != null) {
            outInfo.recognitionScore = bestScore;
        }

        float minSimilarity = EyeSettings.getFaceMinSimilarity();
        if (bestScore >= minSimilarity) {
            Logger.d(TAG, "👤 Recognized: " + bestName + " (score=" + bestScore + ")");
            return bestName;
        }
        Logger.d(TAG, "👤 Unknown face (best score=" + bestScore + ")");
        return null;
    }

    /**
     * Returns a new list in enrollment order. Changing it does not affect the store.
     */
    public synchronized List<String> listNames() {
        reloadIfChanged();
        List<String> out = new ArrayList<>();
        for (Person person : people) {
            out.add(person.name);
        }
        return out;
    }

    /**
     * Matching is exact and case-sensitive, and the name is not trimmed. A null name returns
     * false.
     */
    public synchronized boolean remove(String name) {
        reloadIfChanged();
        for (int i = 0; i < people.size(); i++) {
            if (people.get(i).name.equals(name)) {
                people.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 for a name that is not enrolled.
     */
    public synchronized int sampleCount(String name) {
        reloadIfChanged();
        for (Person person : people) {
            if (person.name.equals(name)) {
                return person.embeddings.size();
            }
        }
        return 0;
    }

    public synchronized int size() {
        reloadIfChanged();
        return people.size();
    }
}
