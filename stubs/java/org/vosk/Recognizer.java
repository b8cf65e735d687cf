// Stand-in for org.vosk.Recognizer of the Vosk recogniser (com.alphacephei:vosk), which can't be had
// here: no Persian model is served, so it can't tell words from sound. Whoever plays the microphone
// (the runner's `say` step or a test) hands each spoken clip over with its words through spoken()
// and reads what was decoded through heard(); an utterance whose audio was cut from such a clip is
// decoded as those words, any other audio as nothing. Given a grammar, it decodes as Vosk's grammar
// mode does: a spoken word outside the words of the grammar's phrases comes back as [unk]. Results
// are JSON in the real recogniser's shapes.
package org.vosk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Recognizer implements AutoCloseable {

    /** Samples compared to find where a decoded utterance lies in a spoken clip. */
    private static final int PROBE = 32;

    private static final List<Object[]> spokenClips = new ArrayList<>();
    private static final List<String> heard = new ArrayList<>();

    private final float sampleRate;
    private boolean words;
    private int maxAlternatives;
    private HashSet<String> vocabulary;
    private short[] audio = new short[0];

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model == null) {
            throw new IOException("Failed to create a recognizer");
        }
        this.sampleRate = sampleRate;
    }

    /** The host's side: the clip that the microphone plays and the words it says. */
    public static void spoken(short[] pcm, String text) {
        synchronized (spokenClips) {
            spokenClips.add(new Object[]{pcm.clone(), text});
        }
    }

    /** The host's side: the texts decoded since it last asked. */
    public static List<String> heard() {
        synchronized (heard) {
            List<String> texts = new ArrayList<>(heard);
            heard.clear();
            return texts;
        }
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    public void setMaxAlternatives(int maxAlternatives) {
        this.maxAlternatives = maxAlternatives;
    }

    public void setGrammar(String grammar) {
        vocabulary = new HashSet<>();
        try {
            JSONArray phrases = new JSONArray(grammar);
            for (int i = 0; i < phrases.length(); i++) {
                vocabulary.addAll(Arrays.asList(phrases.getString(i).trim().split("\\s+")));
            }
        } catch (JSONException e) {
            vocabulary = null; // not a JSON array of phrases: no grammar
        }
    }

    public void reset() {
        audio = new short[0];
    }

    public boolean acceptWaveForm(short[] data, int len) {
        int old = audio.length;
        audio = Arrays.copyOf(audio, old + len);
        System.arraycopy(data, 0, audio, old, len);
        return false;
    }

    public String getFinalResult() {
        String text = wordsOf(audio);
        double seconds = audio.length / (double) sampleRate;
        audio = new short[0];
        try {
            JSONArray result = new JSONArray();
            String[] parts = text.isEmpty() ? new String[0] : text.split("\\s+");
            for (int i = 0; i < parts.length; i++) {
                if (vocabulary != null && !vocabulary.contains(parts[i])) parts[i] = "[unk]";
            }
            text = String.join(" ", parts);
            if (!text.isEmpty()) {
                synchronized (heard) {
                    heard.add(text);
                }
            }
            for (int i = 0; i < parts.length; i++) {
                result.put(new JSONObject()
                        .put("conf", 1.0)
                        .put("start", seconds * i / parts.length)
                        .put("end", seconds * (i + 1) / parts.length)
                        .put("word", parts[i]));
            }
            JSONObject best = new JSONObject();
            if (words && parts.length > 0) {
                best.put("result", result);
            }
            best.put("text", text);
            if (maxAlternatives > 0) {
                best.put("confidence", parts.length > 0 ? 1.0 : 0.0);
                return new JSONObject().put("alternatives", new JSONArray().put(best)).toString();
            }
            return best.toString();
        } catch (JSONException e) {
            return "{\"text\" : \"\"}";
        }
    }

    /**
     * The words of the spoken clip that holds the loudest stretch of this audio; the clip is then
     * used up, so the rest of a long utterance cut in two decodes as nothing.
     */
    private static String wordsOf(short[] pcm) {
        if (pcm.length < PROBE) {
            return "";
        }
        int loudest = 0;
        for (int i = 1; i < pcm.length; i++) {
            if (Math.abs(pcm[i]) > Math.abs(pcm[loudest])) {
                loudest = i;
            }
        }
        if (pcm[loudest] == 0) {
            return "";
        }
        int from = Math.max(0, Math.min(loudest - PROBE / 2, pcm.length - PROBE));
        short[] probe = Arrays.copyOfRange(pcm, from, from + PROBE);
        synchronized (spokenClips) {
            for (Iterator<Object[]> it = spokenClips.iterator(); it.hasNext(); ) {
                Object[] clip = it.next();
                if (contains((short[]) clip[0], probe)) {
                    it.remove();
                    return ((String) clip[1]).trim();
                }
            }
        }
        return "";
    }

    private static boolean contains(short[] clip, short[] probe) {
        outer:
        for (int i = 0; i + probe.length <= clip.length; i++) {
            for (int j = 0; j < probe.length; j++) {
                if (clip[i + j] != probe[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        audio = new short[0];
    }
}
