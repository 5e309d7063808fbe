/*
 * Translates user-facing text into German, English or French by looking up each source string in a
 * static table whose rows hold the three translations. The language comes from configure, which
 * reads it from a JSON configuration, or, while none is configured, from the JVM default locale;
 * both pass through normalize, so only "de", "fr", "en" or an empty string reach the lookups. tr
 * picks the column for that language and returns the key itself when the string is not in the
 * table. format pairs tr with the Locale from locale(), so number and date formatting follow the
 * same language as the words. The table is filled once during class initialization and only read
 * afterwards; the chosen language is the only state that changes.
 */
package net.torravo.home.rustyhama;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static members and a private constructor, so callers use it as I18n.tr(...) and never
 * create an instance.
 */
public final class I18n {
    /**
     * Maps a source string, written in German or English, to a three-element array in the fixed
     * order German, English, French, which is the order tr indexes by position. It must be
     * declared above the static block: static initializers run in textual order, so moving it
     * below would leave it null when add runs and class initialization would fail. The map is
     * written only while the class is being initialized, and the language's class-initialization
     * rules make those writes visible to every thread that later calls tr.
     */
    private static final Map<String, String[]> TEXT = new HashMap<>();
	/**
	 * Normalized language code set by configure; empty means "follow the JVM default locale",
	 * re-read on every lookup. It is volatile because configure may run on a different thread from
	 * the UI code that calls tr, and each later read must see the newest value.
	 */
	private static volatile String configuredLanguage = "";

