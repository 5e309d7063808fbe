/*
 * Runs voice-assistant sessions: it records 16 kHz mono PCM, streams it over a WebSocket obtained
 * from HaClient, and reacts to pipeline events for wake word, speech-to-text, intent, speech
 * output, run end and error. It can talk to the server in two ways. One is the Assist WebSocket
 * API, with an auth handshake and a run command handled in handleMessage. The other is a device
 * stream started through HaClient, whose events arrive through handleSatelliteEvent. A reply is
 * spoken either with Android TextToSpeech or by downloading an audio file and playing it with
 * MediaPlayer. Sessions are chained on the main-thread Handler, so each finished session or reply
 * leads to a follow-up listening turn, a wake-word restart or the idle state, while the
 * speakerphone, earpiece or Bluetooth route is applied for a session and restored afterwards.
 */
package net.torravo.home.rustyhama.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * All public entry points and the pending-runnable bookkeeping assume they are called on the main
 * thread. Socket callbacks, the recording thread and release threads reach shared state through
 * volatile fields, synchronized methods and audioSendLock.
 */
public class HaVoiceAssistant {
    /**
     * Both callbacks are always posted to the main looper by notifyState and notifyError, and the
     * text is passed through I18n.tr first.
     */
    public interface Listener {
        void onVoiceState(String status, boolean listening);
        void onVoiceError(String message);
    }

    private static final String TAG = "HaVoiceAssistant";
    /**
     * The capture rate announced in the run command and the rate of every chunk sent. The 8 kHz
     * Bluetooth fallback is upsampled to this rate before sending.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Fixed id for the single assist_pipeline/run command. Each session opens its own socket, so
     * the id never has to change.
     */
    private static final int COMMAND_ID = 17001;

    private final Context context;
    private final HaClient haClient;
    /**
     * Never null, because the constructor substitutes an empty object, so every optX lookup falls
     * back to its default.
     */
    private final JSONObject config;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean wakeWordEnabled;
    private final boolean pushToTalkEnabled;
    private final boolean wakeWordStatusSounds;
    private final int wakeWordStatusSoundVolume;
    private final boolean localTts;
    private final int audioSource;
    private final AudioManager audioManager;
    private final String audioRoute;
    private final BluetoothAudioRouter bluetoothAudioRouter;
    /**
     * Set while a recorder is streaming. stopRecording clears it to end the streaming loop, and
     * startRecording refuses to start a second recorder while it is set.
     */
    private final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Serializes chunk sends on the recording thread against the end marker sent by stopRecording.
     * The loop re-checks recording inside this lock, so no audio chunk can follow the end marker.
     */
    private final Object audioSendLock = new Object();

    /**
     * Callbacks compare their WebSocket with this field and ignore events from a socket that has
     * been replaced. Code that closes a socket on purpose nulls the field first, so the resulting
     * onClosed is ignored.
     */
    private volatile WebSocket socket;
    private volatile AudioRecord audioRecord;
    private volatile Thread recordingThread;
    private volatile boolean pushToTalkActive;
    private volatile boolean wakeWordInteractionActive;
    private volatile boolean wakeWordProcessing;
    private volatile boolean wakeWordFailureSignalled;
    private volatile boolean stopRequested;
    private volatile boolean resumed;
    private volatile boolean sessionWakeWord;
    private volatile boolean sessionFollowUp;
    private volatile boolean outputPlaying;
    private volatile boolean mediaPlaybackActive;
    private volatile boolean destroyed;
    private volatile boolean integrationStream;
    /**
     * -1 blocks all audio sending. It is set from runner_data in run-start on the Assist API, or
     * to 0 when an integration stream opens, and it becomes the first byte of every API audio
     * packet.
     */
    private volatile int binaryHandlerId = -1;
    /**
     * One of "wake_word", "stt" or "tts". It selects both the start_stage of the run command and
     * whether the input carries text or audio settings.
     */
    private volatile String sessionStartStage = "stt";
    private volatile String sessionInputText = "";
    private volatile String activeConversationId = "";
    private volatile String pendingFollowUpConversationId = "";
    private volatile boolean continueConversationAfterSpeech;
    /**
     * True while followUpStart is posted. While it is set, startPendingFollowUp keeps answering
     * true, so finishSession and onSpeechFinished do not also schedule a wake restart.
     */
    private volatile boolean followUpScheduled;
    private TextToSpeech textToSpeech;
    private ToneGenerator statusToneGenerator;
    private MediaPlayer mediaPlayer;
    private File mediaFile;
    private File pendingMediaFile;
    private String announcementMessageId = "";
    private boolean audioRouteApplied;
    /**
     * An elapsedRealtime deadline set for 10 s after a Bluetooth failure. scheduleWakeRestart
     * never posts wakeRestart to fire before it, and a successful connection resets it to 0.
     */
    private long bluetoothRetryNotBefore;
    private boolean bluetoothFailureReported;
    /**
     * Playback waiting for the Bluetooth router to connect. Only the latest one is kept, and
     * restoreAudioRoute or a Bluetooth failure drops it.
     */
    private volatile Runnable pendingBluetoothPlayback;
    /**
     * Mode and speakerphone state captured by applyAudioRoute, then written back by
     * restoreAudioRoute or when applying the route fails.
     */
    private int previousAudioMode;
    private boolean previousSpeakerphoneOn;

    /**
     * The conditions are checked again when the runnable runs, because push-to-talk, media
     * playback or pause may have changed during the delay.
     */
    private final Runnable wakeRestart = () -> {
        if (resumed && HaVoiceAssistant.this.wakeWordEnabled && !pushToTalkActive && !mediaPlaybackActive) {
            startSession(true);
        }
    };
    /**
     * Starts a speech-to-text session with followUp set, so the run command uses
     * follow_up_timeout, and continues the conversation id saved by startPendingFollowUp.
     */
    private final Runnable followUpStart = () -> {
        followUpScheduled = false;
        if (!destroyed && resumed && !mediaPlaybackActive) {
            startSession(false, "stt", "", pendingFollowUpConversationId, true, false);
        }
    };
    /**
     * Posted by scheduleProcessingTimeout and removed on run-end, on error, when speech finishes
     * and in stopSession. If it fires, the session is torn down, a failure tone may play, and
     * wake-word listening is rescheduled.
     */
    private final Runnable processingTimeout = () -> {
        if (socket == null || destroyed) return;
        Log.w(TAG, "Assist processing timed out");
        signalWakeWordFailureIfProcessing();
        pushToTalkActive = false;
        stopSession(false);
        notifyError(I18n.tr("Assist-Zeitüberschreitung"));
        if (resumed && HaVoiceAssistant.this.wakeWordEnabled) scheduleWakeRestart(700);
    };

