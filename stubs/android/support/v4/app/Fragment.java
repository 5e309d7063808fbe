package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment, which the registries here don't serve. Only its type
 * is needed: zxing-android-embedded's IntentIntegrator names it, and the JVM's verifier under
 * Robolectric loads it; the app itself never uses a support Fragment.
 */
public class Fragment {
}
