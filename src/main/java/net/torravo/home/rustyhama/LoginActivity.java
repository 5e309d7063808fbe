package net.torravo.home.rustyhama;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import net.torravo.home.rustyhama.ha.HaConnectionOptions;
import net.torravo.home.rustyhama.integration.DeviceForegroundService;
import net.torravo.home.rustyhama.integration.DisplayCapabilities;
import net.torravo.home.rustyhama.integration.PairingClient;

import org.json.JSONObject;

public final class LoginActivity extends Activity {
	private EditText urlInput;
	private EditText connectHostInput;
	private CheckBox ignoreCertificateInput;
	private EditText codeInput;
	private TextView status;
	private Button pairButton;
	private String qrToken = "";
	private String pendingPin = "";
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		if (SessionStore.hasPairedDevice(this)) {
			openDashboard();
			return;
		}
		buildUi();
		enableFullscreen();
	}

	private void buildUi() {
		ScrollView scroll = new ScrollView(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(32), dp(48), dp(32), dp(32));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.mipmap.ic_launcher);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(112), dp(112));
		logoParams.gravity = Gravity.CENTER_HORIZONTAL;
		logoParams.bottomMargin = dp(24);
		root.addView(logo, logoParams);
		TextView title = new TextView(this);
		title.setText("RustyHAMA pairing");
		title.setTextSize(24);
		root.addView(title);
		TextView help = new TextView(this);
		help.setText("Create the device in the RustyHAMA Home Assistant panel, then enter its one-time code or scan the QR code.");
		help.setPadding(0, dp(8), 0, dp(18));
		root.addView(help);
		urlInput = new EditText(this);
		urlInput.setHint("Home Assistant URL (HTTPS)");
		urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		urlInput.setText(SessionStore.getPrefs(this).getString("ha_url", ""));
		root.addView(urlInput);
		connectHostInput = new EditText(this);
		connectHostInput.setHint("Connect IP/host override (optional)");
		connectHostInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		connectHostInput.setText(SessionStore.getPrefs(this).getString("ha_connect_host", ""));
		root.addView(connectHostInput);
		TextView overrideHelp = new TextView(this);
		overrideHelp.setText("Keeps the HTTPS host for TLS/SNI, but connects to this IP or host. Use this when old Android cannot resolve or route the HA name.");
		overrideHelp.setPadding(0, 0, 0, dp(10));
		root.addView(overrideHelp);
		ignoreCertificateInput = new CheckBox(this);
		ignoreCertificateInput.setText("Accept insecure certificate (unsafe; legacy Android only)");
		ignoreCertificateInput.setChecked(SessionStore.getPrefs(this).getBoolean("ha_ignore_ssl", false));
		root.addView(ignoreCertificateInput);
		TextView unsafeHelp = new TextView(this);
		unsafeHelp.setText("Use only on a trusted local network when certificate pinning cannot complete. This disables certificate-chain and hostname verification for Home Assistant.");
		unsafeHelp.setPadding(0, 0, 0, dp(10));
		root.addView(unsafeHelp);
		codeInput = new EditText(this);
		codeInput.setHint("8-digit pairing code");
		codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
		root.addView(codeInput);
		pairButton = new Button(this);
		pairButton.setText("Pair device");
		pairButton.setOnClickListener(v -> startPairing());
		root.addView(pairButton);
		Button qr = new Button(this);
		qr.setText("Scan QR code");
		qr.setOnClickListener(v -> new IntentIntegrator(this)
			.setPrompt("Scan the RustyHAMA pairing code").setBeepEnabled(false).initiateScan());
		root.addView(qr);
		status = new TextView(this);
		status.setTextColor(0xFFCC3333);
		status.setPadding(0, dp(16), 0, 0);
		root.addView(status);
		scroll.addView(root);
		setContentView(scroll);
	}

	private void startPairing() {
		String url = urlInput.getText().toString().trim();
		String connectHost = HaConnectionOptions.normalizeConnectHost(connectHostInput.getText().toString());
		boolean ignoreCertificate = ignoreCertificateInput.isChecked();
		String code = codeInput.getText().toString().trim();
		if (qrToken.isEmpty() && code.length() != 8) {
			Toast.makeText(this, "Enter the complete 8-digit code", Toast.LENGTH_SHORT).show();
			return;
		}
		pairButton.setEnabled(false);
		status.setText("Connecting securely…");
		new PairingClient(this).pair(url, connectHost, ignoreCertificate, code, qrToken, pendingPin,
			DisplayCapabilities.collect(this, this), new PairingClient.CallbackHandler() {
			@Override public void onPaired(JSONObject response) {
				runOnUiThread(() -> finishPairing(url, connectHost, ignoreCertificate, response));
			}
			@Override public void onCertificateRequired(String fingerprint, String pin) {
				runOnUiThread(() -> confirmCertificate(fingerprint, pin));
			}
			@Override public void onError(String message) {
				runOnUiThread(() -> {
					status.setText(message == null ? "Pairing failed" : message);
					pairButton.setEnabled(true);
				});
			}
		});
	}

	private void confirmCertificate(String fingerprint, String pin) {
		pairButton.setEnabled(true);
		new AlertDialog.Builder(this)
			.setTitle("Confirm Home Assistant certificate")
			.setMessage("The certificate is not trusted by this Android version. Compare the current leaf-certificate fingerprint with Home Assistant before continuing. RustyHAMA stores only the stable public-key pin.\n\nCertificate SHA-256:\n" + fingerprint + "\n\nPublic-key pin:\n" + pin)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton("Trust and pin", (dialog, which) -> {
				pendingPin = pin;
				startPairing();
			})
			.show();
	}

	private void finishPairing(String url, String connectHost, boolean ignoreCertificate, JSONObject response) {
		JSONObject config = response.optJSONObject("config");
		if (!SessionStore.savePairing(this, trimSlash(url), response.optString("device_id"),
			response.optString("credential"), pendingPin, connectHost, ignoreCertificate, config, response.optLong("config_revision", 0))
			|| !SessionStore.hasPairedDevice(this)) {
			status.setText("The device credential could not be stored");
			pairButton.setEnabled(true);
			return;
		}
		openDashboard();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent intent) {
		IntentResult scan = IntentIntegrator.parseActivityResult(request, result, intent);
		if (scan == null) {
			super.onActivityResult(request, result, intent);
			return;
		}
		if (scan.getContents() == null) return;
		try {
			JSONObject qr = new JSONObject(scan.getContents());
			urlInput.setText(qr.getString("url"));
			qrToken = qr.getString("qr_token");
			pendingPin = qr.optString("public_key_pin", qr.optString("certificate_fingerprint", ""));
			if (qr.has("connect_host")) connectHostInput.setText(qr.optString("connect_host", ""));
			codeInput.setText("");
			startPairing();
		} catch (Exception error) {
			status.setText("This is not a RustyHAMA pairing QR code");
		}
	}

	private void openDashboard() {
		DeviceForegroundService.start(this);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private String trimSlash(String value) {
		String result = value.trim();
		while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
		return result;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused) mainHandler.postDelayed(this::enableFullscreen, 80L);
	}

	// Hides system bars; immersive sticky mode is only available from API 19.
	private void enableFullscreen() {
		int flags = Build.VERSION.SDK_INT >= 19 ? 0x1706 : 0x0706;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}
}
