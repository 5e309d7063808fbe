/*
 * Builds a scrolling settings form that loads the privacy-lock, connection, camera-stream and
 * registration values and writes them back through SessionStore. The layout depends on pairedMode,
 * which is read once in the constructor. On a paired device only the privacy locks and connection
 * fields are shown. The camera and registration inputs then become detached EditTexts that still
 * hold the stored values, so handleSave can read every field the same way. The two privacy-lock
 * checkboxes are saved on each toggle. Every other value is saved only through handleSave, an
 * optional confirmation dialog and then saveAndRestart, which stores the values and relaunches
 * MainActivity.
 */
package net.torravo.home.rustyhama.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.MainActivity;
import net.torravo.home.rustyhama.SessionStore;
import net.torravo.home.rustyhama.ha.HaConnectionOptions;

public class SettingsTab extends ScrollView {

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Fixed at construction. The form is not rebuilt if the pairing state changes while this view
     * exists.
     */
    private final boolean pairedMode;

    /**
     * Assigned in buildUi and read later by the click handlers. The constructor runs buildUi
     * before any handler can fire, so these fields are never null when read.
     */
    private EditText urlInput;
    private EditText deviceIdInput;
    private EditText displayNameInput;
    private EditText cameraUsernameInput;
    private EditText cameraPasswordInput;
    private CheckBox ignoreSslInput;
    private EditText connectHostInput;
    private CheckBox cameraSslInput;
    private CheckBox cameraPrivacyLockInput;
    private CheckBox voicePrivacyLockInput;

