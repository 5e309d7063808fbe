package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;

import static stubs.HaHouse.obj;

/**
 * Stands in for Home Assistant's Assist pipeline as the RustyHAMA integration runs it for a device:
 * the device's audio stream socket (/api/rustyhama/v1/device/streams/<id>, raw 16 kHz 16-bit mono
 * PCM, then the text frame "end"), the run that `assist_start` on the control channel starts on
 * that stream, its events sent back as `assist_event {type, data}`, and the speech files of
 * text-to-speech, served like Home Assistant's /api/tts_proxy/<id>.wav (no authorization).
 * Speech recognition and intents are not rebuilt: a run hears how much audio came and says so.
 * A tts run (start_stage "tts") speaks the text of its assist_start and needs no audio.
 * A wake-word run takes the first audio as the wake word; speech ends with the "end" frame or,
 * in place of voice-activity detection, after COMMAND_SECONDS of audio.
 */
public final class AssistStandIn {
    static final String STREAMS_PATH = "/api/rustyhama/v1/device/streams/";
    static final String TTS_PATH = "/api/tts_proxy/";
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final double COMMAND_SECONDS = 1.5;
    /** Length of the spoken reply per character of its text. */
    private static final int MILLIS_PER_CHARACTER = 40;

    private final BiConsumer<String, JSONObject> control;
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private final Map<String, byte[]> speech = new ConcurrentHashMap<>();

    /** control sends an envelope (type, payload) to the connected device. */
    AssistStandIn(BiConsumer<String, JSONObject> control) {
        this.control = control;
    }

    /** One pipeline run on one stream, as far as it got. */
    private static final class Run {
        final String streamId;
        String startStage;
        String endStage;
        long audioBytes;
        long speechFrom;
        boolean wakeWordHeard;
        boolean sttStarted;
        boolean audioEnded;
        boolean ended;
        String reply = "";
        String ttsUrl = "";

        Run(String streamId) {
            this.streamId = streamId;
        }
    }

    /** The runs so far, oldest first: stream_id, start_stage, end_stage, audio_bytes,
     *  speech_bytes, wake_word, audio_end, ended, reply, tts_url. */
    public synchronized List<JSONObject> runs() {
        List<JSONObject> list = new ArrayList<>();
        for (Run run : runs.values()) {
            list.add(obj("stream_id", run.streamId, "start_stage", run.startStage,
                    "end_stage", run.endStage, "audio_bytes", run.audioBytes,
                    "speech_bytes", run.audioBytes - run.speechFrom, "wake_word", run.wakeWordHeard,
                    "audio_end", run.audioEnded, "ended", run.ended, "reply", run.reply,
                    "tts_url", run.ttsUrl));
        }
        return list;
    }

    /** Text-to-speech: makes the speech file for the text and returns its URL path. */
    public String speak(String text) {
        String path = TTS_PATH + UUID.randomUUID().toString().replace("-", "") + ".wav";
        speech.put(path, wav(Math.max(300, text.length() * MILLIS_PER_CHARACTER)));
        return path;
    }

    /** The bytes served at that speech path, or null. */
    public byte[] speechFile(String path) {
        return speech.get(path);
    }

    /** GET /api/tts_proxy/<id>.wav */
    MockResponse dispatch(RecordedRequest request, String path) {
        byte[] file = speech.get(path);
        if (file == null || !request.getMethod().equals("GET")) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(new Buffer().write(file));
    }

    /** The listener of the stream socket of that id (the caller checked the device). */
    WebSocketListener stream(String streamId) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (AssistStandIn.this) {
                    run(streamId);
                }
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                synchronized (AssistStandIn.this) {
                    Run run = run(streamId);
                    run.audioBytes += bytes.size();
                    advance(run);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                if (!text.equals("end")) return;
                synchronized (AssistStandIn.this) {
                    Run run = run(streamId);
                    run.audioEnded = true;
                    advance(run);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed();
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                closed();
            }

            /** A run whose stream the device closed is abandoned. */
            private void closed() {
                synchronized (AssistStandIn.this) {
                    run(streamId).ended = true;
                }
            }
        };
    }

    /** assist_start {stream_id, start_stage, end_stage, wake_word_phrase?, text?} */
    synchronized void start(JSONObject payload) {
        Run run = run(payload.optString("stream_id"));
        run.startStage = payload.optString("start_stage", "stt");
        run.endStage = payload.optString("end_stage", "tts");
        run.reply = payload.optString("text");
        advance(run);
    }

    private Run run(String streamId) {
        Run run = runs.get(streamId);
        if (run == null) runs.put(streamId, run = new Run(streamId));
        return run;
    }

    /** Sends what the run has come to; audio may arrive before its assist_start. */
    private void advance(Run run) {
        if (run.startStage == null || run.ended) return;
        if (run.startStage.equals("tts")) {
            end(run);
            return;
        }
        if (run.startStage.equals("wake_word") && !run.wakeWordHeard) {
            if (run.audioBytes == 0) return;
            run.wakeWordHeard = true;
            run.speechFrom = run.audioBytes;
            event("wake-word-end", obj("wake_word_output", obj("wake_word_id", "stand_in",
                    "timestamp", run.audioBytes * 1000 / BYTES_PER_SECOND)));
        }
        if (!run.sttStarted) {
            run.sttStarted = true;
            event("stt-start", obj("engine", "stt.stand_in",
                    "metadata", obj("language", "de", "sample_rate", SAMPLE_RATE)));
        }
        double seconds = (run.audioBytes - run.speechFrom) / (double) BYTES_PER_SECOND;
        if (!run.audioEnded && seconds < COMMAND_SECONDS) return;
        run.reply = String.format(Locale.GERMAN, "Ich habe %.1f Sekunden gehört.", seconds);
        event("stt-end", obj("stt_output", obj("text",
                String.format(Locale.GERMAN, "%d Bytes Sprache", run.audioBytes - run.speechFrom))));
        event("intent-end", obj("intent_output", obj("conversation_id", run.streamId,
                "continue_conversation", false,
                "response", obj("speech", obj("plain", obj("speech", run.reply))))));
        end(run);
    }

    /** Speaks the run's reply if its end stage is tts, and ends the run. */
    private void end(Run run) {
        run.ended = true;
        if (run.endStage.equals("tts")) {
            event("tts-start", obj("engine", "tts.stand_in", "language", "de", "tts_input", run.reply));
            run.ttsUrl = speak(run.reply);
            event("tts-end", obj("tts_output", obj("url", run.ttsUrl, "mime_type", "audio/wav")));
        }
        event("run-end", new JSONObject());
        System.out.println("[assist] " + run.streamId + ": " + run.reply);
    }

    private void event(String type, JSONObject data) {
        control.accept("assist_event", obj("type", type, "data", data));
    }

    /** A 440 Hz tone of that length as a 16 kHz mono 16-bit PCM WAV file. */
    private static byte[] wav(int millis) {
        int samples = SAMPLE_RATE * millis / 1000;
        Buffer data = new Buffer();
        for (int i = 0; i < samples; i++) {
            data.writeShortLe((int) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        Buffer file = new Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVE")
                .writeUtf8("fmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1)
                .writeIntLe(SAMPLE_RATE).writeIntLe(BYTES_PER_SECOND).writeShortLe(2).writeShortLe(16)
                .writeUtf8("data").writeIntLe(samples * 2);
        file.write(data.readByteArray());
        return file.readByteArray();
    }
}
