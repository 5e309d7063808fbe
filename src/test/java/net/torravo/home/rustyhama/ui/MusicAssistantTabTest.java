package net.torravo.home.rustyhama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.torravo.home.rustyhama.StandInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.MusicAssistantStandIn;

// Legacy graphics: decoded bitmaps carry their pixels in Java, on x86 and Arm alike.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MusicAssistantTabTest extends StandInApp {
    private MusicAssistantTab tab;
    private MusicAssistantStandIn ma;

    /** Starts the app with the Music Assistant tab and waits until the player bar shows the kitchen. */
    private void startMusic() throws Exception {
        startMusic(new JSONObject().put("provider_id", "music_assistant"));
    }

    private void startMusic(JSONObject connection) throws Exception {
        start(new JSONArray().put(connection.put("title", "Musik").put("type", "music_assistant")
                .put("default_player", "kitchen")));
        tab = all(root(), MusicAssistantTab.class).get(0);
        ma = server.musicAssistant();
        waitFor("the player bar", () -> "Sternenlied".equals(shown("playerTitle")));
    }

    private String shown(String viewField) {
        return ((TextView) field(tab, viewField)).getText().toString();
    }

    /** The header's filter button for a category, by its icon. */
    private void filter(String icon) {
        tap(tab, icon);
    }

    private void search(String query) {
        EditText input = all(tab, EditText.class).get(0);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Picks an entry of the list dialog that opened last. */
    private void choose(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(index);
    }

    private View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The mini buttons right of the volume slider: 0 queue, 1 group, 2 transfer. */
    private View miniButton(int index) {
        SeekBar volume = all(tab, SeekBar.class).get(0);
        ViewGroup row = (ViewGroup) volume.getParent();
        return row.getChildAt(row.indexOfChild(volume) + 1 + index);
    }

    /** The transport buttons: -1 previous, 0 play-pause, 1 next. */
    private View transport(int offset) {
        View playPause = (View) field(tab, "playPauseBtn");
        ViewGroup row = (ViewGroup) playPause.getParent();
        return row.getChildAt(row.indexOfChild(playPause) + offset);
    }

    /** The shown seconds of a position under a minute. */
    private int seconds(String position) {
        return Integer.parseInt(position.substring(position.indexOf(':') + 1));
    }

    private String playing(String playerId) {
        JSONObject media = ma.player(playerId).optJSONObject("current_media");
        return media == null ? "" : media.optString("title");
    }

    /** J31: connected through the proxy, the bar shows the playing item, its cover and progress, and follows events. */
    @Test
    public void playerBarFollowsTheServer() throws Exception {
        startMusic();
        assertEquals("Nordlicht", shown("playerSubtitle"));
        assertEquals("2:30", shown("durationView"));
        int cover = ma.coverColor("covers/track-1.png");
        ImageView coverView = (ImageView) field(tab, "playerCover");
        waitFor("the cover", () -> coverView.getDrawable() instanceof BitmapDrawable
                && showsColor(((BitmapDrawable) coverView.getDrawable()).getBitmap(), cover));
        String position = shown("positionView");
        waitFor("the progress to move", () -> !position.equals(shown("positionView"))
                && ((ProgressBar) field(tab, "progressBar")).getProgress() > 0);

        // Paused for a while, then resumed elsewhere: the bar goes on from where it paused.
        ma.execute("players/cmd/pause", new JSONObject().put("player_id", "kitchen"));
        waitFor("the pause", () -> "\ue037".equals(((TextView) transport(0)).getText().toString()));
        String paused = shown("positionView");
        idleFor(Duration.ofSeconds(3));
        ma.execute("players/cmd/play", new JSONObject().put("player_id", "kitchen"));
        waitFor("the resume", () -> "\ue034".equals(((TextView) transport(0)).getText().toString()));
        assertTrue(shown("positionView"), seconds(shown("positionView")) - seconds(paused) <= 1);
        // Another controller restarts the track: the bar goes back to its start.
        ma.execute("players/cmd/previous", new JSONObject().put("player_id", "kitchen"));
        waitFor("the restart", () -> seconds(shown("positionView")) < 10);

        ma.execute("players/cmd/next", new JSONObject().put("player_id", "kitchen"));
        waitFor("the next track from the server's events", () -> "Eiskristall".equals(shown("playerTitle"))
                && "2:40".equals(shown("durationView")));
    }

    /** J32: the home page shows its sections with the server's items. */
    @Test
    public void homePageShowsSections() throws Exception {
        startMusic();
        waitFor("the home sections", () -> text(tab, "Der lange Weg") != null
                && text(tab, "Folge 2: Akkus") != null && text(tab, "Folge 7: Antennen") != null
                && text(tab, "Brandung") != null && text(tab, "Lieblingslieder") != null
                && text(tab, "Küstenradio") != null);
        for (String section : Arrays.asList("Fortsetzen", "Entdecken", "Neu hinzugefügte Alben",
                "Favorisierte Wiedergabelisten", "Neue Podcast-Folgen", "Favoriten", "Zuletzt gespielt")) {
            assertTrue(section, text(tab, " " + section) != null || text(tab, section) != null);
        }
    }

    /** J33: search with a filter, then all categories, then "MEHR …" for every track. */
    @Test
    public void searchWithFilterAndMore() throws Exception {
        startMusic();
        all(tab, EditText.class).get(0).setText("n");
        filter("\uE019");
        waitFor("album results", () -> text(tab, " Alben") != null && text(tab, "Polarnacht") != null);
        assertNull(text(tab, " Titel"));

        filter("\ue030");
        waitFor("results of all kinds", () -> text(tab, " Titel") != null && text(tab, " Künstler") != null);
        assertNotNull(text(tab, "Möwenflug"));
        assertNull(text(tab, "Sandbank"));

        tap(tab, "MEHR …");
        waitFor("every track", () -> text(tab, "Sandbank") != null && text(tab, "Küstenlied") != null);
        assertNull(text(tab, " Alben"));

        // The home page opened before a search's answer keeps its place; the late answer is dropped.
        search("Möwenflug");
        filter("\ue88a");
        waitFor("the home page", () -> text(tab, "Lieblingslieder") != null);
        assertNull(text(tab, " Titel"));
    }

    /** J31 with the proxy's explicit /ws endpoint as the configured address: covers still come from its /imageproxy. */
    @Test
    public void explicitWebSocketEndpointLoadsCovers() throws Exception {
        startMusic(new JSONObject().put("ma_url", server.url() + "/api/rustyhama/v1/device/providers/"
                + server.config().getJSONObject("provider_bindings").getString("music_assistant") + "/music_assistant/ws"));
        int cover = ma.coverColor("covers/track-1.png");
        ImageView coverView = (ImageView) field(tab, "playerCover");
        waitFor("the cover", () -> coverView.getDrawable() instanceof BitmapDrawable
                && showsColor(((BitmapDrawable) coverView.getDrawable()).getBitmap(), cover));
    }

    /** J34: play an album now, add a track to the queue, and play a podcast's episode. */
    @Test
    public void playNowAddToQueueAndPodcastEpisodes() throws Exception {
        startMusic();
        search("Brandung");
        waitFor("the album", () -> text(tab, "Brandung") != null);
        tap(tab, "Brandung");
        choose(0);
        waitFor("the album playing", () -> "Ebbe".equals(shown("playerTitle")));
        assertEquals(Arrays.asList("Ebbe", "Flut", "Gischt", "Leuchtturm", "Möwenflug", "Sandbank", "Küstenlied"),
                ma.queueItemNames("kitchen"));

        tap(tab, "Gischt");
        choose(1);
        waitFor("the track queued", () -> ma.queueItemNames("kitchen").size() == 8);
        assertEquals("Gischt", ma.queueItemNames("kitchen").get(7));
        assertEquals("Ebbe", playing("kitchen"));

        search("Technik");
        waitFor("the podcast", () -> text(tab, "Technik am Abend") != null);
        tap(tab, "Technik am Abend");
        waitFor("its episodes", () -> text(dialog(), "Folge 5: Antennen") != null);
        assertNull(text(dialog(), "Folge 6: Akkus"));
        tap(dialog(), "WEITERE EPISODEN LADEN");
        waitFor("the other episodes", () -> text(dialog(), "Folge 7: Antennen") != null);
        tap(dialog(), "Folge 3: Antennen");
        choose(0);
        waitFor("the episode playing", () -> "Folge 3: Antennen".equals(shown("playerTitle")));
        assertEquals(Arrays.asList("Folge 3: Antennen"), ma.queueItemNames("kitchen"));
    }

    /** J35: pick a player; previous, play-pause and next; volume. */
    @Test
    public void pickPlayerTransportAndVolume() throws Exception {
        startMusic();
        ((View) field(tab, "playerNameView")).performClick();
        choose(1);
        waitFor("the living room picked", () -> "Wohnzimmer".equals(shown("playerNameView"))
                && "—".equals(shown("playerTitle")));
        ((View) field(tab, "playerNameView")).performClick();
        choose(0);
        waitFor("the kitchen picked again", () -> "Sternenlied".equals(shown("playerTitle")));

        transport(1).performClick();
        waitFor("next", () -> "Eiskristall".equals(playing("kitchen")) && "Eiskristall".equals(shown("playerTitle")));
        transport(-1).performClick();
        waitFor("previous", () -> "Sternenlied".equals(playing("kitchen")) && "Sternenlied".equals(shown("playerTitle")));
        transport(0).performClick();
        waitFor("paused", () -> "paused".equals(ma.player("kitchen").optString("playback_state"))
                && "\ue037".equals(((TextView) transport(0)).getText().toString()));

        SeekBar volume = all(tab, SeekBar.class).get(0);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(volume);
        volume.setProgress(70);
        listener.onProgressChanged(volume, 70, true);
        listener.onStopTrackingTouch(volume);
        waitFor("the volume", () -> ma.player("kitchen").optInt("volume_level") == 70);
    }

    /** J36: the queue (view, delete an item, clear), moving it to another player, grouping two players. */
    @Test
    public void queueTransferAndGroup() throws Exception {
        startMusic();
        miniButton(0).performClick();
        waitFor("the queue", () -> text(dialog(), "Nordwind") != null && text(dialog(), "Aurora") != null);
        ViewGroup row = (ViewGroup) text(dialog(), "Nordwind").getParent().getParent();
        List<TextView> buttons = all(row, TextView.class);
        buttons.get(buttons.size() - 1).performClick();
        waitFor("the item gone", () -> !ma.queueItemNames("kitchen").contains("Nordwind")
                && text(dialog(), "Nordwind") == null && text(dialog(), "Aurora") != null);
        ShadowDialog.getLatestDialog().dismiss();

        miniButton(2).performClick();
        tap(dialog(), "Bad");
        waitFor("the queue on the bath player", () -> ma.queueItemNames("bath").size() == 6
                && ma.queueItemNames("kitchen").isEmpty() && "Bad".equals(shown("playerNameView")));

        miniButton(1).performClick();
        tap(dialog(), "Wohnzimmer");
        waitFor("the living room grouped", () -> "bath".equals(ma.player("living_room").optString("synced_to")));

        miniButton(0).performClick();
        waitFor("the bath queue", () -> text(dialog(), "Aurora") != null);
        tap(dialog(), "LEEREN");
        waitFor("an empty queue", () -> ma.queueItemNames("bath").isEmpty()
                && text(dialog(), "Warteschlange ist leer") != null);
    }
}