    static {
        // Keys are matched exactly and case-sensitively, so each call site's literal must equal
        // the first argument character for character, including punctuation and trailing spaces. A
        // later add with a key that is already present replaces the earlier row, because
        // HashMap.put overwrites.
        add("RustyHAMA Native Login", "RustyHAMA-Anmeldung", "RustyHAMA login", "Connexion RustyHAMA");
        add("HA URL (e.g. https://ha.example.com)", "HA-URL (z. B. https://ha.example.com)", "HA URL (e.g. https://ha.example.com)", "URL HA (p. ex. https://ha.example.com)");
        add("Connect IP/Host override (optional)", "Verbindungs-IP/Host überschreiben (optional)", "Connect IP/host override (optional)", "Remplacer l’IP/l’hôte de connexion (facultatif)");
        add("Device ID (e.g. rusty_livingroom)", "Geräte-ID (z. B. rusty_wohnzimmer)", "Device ID (e.g. rusty_livingroom)", "ID de l’appareil (p. ex. rusty_salon)");
        add("Display Name (optional)", "Anzeigename (optional)", "Display name (optional)", "Nom d’affichage (facultatif)");
        add("Username", "Benutzername", "Username", "Nom d’utilisateur");
        add("Password", "Passwort", "Password", "Mot de passe");
        add("MFA Token (TOTP)", "MFA-Token (TOTP)", "MFA token (TOTP)", "Jeton MFA (TOTP)");
        add("Ignore SSL Errors (for Let's Encrypt on old devices)", "SSL-Fehler ignorieren (für Let’s Encrypt auf alten Geräten)", "Ignore SSL errors (for Let’s Encrypt on old devices)", "Ignorer les erreurs SSL (Let’s Encrypt sur les anciens appareils)");
        add("Login", "Anmelden", "Login", "Connexion");
        add("Verify 2FA", "2FA bestätigen", "Verify 2FA", "Vérifier la 2FA");
        add("Please enter URL", "Bitte URL eingeben", "Please enter the URL", "Veuillez saisir l’URL");
        add("Please enter Device ID", "Bitte Geräte-ID eingeben", "Please enter the device ID", "Veuillez saisir l’ID de l’appareil");
        add("Username and Password required", "Benutzername und Passwort erforderlich", "Username and password are required", "Nom d’utilisateur et mot de passe requis");
        add("Network error", "Netzwerkfehler", "Network error", "Erreur réseau");
        add("MFA network error", "MFA-Netzwerkfehler", "MFA network error", "Erreur réseau MFA");
        add("2FA Required", "2FA erforderlich", "2FA required", "2FA requise");
        add("Invalid credentials or unsupported flow state.", "Ungültige Zugangsdaten oder nicht unterstützter Anmeldestatus.", "Invalid credentials or unsupported flow state.", "Identifiants invalides ou état de connexion non pris en charge.");
        // The key ends in three ASCII dots while each translation uses the single ellipsis
        // character, so a lookup renders the typographic form even for the key's own language.
        add("Fetching Token...", "Token wird abgerufen …", "Fetching token…", "Récupération du jeton…");
        add("Device Registration Failed", "Geräteregistrierung fehlgeschlagen", "Device registration failed", "Échec de l’enregistrement de l’appareil");
        // From here many keys are German text whose German column repeats the key; such rows still
        // have to be listed so that English and French users get a translation instead of the raw
        // German key.
        add("Einstellungen", "Einstellungen", "Settings", "Paramètres");
        add("Speichern", "Speichern", "Save", "Enregistrer");
        add("Abbrechen", "Abbrechen", "Cancel", "Annuler");
        add("Schließen", "Schließen", "Close", "Fermer");
        add("Löschen", "Löschen", "Delete", "Supprimer");
        add("Hinzufügen", "Hinzufügen", "Add", "Ajouter");
        add("Nicht verfügbar", "Nicht verfügbar", "Unavailable", "Indisponible");
        add("Aus", "Aus", "Off", "Arrêt");
        add("An", "An", "On", "Marche");
        add("Status wird geladen …", "Status wird geladen …", "Loading status…", "Chargement de l’état…");
        add("Keine Quelle", "Keine Quelle", "No source", "Aucune source");
        // Here the German column differs from the key: tr("Lade Stream...") on a German device
        // yields the reworded "Stream wird geladen …", not the literal key, so changing the German
        // wording means editing the second argument, not the key that call sites pass.
        add("Lade Stream...", "Stream wird geladen …", "Loading stream…", "Chargement du flux…");
        add("Lade Bild...", "Bild wird geladen …", "Loading image…", "Chargement de l’image…");
        add("Keine Quellen verfügbar", "Keine Quellen verfügbar", "No sources available", "Aucune source disponible");
        add("Lade verfügbare Player…", "Verfügbare Player werden geladen …", "Loading available players…", "Chargement des lecteurs disponibles…");
        add("Keine weiteren Player gefunden", "Keine weiteren Player gefunden", "No additional players found", "Aucun autre lecteur trouvé");
        add("Farbe auswählen", "Farbe auswählen", "Choose color", "Choisir une couleur");
        add("Kalt", "Kalt", "Cool", "Froid");
        add("Warm", "Warm", "Warm", "Chaud");
        add("Effekte", "Effekte", "Effects", "Effets");
        add("Lade Fotos …", "Fotos werden geladen …", "Loading photos…", "Chargement des photos…");
        add("Keine passenden Fotos gefunden", "Keine passenden Fotos gefunden", "No matching photos found", "Aucune photo correspondante");
        add("Keine passenden Entitäten", "Keine passenden Entitäten", "No matching entities", "Aucune entité correspondante");
        add("auto-entities: card fehlt", "auto-entities: Karte fehlt", "auto-entities: card is missing", "auto-entities : carte manquante");
        // Keys ending in ": " are meant to be followed by a detail at the call site, for example
        // tr("Error: ") + message; every column keeps the trailing space, and French uses a space
        // before the colon, "Erreur : ".
        add("Unknown type: ", "Unbekannter Typ: ", "Unknown type: ", "Type inconnu : ");
        add("Error: ", "Fehler: ", "Error: ", "Erreur : ");

        // The longer keys below are full sentences used as whole messages; their German column
        // repeats the key verbatim.
        add("SSL-Fehler ignorieren", "SSL-Fehler ignorieren", "Ignore SSL errors", "Ignorer les erreurs SSL");
        add("Geräte-Kamera zu Home Assistant", "Geräte-Kamera zu Home Assistant", "Device camera to Home Assistant", "Caméra de l’appareil vers Home Assistant");
        add("Speichern und neu laden", "Speichern und neu laden", "Save and reload", "Enregistrer et recharger");
        add("Verbindungsziel speichern und neu laden", "Verbindungsziel speichern und neu laden", "Save connection target and reload", "Enregistrer la cible de connexion et recharger");
        add("Lokale Verbindungswiederherstellung", "Lokale Verbindungswiederherstellung", "Local connection recovery", "Rétablissement local de la connexion");
        add("Verbindung speichern und vollständig neu starten", "Verbindung speichern und vollständig neu starten", "Save connection and restart completely", "Enregistrer la connexion et redémarrer complètement");
        // A key this long still has to match the caller's literal exactly; any edit to the wording
        // at either the call site or here, even one changed character, makes tr fall back to
        // showing the German key in every language.
        add("Die folgenden Verbindungsfelder bleiben ausdrücklich lokal bearbeitbar, weil URL-Auflösung, Routing und TLS vor dem Aufbau der HA-Verbindung funktionieren müssen.", "Die folgenden Verbindungsfelder bleiben ausdrücklich lokal bearbeitbar, weil URL-Auflösung, Routing und TLS vor dem Aufbau der HA-Verbindung funktionieren müssen.", "The following connection fields remain explicitly editable locally because URL resolution, routing and TLS must work before the HA connection can be established.", "Les champs de connexion suivants restent explicitement modifiables localement, car la résolution de l’URL, le routage et TLS doivent fonctionner avant l’établissement de la connexion HA.");
        add("Gekoppelte RustyHAMA-Geräte benötigen eine HTTPS-URL.", "Gekoppelte RustyHAMA-Geräte benötigen eine HTTPS-URL.", "Paired RustyHAMA devices require an HTTPS URL.", "Les appareils RustyHAMA associés nécessitent une URL HTTPS.");
        add("Home-Assistant-Schlüssel geändert", "Home-Assistant-Schlüssel geändert", "Home Assistant key changed", "La clé Home Assistant a changé");
        add("Die TLS-Verbindung wurde angehalten. Prüfe den neuen Zertifikats-Fingerprint, bevor der neue öffentliche Schlüssel gespeichert wird.", "Die TLS-Verbindung wurde angehalten. Prüfe den neuen Zertifikats-Fingerprint, bevor der neue öffentliche Schlüssel gespeichert wird.", "The TLS connection has been paused. Verify the new certificate fingerprint before storing the new public key.", "La connexion TLS a été suspendue. Vérifiez la nouvelle empreinte du certificat avant d’enregistrer la nouvelle clé publique.");
        add("Neuen Schlüssel bestätigen", "Neuen Schlüssel bestätigen", "Confirm new key", "Confirmer la nouvelle clé");
        add("Dieses gekoppelte Gerät wird grundsätzlich in Home Assistant konfiguriert. Lokale Privacy-Sperren und Verbindungsdaten bleiben bewusst ausschließlich am Gerät änderbar.", "Dieses gekoppelte Gerät wird grundsätzlich in Home Assistant konfiguriert. Lokale Privacy-Sperren und Verbindungsdaten bleiben bewusst ausschließlich am Gerät änderbar.", "This paired device is generally configured in Home Assistant. Local privacy locks and connection details intentionally remain editable only on the device.", "Cet appareil associé est généralement configuré dans Home Assistant. Les verrous de confidentialité locaux et les données de connexion restent volontairement modifiables uniquement sur l’appareil.");
        add("Lokale Privacy-Sperren", "Lokale Privacy-Sperren", "Local privacy locks", "Verrous de confidentialité locaux");
        add("Diese Sperren haben Vorrang vor Home Assistant. Aktivierte Kamera oder Voice Assist können dann ausschließlich direkt an diesem Gerät wieder freigegeben werden.", "Diese Sperren haben Vorrang vor Home Assistant. Aktivierte Kamera oder Voice Assist können dann ausschließlich direkt an diesem Gerät wieder freigegeben werden.", "These locks take precedence over Home Assistant. Camera or Voice Assist can then only be enabled again directly on this device.", "Ces verrous ont priorité sur Home Assistant. La caméra ou Voice Assist ne peuvent alors être réactivés que directement sur cet appareil.");
        add("Kamera hart deaktivieren", "Kamera hart deaktivieren", "Hard-disable camera", "Désactiver strictement la caméra");
        add("Voice Assist hart deaktivieren", "Voice Assist hart deaktivieren", "Hard-disable Voice Assist", "Désactiver strictement Voice Assist");
        add("Beim Aktivieren werden laufende Kamera- beziehungsweise Mikrofonsitzungen sofort beendet. Home Assistant kann die Sperre nicht aufheben.", "Beim Aktivieren werden laufende Kamera- beziehungsweise Mikrofonsitzungen sofort beendet. Home Assistant kann die Sperre nicht aufheben.", "Enabling a lock immediately stops active camera or microphone sessions. Home Assistant cannot remove the lock.", "L’activation d’un verrou arrête immédiatement les sessions caméra ou microphone en cours. Home Assistant ne peut pas lever le verrou.");
        add("Privacy-Sperren konnten nicht gespeichert werden.", "Privacy-Sperren konnten nicht gespeichert werden.", "Privacy locks could not be saved.", "Impossible d’enregistrer les verrous de confidentialité.");
        add("Voice-Privacy-Sperre aktiv", "Voice-Privacy-Sperre aktiv", "Voice privacy lock active", "Verrou de confidentialité vocal actif");
        add("Bitte Home-Assistant-URL eintragen.", "Bitte Home-Assistant-URL eintragen.", "Please enter the Home Assistant URL.", "Veuillez saisir l’URL de Home Assistant.");
        add("Bitte Device ID eintragen.", "Bitte Geräte-ID eintragen.", "Please enter the device ID.", "Veuillez saisir l’ID de l’appareil.");
        add("Registrierung ändern?", "Registrierung ändern?", "Change registration?", "Modifier l’enregistrement ?");
        add("Einstellungen konnten nicht gespeichert werden.", "Einstellungen konnten nicht gespeichert werden.", "Settings could not be saved.", "Impossible d’enregistrer les paramètres.");
        add("Einstellungen gespeichert.", "Einstellungen gespeichert.", "Settings saved.", "Paramètres enregistrés.");
        add("Verbindung", "Verbindung", "Connection", "Connexion");
        add("Home-Assistant-Registrierung", "Home-Assistant-Registrierung", "Home Assistant registration", "Enregistrement Home Assistant");
        add("Stream per HTTPS bereitstellen", "Stream per HTTPS bereitstellen", "Provide stream via HTTPS", "Fournir le flux via HTTPS");
        // "Max" and the later "MAX" are separate rows because lookups are case-sensitive; only
        // this one gains a trailing period in French.
        add("Max", "Max", "Max", "Max.");
        // Rows whose four values are identical, such as this one, change nothing on lookup but
        // keep the string listed alongside the others.
        add("OK", "OK", "OK", "OK");
        add("Erneut versuchen", "Erneut versuchen", "Retry", "Réessayer");

        // This group uses English keys from the login and authentication flow; the English column
        // may reword the key, as in the parse-error rows that expand "auth" and "flow init".
        add("Connected", "Verbunden", "Connected", "Connecté");
        add("Parse error in auth step", "Fehler beim Verarbeiten der Anmeldung", "Parse error in authentication step", "Erreur d’analyse de l’étape d’authentification");
        add("Parse error in flow init", "Fehler beim Starten der Anmeldung", "Parse error while starting login", "Erreur d’analyse au démarrage de la connexion");
        add("Parse error in token request", "Fehler beim Verarbeiten der Token-Anfrage", "Parse error in token request", "Erreur d’analyse de la demande de jeton");

        // Status and warning sentences for permission and registration problems; all are looked up
        // as single whole strings, not assembled from parts.
        add("Session abgelaufen. Server, Geräte-ID und Anzeige-Name bleiben gespeichert.", "Session abgelaufen. Server, Geräte-ID und Anzeige-Name bleiben gespeichert.", "Session expired. Server, device ID and display name remain saved.", "Session expirée. Le serveur, l’ID de l’appareil et le nom d’affichage restent enregistrés.");
        add("Kamera-Berechtigung fehlt. Stream bleibt deaktiviert, URL-Sensoren bleiben verfügbar.", "Kamera-Berechtigung fehlt. Stream bleibt deaktiviert, URL-Sensoren bleiben verfügbar.", "Camera permission is missing. Streaming remains disabled; URL sensors remain available.", "Autorisation caméra manquante. Le flux reste désactivé ; les capteurs URL restent disponibles.");
        add("Der Connect-Override ändert nur die Ziel-IP der Verbindung. Die URL bleibt für Host-Header, TLS-SNI und Zertifikatsnamen erhalten.", "Der Connect-Override ändert nur die Ziel-IP der Verbindung. Die URL bleibt für Host-Header, TLS-SNI und Zertifikatsnamen erhalten.", "The connection override only changes the destination IP. The URL is retained for the Host header, TLS SNI and certificate name.", "Le remplacement de connexion change uniquement l’IP cible. L’URL reste utilisée pour l’en-tête Host, le SNI TLS et le nom du certificat.");
        add("Bei HTTPS nutzt die App ein selbstsigniertes Zertifikat. In Home Assistant muss die Zertifikatsprüfung für diese Kamera ggf. deaktiviert werden.", "Bei HTTPS nutzt die App ein selbstsigniertes Zertifikat. In Home Assistant muss die Zertifikatsprüfung für diese Kamera ggf. deaktiviert werden.", "With HTTPS the app uses a self-signed certificate. Home Assistant may need certificate verification disabled for this camera.", "Avec HTTPS, l’application utilise un certificat autosigné. Il peut être nécessaire de désactiver sa vérification pour cette caméra dans Home Assistant.");
        add("Device-ID oder Anzeigename wurden geändert. Beim Neustart kann die App ihre Mobile-App-Registrierung in Home Assistant aktualisieren und dadurch neue Sensor-/Webhook-Entities anlegen.", "Device-ID oder Anzeigename wurden geändert. Beim Neustart kann die App ihre Mobile-App-Registrierung in Home Assistant aktualisieren und dadurch neue Sensor-/Webhook-Entities anlegen.", "The device ID or display name changed. On restart the app may update its mobile-app registration in Home Assistant and create new sensor/webhook entities.", "L’ID de l’appareil ou le nom d’affichage a changé. Au redémarrage, l’application peut mettre à jour son enregistrement mobile-app dans Home Assistant et créer de nouvelles entités de capteur/webhook.");

        // Media-player texts begin here; keys ending in "..." get an ellipsis character in every
        // column, as described above.
        add("Suche in Music Assistant...", "Suche in Music Assistant …", "Search Music Assistant…", "Rechercher dans Music Assistant…");
        add("Verbinde mit Music Assistant...", "Verbindung mit Music Assistant …", "Connecting to Music Assistant…", "Connexion à Music Assistant…");
        add("Verbunden mit MA, warte auf Auth...", "Mit MA verbunden, warte auf Authentifizierung …", "Connected to MA, waiting for authentication…", "Connecté à MA, attente de l’authentification…");
        add("Verbunden. Suche eingeben…", "Verbunden. Suche eingeben …", "Connected. Enter a search…", "Connecté. Saisissez une recherche…");
        add("MA-Events werden neu verbunden...", "MA-Ereignisse werden neu verbunden …", "Reconnecting MA events…", "Reconnexion des événements MA…");
        add("Player konnten nicht geladen werden", "Player konnten nicht geladen werden", "Players could not be loaded", "Impossible de charger les lecteurs");
        add("Keine verfügbaren Player gefunden", "Keine verfügbaren Player gefunden", "No available players found", "Aucun lecteur disponible");
        add("Keine Ergebnisse", "Keine Ergebnisse", "No results", "Aucun résultat");
        add("Keine Ergebnisse gefunden", "Keine Ergebnisse gefunden", "No results found", "Aucun résultat trouvé");
        add("Suche wird erneut gesendet...", "Suche wird erneut gesendet …", "Resending search…", "Nouvel envoi de la recherche…");
        add("Verbindung wird erneuert, suche erneut...", "Verbindung wird erneuert, suche erneut …", "Reconnecting and searching again…", "Reconnexion et nouvelle recherche…");
        // Upper-case keys are button labels and are kept in upper case in all three columns.
        add("MEHR...", "MEHR …", "MORE…", "PLUS…");
        add("ALLE", "ALLE", "ALL", "TOUT");
        add("Lade Episoden...", "Episoden werden geladen …", "Loading episodes…", "Chargement des épisodes…");
        add("Lade weitere Episoden...", "Weitere Episoden werden geladen …", "Loading more episodes…", "Chargement d’autres épisodes…");
        add("Episoden konnten nicht geladen werden", "Episoden konnten nicht geladen werden", "Episodes could not be loaded", "Impossible de charger les épisodes");
        add("Keine Episoden gefunden", "Keine Episoden gefunden", "No episodes found", "Aucun épisode trouvé");
        add("WEITERE EPISODEN LADEN", "WEITERE EPISODEN LADEN", "LOAD MORE EPISODES", "CHARGER D’AUTRES ÉPISODES");
        add("Bitte zuerst einen Player wählen", "Bitte zuerst einen Player wählen", "Please select a player first", "Veuillez d’abord sélectionner un lecteur");
        add("Keine Player verfügbar", "Keine Player verfügbar", "No players available", "Aucun lecteur disponible");
        add("Player wählen", "Player wählen", "Choose player", "Choisir un lecteur");
        add("Keine Warteschlange verfügbar", "Keine Warteschlange verfügbar", "No queue available", "Aucune file d’attente disponible");
        add("LEEREN", "LEEREN", "CLEAR", "VIDER");
        add("Lade Warteschlange…", "Warteschlange wird geladen …", "Loading queue…", "Chargement de la file d’attente…");
        add("Warteschlange geleert", "Warteschlange geleert", "Queue cleared", "File d’attente vidée");
        add("Kein anderer verfügbarer Player gefunden", "Kein anderer verfügbarer Player gefunden", "No other available player found", "Aucun autre lecteur disponible");
        add("Übergabe nicht verfügbar", "Übergabe nicht verfügbar", "Transfer unavailable", "Transfert indisponible");
        add("Warteschlange konnte nicht geladen werden", "Warteschlange konnte nicht geladen werden", "Queue could not be loaded", "Impossible de charger la file d’attente");
        add("Entfernen fehlgeschlagen", "Entfernen fehlgeschlagen", "Removal failed", "Échec de la suppression");
        add("Eintrag entfernt", "Eintrag entfernt", "Entry removed", "Élément supprimé");
        add("Warteschlange ist leer", "Warteschlange ist leer", "Queue is empty", "La file d’attente est vide");
        add("Dieser Player ist aktuell Teil einer anderen Gruppe.", "Dieser Player ist aktuell Teil einer anderen Gruppe.", "This player is currently part of another group.", "Ce lecteur fait actuellement partie d’un autre groupe.");
        add("DIESEN PLAYER TRENNEN", "DIESEN PLAYER TRENNEN", "UNGROUP THIS PLAYER", "DISSOCIER CE LECTEUR");
        add("Player aus Gruppe entfernt", "Player aus Gruppe entfernt", "Player removed from group", "Lecteur retiré du groupe");
        // "Player entfernt" here and "Player removed" further down are two keys with the same
        // meaning, so a caller that passes either literal gets the same text.
        add("Player entfernt", "Player entfernt", "Player removed", "Lecteur retiré");
        add("Player gruppiert", "Player gruppiert", "Player grouped", "Lecteur groupé");
        add("Keine weiteren kompatiblen Player gefunden", "Keine weiteren kompatiblen Player gefunden", "No additional compatible players found", "Aucun autre lecteur compatible");
        add("Steuerung fehlgeschlagen", "Steuerung fehlgeschlagen", "Control failed", "Échec de la commande");
        add("Keine HA-Kalender gefunden.", "Keine HA-Kalender gefunden.", "No HA calendars found.", "Aucun calendrier HA trouvé.");
        add("Keine laufenden oder kommenden Termine.", "Keine laufenden oder kommenden Termine.", "No current or upcoming events.", "Aucun événement en cours ou à venir.");
        add("Keiner der Kalender unterstützt das Anlegen von Terminen.", "Keiner der Kalender unterstützt das Anlegen von Terminen.", "None of the calendars supports creating events.", "Aucun calendrier ne permet de créer des événements.");
        add("Dieser Kalender unterstützt das Bearbeiten nicht.", "Dieser Kalender unterstützt das Bearbeiten nicht.", "This calendar does not support editing.", "Ce calendrier ne permet pas la modification.");
        add("Termin löschen?", "Termin löschen?", "Delete event?", "Supprimer l’événement ?");
        add("Ganztägig", "Ganztägig", "All day", "Toute la journée");
        add("Letzter Tag", "Letzter Tag", "Last day", "Dernier jour");
        add("Das Ende muss nach dem Beginn liegen.", "Das Ende muss nach dem Beginn liegen.", "The end must be after the start.", "La fin doit être postérieure au début.");
        // Voice-assistant state texts begin here; the state labels in the next group are short
        // strings shown while the assistant runs.
        add("Wakeword aktiv", "Wakeword aktiv", "Wake word active", "Mot d’activation actif");
        add("Wakeword bereit", "Wakeword bereit", "Wake word ready", "Mot d’activation prêt");

        add("Starte Assist …", "Starte Assist …", "Starting Assist…", "Démarrage d’Assist…");
        add("Zuhören …", "Zuhören …", "Listening…", "Écoute…");
        add("Wakeword erkannt", "Wakeword erkannt", "Wake word detected", "Mot d’activation détecté");
        add("Verarbeite …", "Verarbeite …", "Processing…", "Traitement…");
        add("Assist-Zeitüberschreitung", "Assist-Zeitüberschreitung", "Assist timed out", "Délai d’Assist dépassé");
        add("Sprachausgabe …", "Sprachausgabe …", "Speaking…", "Réponse vocale…");
        add("Bereit", "Bereit", "Ready", "Prêt");
        add("Assist-Fehler", "Assist-Fehler", "Assist error", "Erreur Assist");

        // Permission texts come in a short and a long form that are separate keys, so each call
        // site gets the wording it passed.
        add("Mikrofon-Berechtigung fehlt", "Mikrofon-Berechtigung fehlt", "Microphone permission is missing", "Autorisation du microphone manquante");
        add("Mikrofon-Berechtigung fehlt. Voice Assistant bleibt deaktiviert.", "Mikrofon-Berechtigung fehlt. Voice Assistant bleibt deaktiviert.", "Microphone permission is missing. Voice Assistant remains disabled.", "Autorisation du microphone manquante. L’assistant vocal reste désactivé.");
        add("Bluetooth-Berechtigung fehlt. Bluetooth-Audio bleibt deaktiviert.", "Bluetooth-Berechtigung fehlt. Bluetooth-Audio bleibt deaktiviert.", "Bluetooth permission is missing. Bluetooth audio remains disabled.", "Autorisation Bluetooth manquante. L’audio Bluetooth reste désactivé.");
        add("Bluetooth-Audiogerät nicht verfügbar", "Bluetooth-Audiogerät nicht verfügbar", "Bluetooth audio device is unavailable", "Périphérique audio Bluetooth indisponible");
        add("Voice Assist ist während der Medienwiedergabe pausiert", "Voice Assist ist während der Medienwiedergabe pausiert", "Voice Assist is paused during media playback", "Voice Assist est en pause pendant la lecture multimédia");
        add("Mikrofon konnte nicht geöffnet werden", "Mikrofon konnte nicht geöffnet werden", "Could not open microphone", "Impossible d’ouvrir le microphone");
        add("Mikrofonformat wird nicht unterstützt", "Mikrofonformat wird nicht unterstützt", "The microphone format is not supported", "Le format du microphone n’est pas pris en charge");
        // Another ": "-suffixed prefix; the error detail is concatenated after the translated
        // text, not passed through format.
        add("Mikrofonfehler: ", "Mikrofonfehler: ", "Microphone error: ", "Erreur du microphone : ");
        add("Assist-Verbindung fehlgeschlagen", "Assist-Verbindung fehlgeschlagen", "Assist connection failed", "Échec de la connexion Assist");
        add("Assist-Authentifizierung fehlgeschlagen", "Assist-Authentifizierung fehlgeschlagen", "Assist authentication failed", "Échec de l’authentification Assist");
        add("HA-Sprachausgabe konnte nicht abgespielt werden", "HA-Sprachausgabe konnte nicht abgespielt werden", "Could not play HA speech output", "Impossible de lire la sortie vocale HA");
        add("HA-Sprachausgabe: ", "HA-Sprachausgabe: ", "HA speech output: ", "Sortie vocale HA : ");
        add("Voice Assistant", "Sprachassistent", "Voice Assistant", "Assistant vocal");
        add("Voice Assistant deaktiviert", "Sprachassistent deaktiviert", "Voice Assistant disabled", "Assistant vocal désactivé");
        add("Voice Assistant: ", "Sprachassistent: ", "Voice Assistant: ", "Assistant vocal : ");

        // English-keyed prefixes for error reports; each keeps the trailing ": " so the exception
        // message can be appended directly.
        add("Login initialization failed: ", "Anmeldung konnte nicht gestartet werden: ", "Login initialization failed: ", "Échec de l’initialisation de la connexion : ");
        add("Credentials error: ", "Fehler bei den Zugangsdaten: ", "Credentials error: ", "Erreur d’identifiants : ");
        add("Authentication request failed: ", "Authentifizierungsanfrage fehlgeschlagen: ", "Authentication request failed: ", "Échec de la demande d’authentification : ");
        add("Token error: ", "Token-Fehler: ", "Token error: ", "Erreur de jeton : ");
        add("Token request failed: ", "Token-Anfrage fehlgeschlagen: ", "Token request failed: ", "Échec de la demande de jeton : ");
        add("Connection error: ", "Verbindungsfehler: ", "Connection error: ", "Erreur de connexion : ");
        // The English column slightly rewords this key ("the selected"), so an English device does
        // not show the key text verbatim.
        add("Delete selected event scope?", "Ausgewählten Terminbereich wirklich löschen?", "Delete the selected event scope?", "Supprimer la portée d’événement sélectionnée ?");
        add("Filter: ", "Filter: ", "Filter: ", "Filtre : ");
        add("Search: ", "Suche: ", "Search: ", "Recherche : ");
        add("Clear failed: ", "Leeren fehlgeschlagen: ", "Clear failed: ", "Échec du vidage : ");
        add("Source: ", "Quelle: ", "Source: ", "Source : ");
        add("Queue error: ", "Warteschlangenfehler: ", "Queue error: ", "Erreur de file d’attente : ");
        add("Removal failed: ", "Entfernen fehlgeschlagen: ", "Removal failed: ", "Échec de la suppression : ");
        add("Ungroup failed: ", "Trennen fehlgeschlagen: ", "Ungroup failed: ", "Échec de la dissociation : ");
        // English-keyed twins of the German "Player entfernt" and "Player gruppiert" rows above;
        // both spellings resolve to the same translations.
        add("Player removed", "Player entfernt", "Player removed", "Lecteur retiré");
        add("Player grouped", "Player gruppiert", "Player grouped", "Lecteur groupé");
        add("Grouping failed: ", "Gruppierung fehlgeschlagen: ", "Grouping failed: ", "Échec du groupement : ");
        add("Control failed: ", "Steuerung fehlgeschlagen: ", "Control failed: ", "Échec de la commande : ");

        // "AN" and "AUS" are distinct from the mixed-case "An" and "Aus" rows above because
        // matching is case-sensitive; here French uses upper-case "MARCHE" and "ARRÊT".
        add("AN", "AN", "ON", "MARCHE");
        add("AUS", "AUS", "OFF", "ARRÊT");
        add("GESCHWINDIGKEIT", "GESCHWINDIGKEIT", "SPEED", "VITESSE");
        add("PRESET", "PRESET", "PRESET", "PRÉRÉGLAGE");
        add("OSZILLATION", "OSZILLATION", "OSCILLATION", "OSCILLATION");
        add("Lüfter-Preset", "Lüfter-Preset", "Fan preset", "Préréglage du ventilateur");
        add("Auswählen", "Auswählen", "Select", "Sélectionner");
        add("oszilliert", "oszilliert", "oscillating", "oscillant");
        add("Rückwärts", "Rückwärts", "Reverse", "Inversé");
        add("Vorwärts", "Vorwärts", "Forward", "Avant");
        add("Umschalten", "Umschalten", "Toggle", "Basculer");
        add("Drehrichtung: ", "Drehrichtung: ", "Direction: ", "Direction : ");
        // Climate-control labels begin here; the English column uses technical terms, for example
        // "HVAC mode", where the German key is a plain word.
        add("Betriebsart", "Betriebsart", "HVAC mode", "Mode CVC");
        add("Lüftermodus", "Lüftermodus", "Fan mode", "Mode ventilateur");
        add("Schwenkmodus", "Schwenkmodus", "Swing mode", "Mode oscillation");
        add("Horizontaler Schwenkmodus", "Horizontaler Schwenkmodus", "Horizontal swing mode", "Mode oscillation horizontale");
        // "Kühlen" and the earlier "Kalt" both map to English "Cool" but to different French
        // words, so the two keys must stay separate.
        add("Heizen", "Heizen", "Heat", "Chauffage");
        add("Kühlen", "Kühlen", "Cool", "Refroidissement");
        add("Heizen/Kühlen", "Heizen/Kühlen", "Heat/cool", "Chauffage/refroidissement");
        add("Automatik", "Automatik", "Auto", "Automatique");
        add("Trocknen", "Trocknen", "Dry", "Déshumidification");
        add("Nur Lüfter", "Nur Lüfter", "Fan only", "Ventilation seule");
        add("Heizt", "Heizt", "Heating", "Chauffe");
        add("Kühlt", "Kühlt", "Cooling", "Refroidit");
        add("Trocknet", "Trocknet", "Drying", "Déshumidifie");
        // English "Fan" here is an action state, distinct from the "LÜFTER" label row further
        // down.
        add("Lüftet", "Lüftet", "Fan", "Ventile");
        add("Heizt vor", "Heizt vor", "Preheating", "Préchauffage");
        add("Enteist", "Enteist", "Defrosting", "Dégivrage");
        // Calendar texts begin here; view names, form fields and recurrence choices are each their
        // own key.
        add("Heute", "Heute", "Today", "Aujourd’hui");
        add("Tag", "Tag", "Day", "Jour");
        add("Woche", "Woche", "Week", "Semaine");
        add("Monat", "Monat", "Month", "Mois");
        add("Agenda", "Agenda", "Agenda", "Agenda");
        add("Kalender", "Kalender", "Calendar", "Calendrier");
        add("Bearbeiten", "Bearbeiten", "Edit", "Modifier");
        add("Titel", "Titel", "Title", "Titre");
        add("Ort", "Ort", "Location", "Lieu");
        add("Ort (optional)", "Ort (optional)", "Location (optional)", "Lieu (facultatif)");
        add("Beschreibung", "Beschreibung", "Description", "Description");
        add("Beschreibung (optional)", "Beschreibung (optional)", "Description (optional)", "Description (facultative)");
        add("Wiederholung", "Wiederholung", "Recurrence", "Récurrence");
        add("Beginn", "Beginn", "Start", "Début");
        add("Ende", "Ende", "End", "Fin");
        add("Einmalig", "Einmalig", "Once", "Une fois");
        add("Täglich", "Täglich", "Daily", "Tous les jours");
        add("Wöchentlich", "Wöchentlich", "Weekly", "Chaque semaine");
        add("Monatlich", "Monatlich", "Monthly", "Chaque mois");
        add("Jährlich", "Jährlich", "Yearly", "Chaque année");
        add("Termin hinzufügen", "Termin hinzufügen", "Add event", "Ajouter un événement");
        add("Termin bearbeiten", "Termin bearbeiten", "Edit event", "Modifier l’événement");
        add("Bitte einen Titel eingeben", "Bitte einen Titel eingeben", "Please enter a title", "Veuillez saisir un titre");

        // A single heading row for the calendar's list of current and upcoming events.
        add("Laufende und kommende Termine", "Laufende und kommende Termine", "Current and upcoming events", "Événements en cours et à venir");

        // German-keyed versions of the login field labels; the English-keyed "Username" and
        // "Password" rows above are separate keys with the same translations.
        add("Benutzername", "Benutzername", "Username", "Nom d’utilisateur");
        add("Passwort", "Passwort", "Password", "Mot de passe");
        add("Anzeigename", "Anzeigename", "Display name", "Nom d’affichage");
        add("optional", "optional", "optional", "facultatif");
        // The example address is kept the same in every column; only the "z. B." abbreviation is
        // re-spaced in German and translated elsewhere.
        add("optional, z.B. 192.168.1.10", "optional, z. B. 192.168.1.10", "optional, e.g. 192.168.1.10", "facultatif, p. ex. 192.168.1.10");
        add("Änderungen an Device-ID oder Anzeigename können die Mobile-App-Registrierung in Home Assistant verändern und neue Sensor-/Webhook-Entities erzeugen.", "Änderungen an Device-ID oder Anzeigename können die Mobile-App-Registrierung in Home Assistant verändern und neue Sensor-/Webhook-Entities erzeugen.", "Changing the device ID or display name may change the mobile-app registration in Home Assistant and create new sensor/webhook entities.", "Modifier l’ID de l’appareil ou le nom d’affichage peut changer l’enregistrement mobile-app dans Home Assistant et créer de nouvelles entités de capteur/webhook.");

        // The English column here is freer than a literal rendering, for example "Loading continue
        // listening…".
        add("Lade Fortsetzen...", "Fortsetzen wird geladen …", "Loading continue listening…", "Chargement de la reprise…");
        add("Lade Empfehlungen...", "Empfehlungen werden geladen …", "Loading recommendations…", "Chargement des recommandations…");
        add("Lade neue Podcast-Folgen...", "Neue Podcast-Folgen werden geladen …", "Loading new podcast episodes…", "Chargement des nouveaux épisodes de podcast…");
        add("Lade Favoriten...", "Favoriten werden geladen …", "Loading favorites…", "Chargement des favoris…");
        add("Lade Verlauf...", "Verlauf wird geladen …", "Loading recent history…", "Chargement de l’historique…");
        add("Keine angefangenen Podcasts oder Hörbücher", "Keine angefangenen Podcasts oder Hörbücher", "No started podcasts or audiobooks", "Aucun podcast ou livre audio commencé");
        add("Nichts zum Fortsetzen", "Nichts zum Fortsetzen", "Nothing to continue", "Rien à reprendre");
        add("Noch kein Verlauf verfügbar", "Noch kein Verlauf verfügbar", "No recent history yet", "Aucun historique récent");
        add("Verlauf nicht verfügbar", "Verlauf nicht verfügbar", "Recent history unavailable", "Historique indisponible");
        add("Keine neuen Podcast-Folgen gefunden", "Keine neuen Podcast-Folgen gefunden", "No new podcast episodes found", "Aucun nouvel épisode de podcast");
        add("Keine Favoriten gefunden", "Keine Favoriten gefunden", "No favorites found", "Aucun favori trouvé");
        add("Favoriten nicht verfügbar", "Favoriten nicht verfügbar", "Favorites unavailable", "Favoris indisponibles");
        // Lower-case fragments such as these are meant to be embedded in longer text, so their
        // case is kept lower in every column.
        add("dieser Player", "dieser Player", "this player", "ce lecteur");
        add("nur Music Assistant", "nur Music Assistant", "Music Assistant only", "Music Assistant uniquement");
        add("kompatibles System", "kompatibles System", "compatible system", "système compatible");
        add("alle gruppierbaren Player", "alle gruppierbaren Player", "all groupable players", "tous les lecteurs groupables");
        add("Jetzt abspielen", "Jetzt abspielen", "Play now", "Lire maintenant");
        add("Zur Warteschlange hinzufügen", "Zur Warteschlange hinzufügen", "Add to queue", "Ajouter à la file d’attente");
        add("Wird abgespielt", "Wird abgespielt", "Playing", "Lecture");
        add("Zur Warteschlange hinzugefügt", "Zur Warteschlange hinzugefügt", "Added to queue", "Ajouté à la file d’attente");
        add("Warteschlange", "Warteschlange", "Queue", "File d’attente");
        add("Warteschlange übergeben", "Warteschlange übergeben", "Transfer queue", "Transférer la file d’attente");
        add("Warteschlange wird übergeben", "Warteschlange wird übergeben", "Transferring queue", "Transfert de la file d’attente");

        // "Aktuell" and "AKTUELL" are both needed because the case-sensitive lookup treats them as
        // unrelated keys.
        add("Aktuell", "Aktuell", "Current", "Actuel");
        add("AKTUELL", "AKTUELL", "CURRENT", "ACTUEL");
        add("LUFTFEUCHTIGKEIT", "LUFTFEUCHTIGKEIT", "HUMIDITY", "HUMIDITÉ");
        add("SOLLWERT", "SOLLWERT", "TARGET", "CONSIGNE");
        add("BETRIEBSART", "BETRIEBSART", "HVAC MODE", "MODE CVC");
        add("LÜFTER", "LÜFTER", "FAN", "VENTILATEUR");
        add("SCHWENKEN", "SCHWENKEN", "SWING", "OSCILLATION");
        add("HORIZONTAL", "HORIZONTAL", "HORIZONTAL", "HORIZONTAL");
        // "MIN" and "MAX" are identical in every column; listing them keeps the lookup from
        // falling back to the key path.
        add("MIN", "MIN", "MIN", "MIN");
        add("MAX", "MAX", "MAX", "MAX");
        // Calendar confirmation messages, each ending with a period in all three languages.
        add("Termin angelegt.", "Termin angelegt.", "Event created.", "Événement créé.");
        add("Termin gespeichert.", "Termin gespeichert.", "Event saved.", "Événement enregistré.");
        add("Termin gelöscht.", "Termin gelöscht.", "Event deleted.", "Événement supprimé.");
        // Object phrases that are inserted into a larger delete question at the call site.
        add("diesen Termin", "diesen Termin", "this event", "cet événement");
        add("diese Wiederholung", "diese Wiederholung", "this occurrence", "cette occurrence");
        add("Ungültiger Termin", "Ungültiger Termin", "Invalid event", "Événement invalide");
        // Last row; the German column adds a hyphen that the key lacks.
        add("Immich Diashow", "Immich-Diashow", "Immich slideshow", "Diaporama Immich");
    }

