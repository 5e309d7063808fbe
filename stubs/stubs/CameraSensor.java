package stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the tablet camera's image sensor: while a preview runs, it delivers NV21 preview frames of
 * what it sees (a plain red wall) to the preview callback, about 30 a second, as the hardware does.
 * Use with {@code @Config(shadows = CameraSensor.class)}; cameras come from {@code ShadowCamera.addCameraInfo},
 * the tablet's own from addBackCamera().
 */
@Implements(Camera.class)
public class CameraSensor extends ShadowCamera {
    /** The wall's colour in YUV (BT.601): pure red. */
    public static final int Y = 81;
    public static final int U = 90;
    public static final int V = 240;

    /** The tablet's camera: camera 0, facing back. */
    public static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        Thread sensor = new Thread(() -> {
            while (isPreviewing() && !isReleased()) {
                invokePreviewCallback(frame(size.width, size.height));
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-sensor");
        sensor.setDaemon(true);
        sensor.start();
    }

    private static byte[] frame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        int luma = width * height;
        java.util.Arrays.fill(nv21, 0, luma, (byte) Y);
        for (int index = luma; index + 1 < nv21.length; index += 2) {
            nv21[index] = (byte) V;
            nv21[index + 1] = (byte) U;
        }
        return nv21;
    }
}