    /**
     * Volume settings are clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The status-sound
     * keys fall back to the older status_sounds and status_sound_volume keys. A Bluetooth route
     * always records from VOICE_COMMUNICATION, whatever audio_source says.
     */
    public HaVoiceAssistant(Context context, HaClient haClient, JSONObject config, Listener listener) {
        this.context = context.getApplicationContext();
        this.haClient = haClient;
        this.config = config != null ? config : new JSONObject();
        this.listener = listener;
        this.wakeWordEnabled = this.config.optBoolean("wake_word", false);
        this.pushToTalkEnabled = this.config.optBoolean("push_to_talk", true);
        this.wakeWordStatusSounds = this.config.optBoolean("wake_word_status_sounds",
                this.config.optBoolean("status_sounds", true));
        this.wakeWordStatusSoundVolume = Math.max(0, Math.min(100,
                this.config.optInt("wake_word_status_sound_volume",
                        this.config.optInt("status_sound_volume", 70))));
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.audioRoute = normalizeAudioRoute(this.config.optString("audio_route", "system"));
        this.audioSource = "bluetooth".equals(audioRoute)
                ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : parseAudioSource(this.config.optString("audio_source", "voice_recognition"));
        // A router exists only for the Bluetooth route, and only when an AudioManager is
        // available. Everywhere else a null router means there is nothing to wait for.
        this.bluetoothAudioRouter = "bluetooth".equals(audioRoute) && audioManager != null
                ? new BluetoothAudioRouter(this.context, audioManager, mainHandler,
                new BluetoothAudioRouter.Listener() {
                    @Override public void onBluetoothAudioReady() { HaVoiceAssistant.this.onBluetoothAudioReady(); }
                    @Override public void onBluetoothAudioUnavailable() { HaVoiceAssistant.this.onBluetoothAudioUnavailable(); }
                }) : null;
        // Only "local" or "android" (in any case) select on-device speech. Any other value,
        // including the default, means speech comes from the server as a downloadable audio file.
        String ttsOutput = this.config.optString("tts_output",
                this.config.optString("speech_output", "ha_stream"));
        this.localTts = "local".equalsIgnoreCase(ttsOutput) || "android".equalsIgnoreCase(ttsOutput);
        if (localTts) {
            // The engine initializes asynchronously. A language such as "de-DE" becomes parts
            // ["de","DE"] and Locale("de","DE"), while "de" alone becomes Locale("de"). The
            // completion listener moves onSpeechFinished onto the main thread.
            textToSpeech = new TextToSpeech(this.context, status -> {
                if (status != TextToSpeech.SUCCESS || textToSpeech == null) return;
                String language = this.config.optString("language", "");
                if (!language.isEmpty()) {
                    String[] parts = language.replace('-', '_').split("_");
                    Locale locale = parts.length > 1
                            ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
                    textToSpeech.setLanguage(locale);
                }
                textToSpeech.setOnUtteranceCompletedListener(utteranceId ->
                        mainHandler.post(this::onSpeechFinished));
            });
        }
    }

    public boolean isPushToTalkEnabled() { return pushToTalkEnabled; }
    public boolean isWakeWordEnabled() { return wakeWordEnabled; }
    public boolean isPushToTalkActive() { return pushToTalkActive; }
    public boolean usesBluetoothAudio() { return "bluetooth".equals(audioRoute); }

    /**
     * The 150 ms delay lets resume work settle before the microphone is opened for wake-word
     * listening.
     */
    public void onResume() {
        resumed = true;
        if (wakeWordEnabled && !pushToTalkActive && !mediaPlaybackActive) {
            scheduleWakeRestart(150);
        }
    }

    /**
     * Clears any pending follow-up or continuation, so returning to the app starts fresh instead
     * of resuming a conversation turn.
     */
    public void onPause() {
        resumed = false;
        mainHandler.removeCallbacks(wakeRestart);
        mainHandler.removeCallbacks(followUpStart);
        followUpScheduled = false;
        continueConversationAfterSpeech = false;
        stopSession(false);
    }

    /**
     * Cancels pending wake restarts and follow-ups so that they cannot replace the push-to-talk
     * session. While media is playing, it reports an error instead.
     */
    public void startPushToTalk() {
        if (!pushToTalkEnabled || destroyed) return;
        if (mediaPlaybackActive) {
            notifyError(I18n.tr("Voice Assist ist während der Medienwiedergabe pausiert"));
            return;
        }
        pushToTalkActive = true;
        mainHandler.removeCallbacks(wakeRestart);
        mainHandler.removeCallbacks(followUpStart);
        followUpScheduled = false;
        startSession(false);
    }

    /**
     * Sets stopRequested before ending the audio. If stt-start arrives only after the button is
     * released, handleMessage then sends the end marker immediately instead of opening the
     * microphone. The processing timeout guards against the server never answering.
     */
    public void stopPushToTalk() {
        if (!pushToTalkActive) return;
        pushToTalkActive = false;
        stopRequested = true;
        finishAudio();
        notifyState("Verarbeite …", false);
        scheduleProcessingTimeout();
    }

    /**
     * Null values become empty strings, and the work is posted so that it runs on the main thread
     * together with the other session transitions.
     */
    public void startConversation(String startMessage, String conversationId) {
        if (destroyed) return;
        String message = startMessage != null ? startMessage.trim() : "";
        String id = conversationId != null ? conversationId.trim() : "";
        mainHandler.post(() -> startInitiatedConversation(message, id));
    }