    /**
     * The private constructor prevents instances; all state is static.
     */
    private I18n() {
    }

    /**
     * Stores the three translations in the German, English, French order that tr relies on when it
     * reads values[0], values[1] and values[2]. It is private and called only from the static
     * block, so the table cannot change after class initialization.
     */
    private static void add(String key, String de, String en, String fr) {
        TEXT.put(key, new String[] {de, en, fr});
    }

	/**
	 * Sets the active language from a JSON configuration. A nested "app.language" wins over a
	 * top-level "language", and a null config clears the setting, returning to the JVM default
	 * locale. Calling it again replaces the previous choice. Any value that does not start with
	 * de, fr or en also clears it, so configuring "es" on a German system yields German text, not
	 * English.
	 */
	public static void configure(JSONObject config) {
		// Starts empty so that a null config or a config without a language key ends up following
		// the JVM default locale.
		String language = "";
		if (config != null) {
			// optString returns the fallback "" when the key is missing, so a config without a
			// language key leaves the value empty.
			language = config.optString("language", "");
			// optJSONObject returns null when "app" is missing or is not an object, which the next
			// line checks before reading from it.
			JSONObject app = config.optJSONObject("app");
			// The top-level value is passed as the fallback, so a config like
			// {"language":"fr","app":{}} keeps "fr", while
			// {"language":"fr","app":{"language":"de-AT"}} ends as "de".
			if (app != null) language = app.optString("language", language);
		}
		// Normalizing here means tr and locale only ever compare against the three short codes;
		// for example " FR_ca " becomes "fr".
		configuredLanguage = normalize(language);
	}

