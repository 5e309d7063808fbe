package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the tablet's own TabHost: Robolectric's default shadow keeps tabs in a list of its
 * own and never shows their indicators or contents. These pass-through shadows let Android's real
 * TabHost run, as on the device. Use with @Config(shadows = {DeviceTabHost.class, DeviceTabHost.Spec.class}).
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