    /**
     * Removing all callbacks and messages also drops pending listener notifications and tone
     * releases, which is why the tone generator is released explicitly here.
     */
    public void destroy() {
        destroyed = true;
        resumed = false;
        mainHandler.removeCallbacksAndMessages(null);
        stopSession(false);
        releasePlayback();
        releaseStatusToneGenerator();
        if (bluetoothAudioRouter != null) bluetoothAudioRouter.destroy();
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /**
     * Starting media stops any speech, recording and pending follow-up, and reports the idle
     * state. When media stops, wake-word listening resumes after 500 ms if it is enabled and the
     * app is resumed.
     */
    public void setMediaPlaybackActive(boolean active) {
        if (mediaPlaybackActive == active) return;
        mediaPlaybackActive = active;
        if (active) {
            mainHandler.removeCallbacks(wakeRestart);
            mainHandler.removeCallbacks(followUpStart);
            followUpScheduled = false;
            continueConversationAfterSpeech = false;
            pushToTalkActive = false;
            if (textToSpeech != null) textToSpeech.stop();
            releasePlayback();
            outputPlaying = false;
            stopSession(false);
            notifyState("Bereit", false);
        } else if (resumed && wakeWordEnabled && !destroyed) {
            scheduleWakeRestart(500);
        }
    }

    /**
     * A wake-word session starts at the wake_word stage, and any other session at stt. Both use
     * the configured conversation_id, with no follow-up and no forced continuation.
     */
    private synchronized void startSession(boolean wakeWord) {
        startSession(wakeWord,
                wakeWord ? "wake_word" : "stt",
                "",
                config.optString("conversation_id", ""),
                false,
                false);
    }

    /**
     * Interrupts any reply still playing and closes the previous session before setting the
     * per-session fields, so a late event from the old socket cannot read the new values. The
     * route is applied before the socket opens, so recording starts on the chosen device.
     */
    private synchronized void startSession(boolean wakeWord, String startStage, String inputText,
                                           String conversationId, boolean followUp,
                                           boolean continueAfterResponse) {
        if (destroyed || haClient == null) return;
        mainHandler.removeCallbacks(followUpStart);
        followUpScheduled = false;
        if (outputPlaying) {
            if (textToSpeech != null) textToSpeech.stop();
            releasePlayback();
            outputPlaying = false;
        }
        stopSession(false);
        sessionWakeWord = wakeWord;
        sessionStartStage = startStage;
        sessionInputText = inputText != null ? inputText : "";
        sessionFollowUp = followUp;
        activeConversationId = conversationId != null ? conversationId : "";
        continueConversationAfterSpeech = continueAfterResponse;
        applyAudioRoute();
        stopRequested = false;
        binaryHandlerId = -1;
        wakeWordInteractionActive = false;
        wakeWordProcessing = false;
        wakeWordFailureSignalled = false;
        notifyState(wakeWord ? "Wakeword bereit" : "Starte Assist …", false);

        if (haClient.isIntegrationMode()) {
            startIntegrationSession();
            return;
        }

        // The auth handshake and the run command are driven by handleMessage as messages arrive on
        // this socket.
        socket = haClient.openAuxiliaryWebSocket(new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) {
                handleMessage(webSocket, text);
            }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                // Stale sockets are ignored. The failure tone is signalled before the socket is
                // cleared, because the interaction flags it reads are still those of the current
                // session.
                if (socket != webSocket) return;
                Log.w(TAG, "Assist WebSocket failed", error);
                signalWakeWordFailureIfProcessing();
                socket = null;
                stopRecording(false);
                String message = error != null && error.getMessage() != null
                        ? error.getMessage() : I18n.tr("Assist-Verbindung fehlgeschlagen");
                // An empty code is passed, so only the exception message can mark a routine
                // wake-word timeout as something to stay silent about.
                if (!shouldSilenceIdleWakeWordError(sessionWakeWord, wakeWordInteractionActive,
                        wakeWordProcessing, "", message)) {
                    notifyError(message);
                }
                finishSession();
            }

            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                if (socket != webSocket) return;
                signalWakeWordFailureIfProcessing();
                socket = null;
                stopRecording(false);
                finishSession();
            }
        });
    }

    /**
     * Each stream gets a fresh random id. The pipeline is started over HaClient's control channel
     * only after the audio socket is open, and handler id 0 is what allows startRecording and
     * streamAudio to send.
     */
    private void startIntegrationSession() {
        String streamId = UUID.randomUUID().toString();
        integrationStream = true;
        socket = haClient.openDeviceStream(streamId, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                if (socket != webSocket) return;
                binaryHandlerId = 0;
                // With on-device speech, the stream asks for an "intent" response so the server
                // skips speech synthesis, and "tts" otherwise.
                String endStage = localTts ? "intent" : "tts";
                boolean started = haClient.startAssistStream(streamId, sessionStartStage, endStage,
                        config.optString("wake_word_phrase", ""), sessionInputText);
                if (!started) {
                    if (!sessionWakeWord) {
                        notifyError(I18n.tr("Assist-Verbindung fehlgeschlagen"));
                    }
                    // Closing with 1011 leads to onClosed for this still-current socket, which
                    // stops recording and runs finishSession.
                    webSocket.close(1011, "control channel unavailable");
                    return;
                }
                // Push-to-talk already released: only the end marker is sent. A tts start
                // records nothing. The lock keeps a release from falling between the check and
                // the start of recording, where its end marker would precede the audio.
                synchronized (HaVoiceAssistant.this) {
                    if (stopRequested && !sessionWakeWord) finishAudio();
                    else if (!"tts".equals(sessionStartStage)) startRecording();
                }
            }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                if (socket != webSocket) return;
                socket = null;
                stopRecording(false);
                String message = error != null && error.getMessage() != null
                        ? error.getMessage() : I18n.tr("Assist-Verbindung fehlgeschlagen");
                if (!shouldSilenceIdleWakeWordError(sessionWakeWord, wakeWordInteractionActive,
                        wakeWordProcessing, "", message)) {
                    notifyError(message);
                }
                finishSession();
            }

            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                if (socket != webSocket) return;
                socket = null;
                stopRecording(false);
                finishSession();
            }
        });
    }

    /**
     * Event types here are hyphenated ("wake-word-end") instead of the "wake_word-end" used by the
     * Assist API. Unlike handleMessage, this path does not check socket identity, so it acts on
     * whatever session is current.
     */
    public void handleSatelliteEvent(JSONObject event) {
        if (event == null) return;
        String type = event.optString("_event_type", "");
        JSONObject data = event.optJSONObject("data");
        if ("wake-word-end".equals(type)) {
            wakeWordInteractionActive = true;
            wakeWordProcessing = false;
            wakeWordFailureSignalled = false;
            notifyState("Wakeword erkannt", true);
        } else if ("stt-start".equals(type)) {
            if (sessionWakeWord && wakeWordInteractionActive) playWakeWordStatusTone(ToneGenerator.TONE_PROP_ACK, 100);
            notifyState("Zuhören …", true);
        } else if ("stt-end".equals(type)) {
            if (sessionWakeWord && wakeWordInteractionActive) {
                wakeWordProcessing = true;
                playWakeWordStatusTone(ToneGenerator.TONE_PROP_BEEP, 90);
            }
            notifyState("Verarbeite …", false);
            scheduleProcessingTimeout();
        } else if ("intent-end".equals(type)) {
            wakeWordProcessing = false;
            updateConversationState(data);
            // The stream asked for an "intent" response, so on-device speech says the reply.
            if (localTts) {
                String speech = extractSpeech(data);
                if (!speech.isEmpty()) {
                    speakLocal(speech);
                    return;
                }
            }
        } else if ("tts-end".equals(type)) {
            wakeWordProcessing = false;
            String url = extractTtsUrl(data);
            if (!url.isEmpty()) {
                playHaTts(url);
                return;
            }
        } else if ("run-end".equals(type)) {
            // The socket is nulled before it is closed, so its onClosed callback is ignored. If a
            // reply is still playing, finishSession is left to onSpeechFinished.
            mainHandler.removeCallbacks(processingTimeout);
            wakeWordProcessing = false;
            wakeWordInteractionActive = false;
            stopRecording(false);
            if (!sessionWakeWord) pushToTalkActive = false;
            WebSocket current = socket;
            socket = null;
            if (current != null) current.close(1000, "assist complete");
            if (!outputPlaying) finishSession();
        } else if ("error".equals(type)) {
            // Any error ends the integration run: the socket is closed with 1011, and push-to-talk
            // is cleared whether or not the error is shown.
            mainHandler.removeCallbacks(processingTimeout);
            String code = data != null ? data.optString("code", "") : "";
            String message = data != null ? data.optString("message", "Assist error") : "Assist error";
            if (!shouldSilenceIdleWakeWordError(sessionWakeWord, wakeWordInteractionActive,
                    wakeWordProcessing, code, message)) {
                signalWakeWordFailureIfProcessing();
                notifyError(message);
            }
            pushToTalkActive = false;
            stopRecording(false);
            WebSocket current = socket;
            socket = null;
            if (current != null) current.close(1011, "assist pipeline error");
            finishSession();
        }
    }

    /**
     * The id is stored so that onSpeechFinished can acknowledge success once playback ends. A
     * missing media id is acknowledged as a failure right away and nothing is played.
     */
    public void playAnnouncement(String mediaId, String announcementMessageId) {
        this.announcementMessageId = announcementMessageId != null ? announcementMessageId : "";
        if (mediaId == null || mediaId.isEmpty()) {
            haClient.acknowledgeCommand(this.announcementMessageId, false, "missing_media_id");
            this.announcementMessageId = "";
            return;
        }
        playHaTts(mediaId);
    }

    /**
     * The handshake runs in this order: auth_required, answered with the access token, then
     * auth_ok, answered with the run command. Any JSON or send failure is only logged, so a
     * malformed message leaves the session as it was.
     */
    private void handleMessage(WebSocket webSocket, String text) {
        if (socket != webSocket) return;
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type", "");
            if ("auth_required".equals(type)) {
                JSONObject auth = new JSONObject();
                auth.put("type", "auth");
                auth.put("access_token", haClient.getAccessToken());
                webSocket.send(auth.toString());
            } else if ("auth_invalid".equals(type)) {
                notifyError(I18n.tr("Assist-Authentifizierung fehlgeschlagen"));
                webSocket.close(1000, "auth invalid");
            } else if ("auth_ok".equals(type)) {
                sendRunCommand(webSocket);
            } else if ("event".equals(type)) {
                JSONObject event = message.optJSONObject("event");
                if (event == null) return;
                String eventType = event.optString("type", "");
                JSONObject data = event.optJSONObject("data");
                if ("run-start".equals(eventType)) {
                    // The conversation id is replaced only when run-start carries a non-empty one.
                    // A missing runner_data leaves the handler id at -1, which keeps all audio
                    // from being sent.
                    if (data != null && !data.optString("conversation_id", "").isEmpty()) {
                        activeConversationId = data.optString("conversation_id", "");
                    }
                    JSONObject runnerData = data != null ? data.optJSONObject("runner_data") : null;
                    binaryHandlerId = runnerData != null
                            ? runnerData.optInt("stt_binary_handler_id", -1) : -1;
                } else if ("wake_word-start".equals(eventType)) {
                    // For push-to-talk that was already released, the end marker is sent instead
                    // of recording. Wake-word sessions always start recording here.
                    if (stopRequested && !sessionWakeWord) finishAudio();
                    else startRecording();
                } else if ("stt-start".equals(eventType)) {
                    if (sessionWakeWord && wakeWordInteractionActive) {
                        playWakeWordStatusTone(ToneGenerator.TONE_PROP_ACK, 100);
                    }
                    // If recording already began at wake_word-start, only the listening state is
                    // reported, and no second recorder is opened.
                    if (stopRequested && !sessionWakeWord) finishAudio();
                    else if (recording.get()) notifyState("Zuhören …", true);
                    else startRecording();
                } else if ("wake_word-end".equals(eventType)) {
                    wakeWordInteractionActive = true;
                    wakeWordProcessing = false;
                    wakeWordFailureSignalled = false;
                    notifyState("Wakeword erkannt", true);
                } else if ("stt-end".equals(eventType)) {
                    if (sessionWakeWord && wakeWordInteractionActive) {
                        wakeWordProcessing = true;
                        playWakeWordStatusTone(ToneGenerator.TONE_PROP_BEEP, 90);
                    }
                    notifyState("Verarbeite …", false);
                    scheduleProcessingTimeout();
                } else if ("intent-end".equals(eventType)) {
                    wakeWordProcessing = false;
                    updateConversationState(data);
                    // On-device speech replaces the server reply. An empty plain-speech text falls
                    // through, so nothing is spoken and the later run-end finishes the session.
                    if (localTts) {
                        String speech = extractSpeech(data);
                        if (!speech.isEmpty()) {
                            speakLocal(speech);
                            return;
                        }
                    }
                } else if ("tts-end".equals(eventType) && !localTts) {
                    wakeWordProcessing = false;
                    String url = extractTtsUrl(data);
                    if (!url.isEmpty()) {
                        playHaTts(url);
                        return;
                    }
                } else if ("error".equals(eventType)) {
                    // The socket is left open here, and teardown happens on run-end or when the
                    // socket closes.
                    String code = data != null ? data.optString("code", "") : "";
                    String errorMessage = data != null ? data.optString("message", "Assist-Fehler") : "Assist-Fehler";
                    if (!shouldSilenceIdleWakeWordError(sessionWakeWord, wakeWordInteractionActive,
                            wakeWordProcessing, code, errorMessage)) {
                        signalWakeWordFailureIfProcessing();
                        notifyError(errorMessage);
                    }
                } else if ("run-end".equals(eventType)) {
                    // Push-to-talk is cleared only for non-wake sessions. A wake-word session
                    // leaves it alone, because the user may have pressed the button since.
                    mainHandler.removeCallbacks(processingTimeout);
                    wakeWordProcessing = false;
                    wakeWordInteractionActive = false;
                    webSocket.close(1000, "complete");
                    stopRecording(false);
                    if (!sessionWakeWord) pushToTalkActive = false;
                    finishSession();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Invalid Assist message", e);
        }
    }

    // Idle wake word listening timing out is expected and not reported to the user.
    static boolean shouldSilenceIdleWakeWordError(boolean wakeWord, boolean interactionActive,
                                                  boolean processing, String errorCode,
                                                  String errorMessage) {
        // Errors are silenced only while idly waiting for a wake word. For example, with wakeWord
        // true, no interaction and no processing, a code "Wake_Word_Timeout" normalizes to
        // "wake-word-timeout" and returns true, as does a message "Request timed out".
        if (!wakeWord || interactionActive || processing) return false;
        String code = normalizeAssistError(errorCode);
        String message = normalizeAssistError(errorMessage);
        return "timeout".equals(code)
                || "wake-word-timeout".equals(code)
                || "wakeword-timeout".equals(code)
                || "timeout".equals(message)
                || message.contains("wake-word-timeout")
                || message.contains("wakeword-timeout")
                || message.contains("wake word timeout")
                || message.contains("timed out");
    }

    /**
     * Null becomes an empty string. For example, " Wake_Word " becomes "wake-word", so underscores
     * and hyphens compare alike.
     */
    private static String normalizeAssistError(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.US).replace('_', '-');
    }

    /**
     * end_stage is "tts" unless on-device speech is used and the run starts from audio. So stt
     * with local TTS ends at "intent", and a "tts" start always ends at "tts".
     */
    private void sendRunCommand(WebSocket webSocket) throws Exception {
        JSONObject command = new JSONObject();
        command.put("id", COMMAND_ID);
        command.put("type", "assist_pipeline/run");
        command.put("start_stage", sessionStartStage);
        command.put("end_stage", "tts".equals(sessionStartStage) || !localTts
                ? "tts" : "intent");
        String pipeline = config.optString("pipeline", config.optString("pipeline_id", ""));
        if (!pipeline.isEmpty()) command.put("pipeline", pipeline);
        if (!activeConversationId.isEmpty()) command.put("conversation_id", activeConversationId);
        String device = config.optString("device_id", "");
        if (!device.isEmpty()) command.put("device_id", device);
        // Follow-up turns use follow_up_timeout, with a floor of 5 s (3 becomes 5).
        // pipeline_timeout is sent only when the key exists, with a floor of 10.
        if (sessionFollowUp) {
            command.put("timeout", Math.max(5, config.optInt("follow_up_timeout", 15)));
        } else if (config.has("pipeline_timeout")) {
            command.put("timeout", Math.max(10, config.optInt("pipeline_timeout", 300)));
        }

        JSONObject input = new JSONObject();
        // A tts start sends the text to speak instead of audio parameters.
        if ("tts".equals(sessionStartStage)) {
            input.put("text", sessionInputText);
        } else {
            input.put("sample_rate", SAMPLE_RATE);
            String phrase = config.optString("wake_word_phrase", "");
            if (!phrase.isEmpty()) input.put("wake_word_phrase", phrase);
            if (sessionWakeWord) {
                // Only wake-word sessions send a listening timeout, defaulting to 30 s with a
                // floor of 5 s.
                input.put("timeout", Math.max(5, config.optInt("wake_word_timeout", 30)));
            }
            if (config.has("noise_suppression_level")) {
                // Each optional setting is sent only when configured. Noise suppression is clamped
                // to 0..4 (7 becomes 4), auto gain to 0..31, and the volume multiplier to at least
                // 0.1.
                input.put("noise_suppression_level", Math.max(0, Math.min(4,
                        config.optInt("noise_suppression_level", 0))));
            }
            if (config.has("auto_gain_dbfs")) {
                input.put("auto_gain_dbfs", Math.max(0, Math.min(31,
                        config.optInt("auto_gain_dbfs", 0))));
            }
            if (config.has("volume_multiplier")) {
                input.put("volume_multiplier", Math.max(0.1,
                        config.optDouble("volume_multiplier", 1.0)));
            }
        }
        command.put("input", input);
        webSocket.send(command.toString());
    }

    /**
     * Recording needs a handler id. With Bluetooth not yet connected, the router is started and
     * the method returns, and onBluetoothAudioReady calls startRecording again.
     */
    private void startRecording() {
        if (recording.get() || binaryHandlerId < 0 || destroyed) return;
        if (bluetoothAudioRouter != null && !bluetoothAudioRouter.isConnected()) {
            bluetoothAudioRouter.start();
            return;
        }
        try {
            RecorderSetup recorder = createRecorder(SAMPLE_RATE);
            // A recorder that fails to start is dropped. It is then treated like one that could
            // not be created, and the 8 kHz fallback is tried.
            if (recorder != null && !startRecorder(recorder.recorder)) recorder = null;
            // Bluetooth headsets may only offer 8 kHz capture; it is upsampled while streaming.
            if (recorder == null && bluetoothAudioRouter != null) {
                recorder = createRecorder(8000);
                if (recorder != null && !startRecorder(recorder.recorder)) recorder = null;
            }
            if (recorder == null) {
                notifyError(I18n.tr("Mikrofon konnte nicht geöffnet werden"));
                return;
            }
            AudioRecord record = recorder.recorder;
            audioRecord = record;
            recording.set(true);
            // The listening flag is true only outside wake-word sessions, where the microphone is
            // open for a command.
            notifyState(sessionWakeWord ? "Wakeword bereit" : "Zuhören …", !sessionWakeWord);
            int outputSampleRate = recorder.sampleRate;
            int bufferSize = recorder.bufferSize;
            // The thread is given its own recorder reference, so it stops by itself once
            // audioRecord is replaced or cleared.
            recordingThread = new Thread(() -> streamAudio(record, bufferSize, outputSampleRate),
                    "AssistAudio");
            recordingThread.start();
        } catch (SecurityException e) {
            stopRecording(false);
            notifyError(I18n.tr("Mikrofon-Berechtigung fehlt"));
        } catch (Exception e) {
            stopRecording(false);
            notifyError(I18n.tr("Mikrofonfehler: ") + e.getMessage());
        }
    }

    /**
     * A recorder counts as started only if its state reports RECORDSTATE_RECORDING. A runtime
     * failure releases it and returns false, but a permission failure is passed on to the caller.
     */
    private boolean startRecorder(AudioRecord record) {
        try {
            record.startRecording();
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (SecurityException e) {
            releaseUnstartedRecorder(record);
            throw e;
        } catch (RuntimeException e) {
            releaseUnstartedRecorder(record);
            return false;
        }
    }

    /**
     * The internal buffer is max(2*minimum, 4096) and the read size is max(1024, minimum). For
     * example, a minimum of 1280 gives 4096 and 1280, while 3000 gives 6000 and 3000.
     */
    private RecorderSetup createRecorder(int sampleRate) {
        int minimum = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A minimum of zero or less is an error code meaning this rate or format is unsupported,
        // so no recorder is tried.
        if (minimum <= 0) return null;
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(audioSource, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, 4096));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                return null;
            }
            return new RecorderSetup(recorder, sampleRate, Math.max(1024, minimum));
        } catch (SecurityException e) {
            releaseUnstartedRecorder(recorder);
            throw e;
        } catch (RuntimeException e) {
            releaseUnstartedRecorder(recorder);
            return null;
        }
    }

    /**
     * sampleRate is the actual capture rate. streamAudio compares it with SAMPLE_RATE to decide
     * whether to upsample.
     */
    private static final class RecorderSetup {
        final AudioRecord recorder;
        final int sampleRate;
        final int bufferSize;

        RecorderSetup(AudioRecord recorder, int sampleRate, int bufferSize) {
            this.recorder = recorder;
            this.sampleRate = sampleRate;
            this.bufferSize = bufferSize;
        }
    }

    /**
     * Release failures are ignored because the recorder is being discarded anyway.
     */
    private void releaseUnstartedRecorder(AudioRecord record) {
        if (record == null) return;
        try {
            record.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The buffer is reused on every read. At 16 kHz, only the first read bytes are sent. For 8
     * kHz, a 640-byte read becomes a 1280-byte payload and read is set to 1280.
     */
    private void streamAudio(AudioRecord record, int bufferSize, int sampleRate) {
        byte[] buffer = new byte[bufferSize];
        while (recording.get() && record == audioRecord) {
            int read = record.read(buffer, 0, buffer.length);
            if (read <= 0) continue;
            byte[] payload = sampleRate == SAMPLE_RATE ? buffer
                    : upsample8KhzPcmTo16Khz(buffer, read);
            if (sampleRate != SAMPLE_RATE) read = payload.length;
            synchronized (audioSendLock) {
                if (!recording.get() || record != audioRecord) break;
                WebSocket current = socket;
                int handlerId = binaryHandlerId;
                if (current == null || handlerId < 0) break;
                boolean sent;
                // Integration streams carry raw PCM with no prefix.
                if (integrationStream) {
                    sent = current.send(ByteString.of(payload, 0, read));
                } else {
                    // The Assist WebSocket API prefixes each audio chunk with the STT handler id.
                    byte[] packet = new byte[read + 1];
                    // Only the low byte of the handler id is used, so each packet is one byte
                    // longer than the audio.
                    packet[0] = (byte) (handlerId & 0xff);
                    System.arraycopy(payload, 0, packet, 1, read);
                    sent = current.send(ByteString.of(packet));
                }
                // OkHttp returns false when the socket is closing or its outgoing queue is full,
                // and streaming then stops for good.
                if (!sent) break;
            }
        }
        // The field is cleared only if no newer recording thread has replaced it.
        if (recordingThread == Thread.currentThread()) recordingThread = null;
    }

    // Doubles every 16-bit sample to turn 8 kHz PCM into 16 kHz PCM.
    static byte[] upsample8KhzPcmTo16Khz(byte[] input, int length) {
        // The length is clamped to the array and rounded down to whole 16-bit samples. For
        // example, length 5 gives 4 bytes, or samples s0 s1, and the output is 8 bytes: s0 s0 s1
        // s1, with each byte pair copied unchanged.
        int source = Math.max(0, Math.min(length, input == null ? 0 : input.length)) & ~1;
        byte[] output = new byte[source * 2];
        int target = 0;
        for (int index = 0; index < source; index += 2) {
            byte low = input[index];
            byte high = input[index + 1];
            output[target++] = low;
            output[target++] = high;
            output[target++] = low;
            output[target++] = high;
        }
        return output;
    }

    /**
     * Used when the user or server ends the utterance, so the server also receives the
     * end-of-audio marker.
     */
    private void finishAudio() {
        stopRecording(true);
    }

    /**
     * The flag and field are cleared before the lock is taken, so the streaming loop sees them
     * inside the lock and sends nothing after the marker. The marker is the text "end" on
     * integration streams, or a packet with only the handler id byte on the API.
     */
    private synchronized void stopRecording(boolean sendEndMarker) {
        AudioRecord record = audioRecord;
        audioRecord = null;
        recording.set(false);
        if (sendEndMarker) {
            synchronized (audioSendLock) {
                WebSocket current = socket;
                int handlerId = binaryHandlerId;
                if (current != null && handlerId >= 0) {
                    boolean sent = integrationStream
                            ? current.send("end")
                            : current.send(ByteString.of((byte) (handlerId & 0xff)));
                    Log.d(TAG, "Sent Assist audio end marker: " + sent);
                }
            }
        }
        releaseRecorderAsync(record);
    }

    /**
     * Stopping and releasing run on a separate thread, so that the synchronized caller and the
     * main thread do not wait on the audio hardware.
     */
    private void releaseRecorderAsync(AudioRecord record) {
        if (record == null) return;
        new Thread(() -> {
            try { record.stop(); } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
        }, "AssistAudioStop").start();
    }

    /**
     * Clears the timeout, recording, socket and handler id, and restores the route, but does not
     * notify the listener. Callers report state themselves.
     */
    private synchronized void stopSession(boolean restartWake) {
        mainHandler.removeCallbacks(processingTimeout);
        stopRecording(false);
        WebSocket current = socket;
        socket = null;
        if (current != null) current.close(1000, "stopped");
        binaryHandlerId = -1;
        integrationStream = false;
        restoreAudioRoute();
        if (restartWake) scheduleWakeRestart(500);
    }

    /**
     * While a reply is playing, onSpeechFinished does this work later. A pending conversation
     * continuation takes precedence over returning to idle.
     */
    private void finishSession() {
        if (!outputPlaying && !startPendingFollowUp()) {
            restoreAudioRoute();
            notifyState(resumed && wakeWordEnabled && !pushToTalkActive ? "Wakeword bereit" : "Bereit", false);
            if (resumed && wakeWordEnabled && !pushToTalkActive) scheduleWakeRestart(700);
        }
    }

    /**
     * The later of the requested delay and the Bluetooth back-off wins. For example, a failure 4 s
     * ago leaves about 6 s of back-off, so a 700 ms request is posted for about 6000 ms.
     */
    private void scheduleWakeRestart(long delayMs) {
        mainHandler.removeCallbacks(wakeRestart);
        if (!mediaPlaybackActive && !destroyed) {
            long retryDelay = Math.max(0, bluetoothRetryNotBefore
                    - SystemClock.elapsedRealtime());
            mainHandler.postDelayed(wakeRestart, Math.max(delayMs, retryDelay));
        }
    }

    /**
     * The value is in seconds, with a floor of 30. The default of 120 gives 120000 ms, and 10
     * becomes 30000 ms.
     */
    private void scheduleProcessingTimeout() {
        mainHandler.removeCallbacks(processingTimeout);
        long timeoutMs = Math.max(30, config.optInt("processing_timeout", 120)) * 1000L;
        mainHandler.postDelayed(processingTimeout, timeoutMs);
    }

    /**
     * Tones only sound in wake-word sessions with status sounds enabled. Each tone replaces the
     * previous generator, and the generator is released 80 ms after the tone ends unless a newer
     * tone has taken its place.
     */
    private void playWakeWordStatusTone(int tone, int durationMs) {
        if (!wakeWordStatusSounds || !sessionWakeWord || destroyed) return;
        Runnable play = () -> {
            if (destroyed || !wakeWordStatusSounds) return;
            try {
                releaseStatusToneGenerator();
                ToneGenerator generator = new ToneGenerator(playbackStream(), wakeWordStatusSoundVolume);
                statusToneGenerator = generator;
                generator.startTone(tone, durationMs);
                mainHandler.postDelayed(() -> {
                    if (statusToneGenerator == generator) releaseStatusToneGenerator();
                }, durationMs + 80L);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not play Assist status tone", e);
                releaseStatusToneGenerator();
            }
        };
        // ToneGenerator work is kept on the main thread, because events may arrive on socket
        // threads.
        if (Looper.myLooper() == Looper.getMainLooper()) play.run();
        else mainHandler.post(play);
    }

    /**
     * The failure tone sounds at most once per interaction, and only while a recognized command is
     * being processed. The flags are reset at wake-word-end and at session start.
     */
    private void signalWakeWordFailureIfProcessing() {
        if (sessionWakeWord && wakeWordProcessing && !wakeWordFailureSignalled) {
            wakeWordFailureSignalled = true;
            wakeWordProcessing = false;
            playWakeWordStatusTone(ToneGenerator.TONE_PROP_NACK, 260);
        }
    }

    /**
     * The field is cleared before stopping, so the delayed release in playWakeWordStatusTone sees
     * a different generator and does nothing.
     */
    private void releaseStatusToneGenerator() {
        ToneGenerator generator = statusToneGenerator;
        statusToneGenerator = null;
        if (generator != null) {
            try { generator.stopTone(); } catch (RuntimeException ignored) {}
            try { generator.release(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Follows intent_output.response.speech.plain.speech and returns an empty string when any
     * level is missing.
     */
    private String extractSpeech(JSONObject data) {
        JSONObject intent = data != null ? data.optJSONObject("intent_output") : null;
        JSONObject response = intent != null ? intent.optJSONObject("response") : null;
        JSONObject speech = response != null ? response.optJSONObject("speech") : null;
        JSONObject plain = speech != null ? speech.optJSONObject("plain") : null;
        return plain != null ? plain.optString("speech", "") : "";
    }

    /**
     * A missing continue_conversation counts as false and overwrites any earlier value. A missing
     * conversation id keeps the current one.
     */
    private void updateConversationState(JSONObject data) {
        JSONObject intent = data != null ? data.optJSONObject("intent_output") : null;
        if (intent == null) return;
        String conversationId = intent.optString("conversation_id", "");
        if (!conversationId.isEmpty()) activeConversationId = conversationId;
        continueConversationAfterSpeech = intent.optBoolean("continue_conversation", false);
    }

    /**
     * Tries data.url, then tts_output.url, then output.url, and returns an empty string if none is
     * present.
     */
    private String extractTtsUrl(JSONObject data) {
        if (data != null && !data.optString("url", "").isEmpty()) {
            return data.optString("url", "");
        }
        JSONObject output = data != null ? data.optJSONObject("tts_output") : null;
        if (output == null && data != null) output = data.optJSONObject("output");
        return output != null ? output.optString("url", "") : "";
    }

    /**
     * outputPlaying is set before waiting for the route, so finishSession on run-end leaves
     * completion to onSpeechFinished. The utterance id is needed for the completion listener to
     * fire, and a speak ERROR finishes at once.
     */
    private void speakLocal(String text) {
        prepareSpeechPlayback();
        outputPlaying = true;
        notifyState("Sprachausgabe …", false);
        runWhenAudioRouteReady(() -> mainHandler.post(() -> {
            if (textToSpeech == null) {
                onSpeechFinished();
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(playbackStream()));
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "rustyhama-assist");
            int status = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            if (status == TextToSpeech.ERROR) onSpeechFinished();
        }));
    }

    /**
     * The file suffix is picked by substring. For example, a URL containing ".ogg" gets ".ogg",
     * and one with neither ".wav" nor ".ogg" gets ".mp3". pendingMediaFile marks the latest
     * download, so a stale or cancelled one is deleted on arrival.
     */
    private void playHaTts(String mediaIdOrUrl) {
        prepareSpeechPlayback();
        outputPlaying = true;
        notifyState("Sprachausgabe …", false);
        mainHandler.post(() -> {
            releasePlayback();
            try {
                String lowerUrl = mediaIdOrUrl != null ? mediaIdOrUrl.toLowerCase(Locale.US) : "";
                String suffix = lowerUrl.contains(".wav")
                        ? ".wav" : lowerUrl.contains(".ogg") ? ".ogg" : ".mp3";
                File output = File.createTempFile("rustyhama-assist-", suffix, context.getCacheDir());
                pendingMediaFile = output;
                haClient.downloadAuthenticated(mediaIdOrUrl, output, new HaClient.DownloadCallback() {
                    @Override public void onDownloaded(File file) {
                        // Playback was cancelled or replaced while downloading, so the file is
                        // discarded.
                        if (destroyed || pendingMediaFile != file || !outputPlaying) {
                            file.delete();
                            return;
                        }
                        pendingMediaFile = null;
                        mediaFile = file;
                        prepareDownloadedTts(file);
                    }

                    @Override public void onError(Exception error) {
                        // Errors from a superseded download are ignored, so they cannot end the
                        // current reply.
                        if (pendingMediaFile != output) return;
                        pendingMediaFile = null;
                        output.delete();
                        Log.w(TAG, "HA speech download failed", error);
                        notifyError(I18n.tr("HA-Sprachausgabe: ") + (error.getMessage() != null
                                ? error.getMessage() : error.getClass().getSimpleName()));
                        releasePlayback();
                        onSpeechFinished();
                    }
                });
            } catch (Exception e) {
                notifyError(I18n.tr("HA-Sprachausgabe: ") + e.getMessage());
                releasePlayback();
                onSpeechFinished();
            }
        });
    }

    /**
     * For Bluetooth, the player is created only once the headset audio link is up, so the start of
     * the reply is not lost.
     */
    private void prepareDownloadedTts(File file) {
        runWhenAudioRouteReady(() -> prepareDownloadedTtsOnReady(file));
    }

    /**
     * The same staleness check runs again, because the Bluetooth wait can outlast a cancelled
     * reply. Completion, error and setup failure all lead to releasePlayback followed by
     * onSpeechFinished.
     */
    private void prepareDownloadedTtsOnReady(File file) {
        if (destroyed || mediaFile != file || !outputPlaying) {
            if (file != null) file.delete();
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setAudioStreamType(playbackStream());
            player.setVolume(1f, 1f);
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(readyPlayer -> {
                notifyState("Sprachausgabe …", false);
                readyPlayer.start();
            });
            player.setOnCompletionListener(completedPlayer -> {
                releasePlayback();
                onSpeechFinished();
            });
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                Log.w(TAG, "HA speech playback failed: " + what + "/" + extra);
                notifyError(I18n.tr("HA-Sprachausgabe konnte nicht abgespielt werden"));
                releasePlayback();
                onSpeechFinished();
                return true;
            });
            mediaPlayer = player;
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "HA speech playback setup failed", e);
            notifyError(I18n.tr("HA-Sprachausgabe: ") + e.getMessage());
            releasePlayback();
            onSpeechFinished();
        }
    }

    /**
     * Every end of output passes through here: completion, playback error, download error, TTS
     * failure and Bluetooth loss. A pending announcement is acknowledged as successful even when
     * output failed.
     */
    private void onSpeechFinished() {
        mainHandler.removeCallbacks(processingTimeout);
        outputPlaying = false;
        haClient.reportTtsFinished();
        if (!announcementMessageId.isEmpty()) {
            haClient.acknowledgeCommand(announcementMessageId, true, null);
            announcementMessageId = "";
        }
        if (!startPendingFollowUp()) {
            restoreAudioRoute();
            notifyState(resumed && wakeWordEnabled && !pushToTalkActive ? "Wakeword bereit" : "Bereit", false);
            if (resumed && wakeWordEnabled && !pushToTalkActive && !destroyed) scheduleWakeRestart(500);
        }
    }

    /**
     * An empty message opens the microphone as a follow-up turn. A message with local TTS is
     * spoken on the device and then followed by listening. Otherwise the server speaks the message
     * from the tts stage. A blank conversation id is replaced by a random UUID.
     */
    private void startInitiatedConversation(String startMessage, String conversationId) {
        if (destroyed || haClient == null) return;
        mainHandler.removeCallbacks(wakeRestart);
        mainHandler.removeCallbacks(followUpStart);
        followUpScheduled = false;
        pushToTalkActive = false;
        String resolvedConversationId = conversationId.isEmpty()
                ? UUID.randomUUID().toString() : conversationId;
        if (startMessage.isEmpty()) {
            startSession(false, "stt", "", resolvedConversationId, true, false);
        } else if (localTts) {
            // No socket is opened. Setting continueConversationAfterSpeech makes onSpeechFinished
            // start a follow-up turn in the resolved conversation.
            stopSession(false);
            sessionWakeWord = false;
            sessionFollowUp = false;
            activeConversationId = resolvedConversationId;
            continueConversationAfterSpeech = true;
            applyAudioRoute();
            speakLocal(startMessage);
        } else {
            // continueAfterResponse is true, so listening follows the spoken message even if the
            // server does not request a continuation.
            startSession(false, "tts", startMessage, resolvedConversationId, false, true);
        }
    }

    /**
     * Returns true when a follow-up turn owns the next step. The route is restored so that
     * followUpStart can apply it again for the new session after 250 ms.
     */
    private synchronized boolean startPendingFollowUp() {
        if (followUpScheduled) return true;
        if (!continueConversationAfterSpeech || destroyed || !resumed) return false;
        continueConversationAfterSpeech = false;
        pendingFollowUpConversationId = activeConversationId;
        followUpScheduled = true;
        restoreAudioRoute();
        notifyState("Zuhören …", true);
        mainHandler.removeCallbacks(wakeRestart);
        mainHandler.postDelayed(followUpStart, 250);
        return true;
    }

    /**
     * Deletes both the played file and any download still pending, so an in-flight download is
     * also treated as stale when it completes.
     */
    private void releasePlayback() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
        }
        File file = mediaFile;
        mediaFile = null;
        if (file != null) file.delete();
        File pending = pendingMediaFile;
        pendingMediaFile = null;
        if (pending != null) pending.delete();
    }

    /**
     * Unknown or empty values fall back to VOICE_RECOGNITION.
     */
    private static int parseAudioSource(String value) {
        if ("mic".equalsIgnoreCase(value)) return MediaRecorder.AudioSource.MIC;
        if ("voice_communication".equalsIgnoreCase(value)
                || "communication".equalsIgnoreCase(value)) {
            return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    /**
     * For example, " Bluetooth " becomes "bluetooth", while "headset" or null becomes "system".
     */
    static String normalizeAudioRoute(String value) {
        String candidate = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if ("speakerphone".equals(candidate) || "earpiece".equals(candidate)
                || "bluetooth".equals(candidate)) {
            return candidate;
        }
        return "system";
    }

    private int playbackStream() {
        return playbackStreamForRoute(audioRoute);
    }

    /**
     * Earpiece and Bluetooth replies play on the voice-call stream. All other routes use the music
     * stream.
     */
    static int playbackStreamForRoute(String route) {
        return "earpiece".equals(route) || "bluetooth".equals(route)
                ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /**
     * Communication mode goes with the voice-call stream chosen above. It is used for playback
     * routes that are not communication routes, so it resolves to MODE_NORMAL there.
     */
    static int playbackModeForRoute(String route) {
        return "earpiece".equals(route) || "bluetooth".equals(route)
                ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
    }

    /**
     * Communication routes keep the mode used for recording. Other routes drop it, turn the
     * speakerphone off and set normal mode unless a call is active, so the reply plays as media.
     */
    private void prepareSpeechPlayback() {
        if ("earpiece".equals(audioRoute) || "bluetooth".equals(audioRoute)) {
            applyAudioRoute();
            Log.i(TAG, "Assist speech playback keeps communication route: " + audioRoute);
            return;
        }
        restoreAudioRoute();
        if (audioManager == null) return;
        try {
            if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(playbackModeForRoute(audioRoute));
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.i(TAG, "Assist speech playback uses media stream, mode: "
                    + audioManager.getMode() + ", volume: " + volume + "/" + maxVolume);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not select media route for Assist playback", e);
        }
    }

    /**
     * The route is applied at most once until it is restored, so the saved previous state is never
     * overwritten by the assistant's own settings. The system route changes nothing.
     */
    private synchronized void applyAudioRoute() {
        if (audioManager == null || "system".equals(audioRoute) || audioRouteApplied) return;
        previousAudioMode = audioManager.getMode();
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn("speakerphone".equals(audioRoute));
            audioRouteApplied = true;
            if (bluetoothAudioRouter != null) bluetoothAudioRouter.start();
            Log.i(TAG, "Assist audio route: " + audioRoute + ", source: " + audioSource);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not apply Assist audio route", e);
            try {
                audioManager.setMode(previousAudioMode);
                audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * The flag is cleared first, so a second restore does nothing. Any playback still waiting on
     * Bluetooth is dropped.
     */
    private synchronized void restoreAudioRoute() {
        if (audioManager == null || !audioRouteApplied) return;
        audioRouteApplied = false;
        pendingBluetoothPlayback = null;
        try {
            if (bluetoothAudioRouter != null) bluetoothAudioRouter.stop();
            audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
            audioManager.setMode(previousAudioMode);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not restore Android audio route", e);
        }
    }

    /**
     * Without a router, or with one already connected, playback runs at once. Otherwise only this
     * latest playback is kept until onBluetoothAudioReady runs it.
     */
    private void runWhenAudioRouteReady(Runnable playback) {
        if (bluetoothAudioRouter != null && !bluetoothAudioRouter.isConnected()) {
            pendingBluetoothPlayback = playback;
            applyAudioRoute();
            bluetoothAudioRouter.start();
        } else {
            playback.run();
        }
    }

    /**
     * Clears the back-off and the reported-failure flag, runs any waiting playback, and tries
     * recording. startRecording does nothing unless a handler id has been set.
     */
    private void onBluetoothAudioReady() {
        bluetoothRetryNotBefore = 0L;
        bluetoothFailureReported = false;
        Runnable playback = pendingBluetoothPlayback;
        pendingBluetoothPlayback = null;
        if (playback != null) playback.run();
        startRecording();
    }

    /**
     * Starts a 10 s back-off, and the error is reported only once until the device is ready again.
     * A reply in progress is finished so follow-up logic still runs; otherwise wake-word listening
     * retries after the back-off.
     */
    private void onBluetoothAudioUnavailable() {
        if (destroyed || bluetoothAudioRouter == null) return;
        bluetoothRetryNotBefore = SystemClock.elapsedRealtime() + 10_000L;
        pendingBluetoothPlayback = null;
        boolean outputWasActive = outputPlaying;
        stopSession(false);
        if (!bluetoothFailureReported) {
            bluetoothFailureReported = true;
            notifyError(I18n.tr("Bluetooth-Audiogerät nicht verfügbar"));
        }
        if (outputWasActive) onSpeechFinished();
        else if (resumed && wakeWordEnabled && !mediaPlaybackActive) scheduleWakeRestart(10_000L);
    }

    /**
     * Notifications are posted even from the main thread, so listeners receive them after the
     * current transition finishes.
     */
    private void notifyState(String text, boolean listening) {
        if (listener == null) return;
        mainHandler.post(() -> listener.onVoiceState(I18n.tr(text), listening));
    }

    private void notifyError(String text) {
        if (listener == null) return;
        mainHandler.post(() -> listener.onVoiceError(I18n.tr(text)));
    }
}