	/**
	 * Returns the translation of key for the active language. A null key gives "", and a key
	 * missing from the table is returned unchanged, so new text shows in its source language until
	 * a row is added. The language is resolved on every call, so a later configure or a change of
	 * the default locale affects text produced afterwards.
	 */
	public static String tr(String key) {
		// Guards the map lookup below and gives callers an empty string instead of the null they
		// passed.
		if (key == null) return "";
		String[] values = TEXT.get(key);
		// The key itself is the fallback for untranslated text, whatever language is active.
		if (values == null) return key;
		// An empty configured language means "follow the system": the JVM default locale's
		// language code is normalized the same way configure does it, so "de" maps to German,
		// while an unsupported code such as "it" becomes "" and falls through to English.
		String lang = configuredLanguage.isEmpty()
				? normalize(Locale.getDefault().getLanguage())
				: configuredLanguage;
		// Only exact "de" and "fr" pick their columns; "en" and the empty code both reach the
		// English column at the end.
		if ("de".equals(lang)) return values[0];
		if ("fr".equals(lang)) return values[2];
		// English is the default, so an Italian system locale with nothing configured shows
		// values[1].
		return values[1];
	}

    /**
     * Translates the pattern first and then fills in args. Any format specifiers in a key must
     * also appear in each translation, because the translated string is what String.format parses.
     * The locale from locale() sets number formatting, so a pattern with %.1f and 21.5 gives
     * "21,5" for German and French and "21.5" for English. An unknown pattern is formatted as
     * written.
     */
    public static String format(String pattern, Object... args) {
        // locale() and tr() each resolve the language on their own, both from the same configured
        // value or default locale.
        return String.format(locale(), tr(pattern), args);
    }

