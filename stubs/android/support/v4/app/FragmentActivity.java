package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's FragmentActivity; only its type is needed, as for Fragment. */
public class FragmentActivity extends Activity {
}
