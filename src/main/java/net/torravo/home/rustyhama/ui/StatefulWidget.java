package net.torravo.home.rustyhama.ui;

import org.json.JSONObject;

/**
 * Interface for widgets that receive entity state updates.
 */
public interface StatefulWidget {
    void onStateUpdated(String state, JSONObject attributes);
}