    /**
     * Maps the active language to a Locale for formatting, resolving it with the same rule as tr.
     * Only three results are possible: Germany, France or US. Any English system locale and any
     * unsupported language get US conventions, not those of the region.
     */
    public static Locale locale() {
		String lang = configuredLanguage.isEmpty()
				? normalize(Locale.getDefault().getLanguage())
				: configuredLanguage;
        // A German language code from any region, for example "de" from an Austrian system, gets
        // Germany's formatting rules because only the language part is kept by normalize.
        if ("de".equals(lang)) return Locale.GERMANY;
        if ("fr".equals(lang)) return Locale.FRANCE;
        // Reached for "en" and for the empty code, matching tr's English fallback so words and
        // number formats agree.
        return Locale.US;
    }

	/**
	 * Reduces a language string to "de", "fr", "en" or "". Only the first letters are checked, so
	 * "de", "de-AT", "DE_de" and "deutsch" all give "de". Any other value, including a blank one,
	 * gives "", which tr and locale treat as "use the system locale".
	 */
	private static String normalize(String value) {
		// A null language, as from a missing config value, is treated like an empty one.
		if (value == null) return "";
		// Trimming and lower-casing with Locale.US keeps the comparison independent of the default
		// locale's case rules, so "  FR " becomes "fr".
		String lowered = value.trim().toLowerCase(Locale.US);
		// A prefix test, not equality, so region suffixes after a hyphen or underscore are
		// accepted without parsing.
		if (lowered.startsWith("de")) return "de";
		if (lowered.startsWith("fr")) return "fr";
		if (lowered.startsWith("en")) return "en";
		// Unsupported languages, for example "it" or "es", become empty and thus defer to the
		// system locale rather than forcing English.
		return "";
	}
}