    public SettingsTab(Context context) {
        super(context);
        this.context = context;
        this.prefs = SessionStore.getPrefs(context);
        this.pairedMode = SessionStore.hasPairedDevice(context);

        setFillViewport(true);
        setBackgroundColor(UITheme.bgColor);

        // Runs last because buildUi reads both prefs and pairedMode.
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts to pixels for the current screen density. For example, 18 at density 2.0
        // gives 36 px of padding on each side.
        int pad = dp(18);
        root.setPadding(pad, pad, pad, pad);
        // A ScrollView takes a single child, so every row of the form goes into this vertical
        // root.
        addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(createTitle(I18n.tr("Einstellungen")));

        if (pairedMode) {
            // createWarning translates its text itself, so the untranslated key is passed here.
            // createHint, by contrast, expects text that is already translated.
            root.addView(createWarning("Dieses gekoppelte Gerät wird grundsätzlich in Home Assistant konfiguriert. Lokale Privacy-Sperren und Verbindungsdaten bleiben bewusst ausschließlich am Gerät änderbar."));
            root.addView(createHint(I18n.tr("Die folgenden Verbindungsfelder bleiben ausdrücklich lokal bearbeitbar, weil URL-Auflösung, Routing und TLS vor dem Aufbau der HA-Verbindung funktionieren müssen.")));
        }

        root.addView(createSectionTitle(I18n.tr("Lokale Privacy-Sperren")));
        root.addView(createWarning("Diese Sperren haben Vorrang vor Home Assistant. Aktivierte Kamera oder Voice Assist können dann ausschließlich direkt an diesem Gerät wieder freigegeben werden."));
        cameraPrivacyLockInput = createStyledCheckBox(I18n.tr("Kamera hart deaktivieren"));
        cameraPrivacyLockInput.setChecked(SessionStore.isCameraPrivacyLocked(context));
        root.addView(cameraPrivacyLockInput, fullWidthParams(dp(8)));

        voicePrivacyLockInput = createStyledCheckBox(I18n.tr("Voice Assist hart deaktivieren"));
        voicePrivacyLockInput.setChecked(SessionStore.isVoicePrivacyLocked(context));
        root.addView(voicePrivacyLockInput, fullWidthParams(0));

        root.addView(createHint(I18n.tr("Beim Aktivieren werden laufende Kamera- beziehungsweise Mikrofonsitzungen sofort beendet. Home Assistant kann die Sperre nicht aufheben.")));

        // The listeners are attached only after both boxes have been given their stored state, so
        // loading the form does not trigger a write. Each toggle saves both flags together.
        cameraPrivacyLockInput.setOnCheckedChangeListener((button, checked) -> savePrivacyLocksImmediately());
        voicePrivacyLockInput.setOnCheckedChangeListener((button, checked) -> savePrivacyLocksImmediately());

        // The key is chosen before translation, so I18n.tr receives one of two fixed strings.
        root.addView(createSectionTitle(I18n.tr(pairedMode ? "Lokale Verbindungswiederherstellung" : "Verbindung")));

        urlInput = addLabeledInput(root, "Home Assistant URL", "https://ha.example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // These keys are read straight from prefs, but writes go through SessionStore helpers. The
        // form shows the saved values only if those helpers store them under the same keys.
        urlInput.setText(prefs.getString("ha_url", ""));
        // The field is explicitly editable in both modes, so a paired device can still repair its
        // connection locally.
        urlInput.setEnabled(true);
        urlInput.setFocusable(true);
        urlInput.setFocusableInTouchMode(true);

        connectHostInput = addLabeledInput(root, "Connect IP/Host Override", "optional, z.B. 192.168.1.10",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The text is stored as typed here. handleSave normalises it through
        // HaConnectionOptions.normalizeConnectHost before saving.
        connectHostInput.setText(prefs.getString("ha_connect_host", ""));
        connectHostInput.setEnabled(true);
        connectHostInput.setFocusable(true);
        connectHostInput.setFocusableInTouchMode(true);

        ignoreSslInput = createStyledCheckBox(I18n.tr("SSL-Fehler ignorieren"));
        ignoreSslInput.setChecked(prefs.getBoolean("ha_ignore_ssl", false));
        ignoreSslInput.setEnabled(true);
        root.addView(ignoreSslInput, fullWidthParams(dp(8)));

        root.addView(createHint(I18n.tr("Der Connect-Override ändert nur die Ziel-IP der Verbindung. Die URL bleibt für Host-Header, TLS-SNI und Zertifikatsnamen erhalten.")));

        if (!pairedMode) {
            root.addView(createSectionTitle(I18n.tr("Geräte-Kamera zu Home Assistant")));
        }
        // The box is created and loaded in both modes but added to the layout only when the device
        // is unpaired. saveAndRestart likewise reads it only when unpaired.
        cameraSslInput = createStyledCheckBox(I18n.tr("Stream per HTTPS bereitstellen"));
        cameraSslInput.setChecked(prefs.getBoolean("camera_bridge_ssl", false));
        if (!pairedMode) {
            root.addView(cameraSslInput, fullWidthParams(dp(8)));
        }

        // In paired mode these fields are detached placeholders that are never shown.
        cameraUsernameInput = pairedMode ? new EditText(context) :
                addLabeledInput(root, "Benutzername", "optional",
                        InputType.TYPE_CLASS_TEXT);
        // In paired mode this sets the text of a view that is never displayed. Its value is not
        // saved, because saveAndRestart skips the camera settings when paired.
        cameraUsernameInput.setText(prefs.getString("camera_bridge_username", ""));

        cameraPasswordInput = pairedMode ? new EditText(context) :
                addLabeledInput(root, "Passwort", "optional",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The masking is applied in both modes, including to the detached placeholder.
        cameraPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        cameraPasswordInput.setText(prefs.getString("camera_bridge_password", ""));

        if (!pairedMode) {
            root.addView(createHint(I18n.tr("Bei HTTPS nutzt die App ein selbstsigniertes Zertifikat. In Home Assistant muss die Zertifikatsprüfung für diese Kamera ggf. deaktiviert werden.")));
        }

        if (!pairedMode) {
            root.addView(createSectionTitle(I18n.tr("Home-Assistant-Registrierung")));
            root.addView(createWarning("Änderungen an Device-ID oder Anzeigename können die Mobile-App-Registrierung in Home Assistant verändern und neue Sensor-/Webhook-Entities erzeugen."));
        }

        deviceIdInput = pairedMode ? new EditText(context) :
                addLabeledInput(root, "Device ID", "rusty_tablet",
                        InputType.TYPE_CLASS_TEXT);
        // In paired mode the hidden field keeps the stored ID. handleSave's non-empty check and
        // its change comparison therefore see the stored value, and a paired device with no stored
        // ID cannot be saved at all.
        deviceIdInput.setText(prefs.getString("ha_device_id", ""));

        displayNameInput = pairedMode ? new EditText(context) :
                addLabeledInput(root, "Anzeigename", "optional", InputType.TYPE_CLASS_TEXT);
        displayNameInput.setText(prefs.getString("ha_display_name", ""));

        Button saveButton = new Button(context);
        saveButton.setText(I18n.tr(pairedMode
                ? "Verbindung speichern und vollständig neu starten"
                : "Speichern und neu laden"));
        // Saving starts with validation in handleSave rather than writing the values directly.
        saveButton.setOnClickListener(v -> handleSave());
        root.addView(saveButton, fullWidthParams(dp(16)));
    }

    /**
     * Validates in a fixed order: the URL is non-empty, the URL is HTTPS when paired, and the
     * device ID is non-empty. The first failure shows a toast and returns before anything is
     * stored.
     */
    private void handleSave() {
        String url = urlInput.getText().toString().trim();
        String connectHost = HaConnectionOptions.normalizeConnectHost(connectHostInput.getText().toString());
        String deviceId = deviceIdInput.getText().toString().trim();
        String displayName = displayNameInput.getText().toString().trim();

        if (url.isEmpty()) {
            Toast.makeText(context, I18n.tr("Bitte Home-Assistant-URL eintragen."), Toast.LENGTH_LONG).show();
            return;
        }

        if (pairedMode && !url.toLowerCase(Locale.US).startsWith("https://")) {
            Toast.makeText(context, I18n.tr("Gekoppelte RustyHAMA-Geräte benötigen eine HTTPS-URL."), Toast.LENGTH_LONG).show();
            return;
        }

        if (deviceId.isEmpty()) {
            Toast.makeText(context, I18n.tr("Bitte Device ID eintragen."), Toast.LENGTH_LONG).show();
            return;
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // A blank display name falls back to the device ID. The fallback is written into the field
        // so the user sees the value that will be stored.
        if (displayName.isEmpty()) {
            displayName = deviceId;
            displayNameInput.setText(displayName);
        }

        // Compares against the stored values. For example, with "tab1" stored as the ID and an
        // empty stored name, leaving the name blank turns it into "tab1". That differs from "", so
        // the confirmation dialog appears.
        boolean registrationChanged = !deviceId.equals(prefs.getString("ha_device_id", ""))
                || !displayName.equals(prefs.getString("ha_display_name", ""));

        if (!registrationChanged) {
            saveAndRestart(url, connectHost, deviceId, displayName);
            return;
        }

        // url and displayName are reassigned above, so final copies are needed for the dialog
        // lambda.
        final String finalUrl = url;
        final String finalConnectHost = connectHost;
        final String finalDeviceId = deviceId;
        final String finalDisplayName = displayName;

        // "Abbrechen" has a null listener, so it closes the dialog and keeps the edits in the form
        // without storing anything.
        new AlertDialog.Builder(context)
                .setTitle(I18n.tr("Registrierung ändern?"))
                .setMessage(I18n.tr("Device-ID oder Anzeigename wurden geändert. Beim Neustart kann die App ihre Mobile-App-Registrierung in Home Assistant aktualisieren und dadurch neue Sensor-/Webhook-Entities anlegen."))
                .setNegativeButton(I18n.tr("Abbrechen"), null)
                .setPositiveButton(I18n.tr("Speichern"), (dialog, which) ->
                        saveAndRestart(finalUrl, finalConnectHost, finalDeviceId, finalDisplayName))
                .show();
    }

    /**
     * Each call is placed to the left of && ok, so every save still runs after an earlier one
     * fails. Reversing the operands would short-circuit and skip the later saves.
     */
    private void saveAndRestart(String url, String connectHost, String deviceId, String displayName) {
        boolean ok = SessionStore.saveConnectionInfo(
                context,
                url,
                deviceId,
                displayName,
                ignoreSslInput.isChecked(),
                connectHost);

        ok = SessionStore.savePrivacyLocks(
                context,
                cameraPrivacyLockInput.isChecked(),
                voicePrivacyLockInput.isChecked()) && ok;

        // The camera-stream settings are stored only when those fields are visible, so a paired
        // device never overwrites them with placeholder content.
        if (!pairedMode) {
            ok = SessionStore.saveCameraBridgeSecurity(
                    context,
                    cameraSslInput.isChecked(),
                    cameraUsernameInput.getText().toString(),
                    cameraPasswordInput.getText().toString()) && ok;
        }

        // If any save failed there is no restart, but writes from the calls that succeeded are not
        // rolled back.
        if (!ok) {
            Toast.makeText(context, I18n.tr("Einstellungen konnten nicht gespeichert werden."), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(context, I18n.tr("Einstellungen gespeichert."), Toast.LENGTH_SHORT).show();

        // A restart happens only when the context is an Activity. Otherwise the values are saved
        // and the form stays as it is.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent restart = new Intent(activity, MainActivity.class);
            restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Finishes this activity, then starts MainActivity with CLEAR_TOP and SINGLE_TOP so
            // the app comes back up through its main screen after the new values are stored.
            activity.finish();
            activity.startActivity(restart);
        }
    }

    /**
     * Stores both lock flags as soon as either box changes, independently of the save button. If
     * storing fails, only a toast appears and the checkbox keeps its new state.
     */
    private void savePrivacyLocksImmediately() {
        boolean ok = SessionStore.savePrivacyLocks(
                context,
                cameraPrivacyLockInput.isChecked(),
                voicePrivacyLockInput.isChecked());

        if (!ok) {
            Toast.makeText(context, I18n.tr("Privacy-Sperren konnten nicht gespeichert werden."), Toast.LENGTH_LONG).show();
            return;
        }

        // Only a MainActivity host is told about the change, so it can react to the new locks.
        if (context instanceof MainActivity) {
            ((MainActivity) context).onPrivacyLocksChanged();
        }
    }

    private TextView createTitle(String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(UITheme.textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.START);
        title.setPadding(0, 0, 0, dp(16));
        return title;
    }

    private TextView createSectionTitle(String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(UITheme.accentColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setGravity(Gravity.START);
        title.setPadding(0, dp(12), 0, dp(6));
        return title;
    }

    private TextView createHint(String text) {
        // Callers pass text that is already translated.
        TextView hint = createBodyText(text, Color.parseColor("#BBBBBB"));
        hint.setPadding(0, dp(4), 0, dp(8));
        return hint;
    }

    private TextView createWarning(String text) {
        TextView warning = createBodyText(I18n.tr(text), Color.parseColor("#FFD27D"));
        warning.setBackgroundDrawable(UITheme.createFlatDrawable(context, Color.parseColor("#332817")));
        warning.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The layout params are set on the view itself, so root.addView(warning) with no params
        // argument still gets full width and the top margin.
        warning.setLayoutParams(fullWidthParams(dp(8)));
        return warning;
    }

    private TextView createBodyText(String text, int color) {
        TextView body = new TextView(context);
        body.setText(text);
        body.setTextColor(color);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        body.setLineSpacing(0, 1.08f);
        return body;
    }

    private CheckBox createStyledCheckBox(String text) {
        CheckBox cb = new CheckBox(context);
        cb.setText(text);
        cb.setTextColor(Color.parseColor("#F2F2F2"));
        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return cb;
    }

    /**
     * Adds a label followed by its input to root, in that order, and returns only the input. Both
     * label and hint are translated here, so callers pass the untranslated keys.
     */
    private EditText addLabeledInput(LinearLayout root, String label, String hint, int inputType) {
        TextView labelView = new TextView(context);
        labelView.setText(I18n.tr(label));
        labelView.setTextColor(Color.parseColor("#DDDDDD"));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        labelView.setPadding(0, dp(10), 0, dp(3));
        root.addView(labelView, fullWidthParams(0));

        EditText input = new EditText(context);
        input.setHint(I18n.tr(hint));
        input.setInputType(inputType);
        input.setSingleLine(true);
        input.setTextColor(UITheme.textColor);
        input.setHintTextColor(Color.parseColor("#AAAAAA"));
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setPadding(dp(10), dp(7), dp(10), dp(7));
        input.setBackgroundDrawable(createInputBackground());
        root.addView(input, fullWidthParams(0));
        return input;
    }

    private GradientDrawable createInputBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#3A3A3A"));
        bg.setStroke(dp(1), Color.parseColor("#666666"));
        bg.setCornerRadius(dp(5));
        return bg;
    }

    /**
     * topMargin is in pixels. Callers pass either 0 or a value already converted by dp.
     */
    private LinearLayout.LayoutParams fullWidthParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * The cast truncates toward zero. For example, 5 at density 1.5 gives 7.5, which becomes 7 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics());
    }
}
