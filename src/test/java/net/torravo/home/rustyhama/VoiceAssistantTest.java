package net.torravo.home.rustyhama;

import android.Manifest;
import android.media.ToneGenerator;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.torravo.home.rustyhama.ui.VoiceAssistantButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.Microphone;
import stubs.Speaker;

/** J28–J30 (voice assistant) from the dashboard against the Home Assistant stand-in's Assist pipeline. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest extends DashboardHarness {
    /** The speech files the media player was given, as their bytes. */
    private List<byte[]> played;
    /** The states the assist button showed, one per change. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void fakeMicrophoneAndPlayer() {
        Microphone.install();
        played = Speaker.install();
    }

    @Test
    public void pushToTalkStreamsTheSpeechShowsEachStateAndPlaysTheReply() throws Exception {
        startDashboard();
        VoiceAssistantButton button = watchButton();
        touch(button, MotionEvent.ACTION_DOWN);
        waitFor(() -> !server.assist().runs().isEmpty()
                && server.assist().runs().get(0).optLong("audio_bytes") >= 16000);
        touch(button, MotionEvent.ACTION_UP);
        waitFor(() -> played.size() == 1);
        JSONObject run = server.assist().runs().get(0);
        assertEquals("stt", run.getString("start_stage"));
        assertTrue(run.getBoolean("audio_end"));
        assertArrayEquals(server.assist().speechFile(run.getString("tts_url")), played.get(0));
        assertTrue(server.received("tts_finished").isEmpty());
        playThrough(played.get(0));
        waitFor(() -> !server.received("tts_finished").isEmpty());
        assertEquals(asList("Bereit", "Starte Assist …", "Zuhören …", "Verarbeite …", "Sprachausgabe …", "Bereit"),
                shown);
    }

    @Test
    public void onDeviceSpeechSpeaksTheIntentReplyOfTheStream() throws Exception {
        startDashboard();
        JSONObject config = server.config();
        config.getJSONObject("voice_assistant").put("tts_output", "local");
        server.sendCommand("configuration", new JSONObject().put("config", config));
        waitFor(() -> server.received("config_ack").size() == 2);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        VoiceAssistantButton button = watchButton();
        touch(button, MotionEvent.ACTION_DOWN);
        waitFor(() -> !server.assist().runs().isEmpty()
                && server.assist().runs().get(0).optLong("audio_bytes") >= 16000);
        touch(button, MotionEvent.ACTION_UP);
        waitFor(() -> !server.received("tts_finished").isEmpty());
        JSONObject run = server.assist().runs().get(0);
        assertEquals("intent", run.getString("end_stage"));
        assertEquals(asList(run.getString("reply")), speech.getSpokenTextList());
        assertEquals(asList("Bereit", "Starte Assist …", "Zuhören …", "Verarbeite …", "Sprachausgabe …", "Bereit"),
                shown);
    }

    @Test
    public void releaseAfterTheRunEndedOrBeforeTheStreamOpenedLeavesNoTurnBehind() throws Exception {
        startDashboard();
        VoiceAssistantButton button = watchButton();
        // Held past the end of speech: the stand-in ends the run while the button is down.
        touch(button, MotionEvent.ACTION_DOWN);
        waitFor(() -> played.size() == 1);
        playThrough(played.get(0));
        waitFor(() -> !server.received("tts_finished").isEmpty());
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("Bereit", shown.get(shown.size() - 1));
        // Released at once: the microphone stays shut and the stream gets only its end.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        waitFor(() -> server.assist().runs().size() == 2 && server.assist().runs().get(1).optBoolean("ended"));
        JSONObject run = server.assist().runs().get(1);
        assertTrue(run.getBoolean("audio_end"));
        assertEquals(0, run.getLong("audio_bytes"));
    }

    @Test
    public void wakeWordStreamsContinuouslyAndARunStartsOnTheWakeWord() throws Exception {
        startDashboard();
        JSONObject config = server.config();
        config.getJSONObject("voice_assistant").put("wake_word", true);
        server.sendCommand("configuration", new JSONObject().put("config", config));
        waitFor(() -> server.received("config_ack").size() == 2);
        watchButton();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> played.size() == 1);
        JSONObject run = server.assist().runs().get(0);
        assertEquals("wake_word", run.getString("start_stage"));
        assertTrue(run.getBoolean("wake_word"));
        assertFalse(run.getBoolean("audio_end"));
        assertTrue(run.getLong("speech_bytes") >= 48000);
        assertEquals(asList(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_BEEP), tones());
        playThrough(played.get(0));
        waitFor(() -> !server.received("tts_finished").isEmpty());
        assertEquals(asList("Wakeword bereit", "Wakeword erkannt", "Zuhören …", "Verarbeite …",
                "Sprachausgabe …", "Wakeword bereit"), shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> server.assist().runs().size() == 2);
    }

    @Test
    public void announcementIsAcknowledgedAfterPlaybackAndStartConversationListens() throws Exception {
        startDashboard();
        String path = server.assist().speak("Das Essen ist fertig");
        String id = server.sendCommand("assist_announce", new JSONObject().put("media_id", server.url() + path));
        waitFor(() -> played.size() == 1);
        assertArrayEquals(server.assist().speechFile(path), played.get(0));
        idle();
        assertFalse(server.received("command_ack").stream().anyMatch(ack -> id.equals(ack.optString("id"))));
        playThrough(played.get(0));
        waitFor(() -> server.received("command_ack").stream().anyMatch(ack -> id.equals(ack.optString("id"))
                && ack.optJSONObject("payload").optBoolean("success")));

        watchButton();
        server.sendCommand("start_conversation", new JSONObject().put("conversation_id", "kitchen"));
        waitFor(() -> played.size() == 2);
        JSONObject run = server.assist().runs().get(0);
        assertEquals("stt", run.getString("start_stage"));
        assertTrue(run.getLong("speech_bytes") >= 48000);
        assertTrue(shown.contains("Zuhören …"));

        // A start message is spoken by the server, with the microphone shut, and listening follows.
        playThrough(played.get(1));
        shown.clear();
        server.sendCommand("start_conversation", new JSONObject().put("start_message", "Das Essen ist fertig"));
        waitFor(() -> played.size() == 3);
        assertEquals(asList("Starte Assist …", "Sprachausgabe …"), shown);
        JSONObject spoken = server.assist().runs().get(1);
        assertEquals("tts", spoken.getString("start_stage"));
        assertEquals("Das Essen ist fertig", spoken.getString("reply"));
        assertArrayEquals(server.assist().speechFile(spoken.getString("tts_url")), played.get(2));
        playThrough(played.get(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> server.assist().runs().size() == 3 && server.assist().runs().get(2).has("start_stage"));
        assertEquals("stt", server.assist().runs().get(2).getString("start_stage"));
    }

    @Test
    public void voicePrivacyLockAndMissingMicrophonePermissionKeepTheAssistantOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startDashboard();
        VoiceAssistantButton button = watchButton();
        String noMicrophone = "Mikrofon-Berechtigung fehlt. Voice Assistant bleibt deaktiviert.";
        assertEquals(asList(noMicrophone), shown);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("Sprachassistent: " + noMicrophone, ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SessionStore.savePrivacyLocks(activity, false, true);
        activity.onPrivacyLocksChanged();
        idle();
        assertEquals("Voice-Privacy-Sperre aktiv", shown.get(shown.size() - 1));
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("Sprachassistent: Voice-Privacy-Sperre aktiv", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        idle();
        assertTrue(server.received("assist_start").isEmpty());
        assertTrue(server.assist().runs().isEmpty());
    }

    /** The assist button on the first tab; its shown states are collected in `shown` from now on. */
    private VoiceAssistantButton watchButton() {
        View view = viewWithText("Sprachassistent");
        while (!(view instanceof VoiceAssistantButton)) view = (View) view.getParent();
        VoiceAssistantButton button = (VoiceAssistantButton) view;
        shown.clear();
        // Observers run in order: the button has drawn the state when this one reads it.
        activity.addVoiceAssistantStateObserver((title, listening, error) -> {
            List<String> texts = texts(button);
            String state = texts.get(texts.size() - 1);
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(state)) shown.add(state);
        });
        return button;
    }

    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Lets the playing speech file run to its end on the main looper's clock. */
    private static void playThrough(byte[] wav) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Speaker.millis(wav) + 50));
    }

    private static List<Integer> tones() {
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) tones.add(tone.type());
        return tones;
    }
}
