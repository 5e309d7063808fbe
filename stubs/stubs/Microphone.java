package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the tablet's microphone under Robolectric: what it hears is a steady 300 Hz tone,
 * delivered to AudioRecord as 16 kHz 16-bit mono PCM in real time. Call install() once Robolectric runs.
 */
public final class Microphone {
    private Microphone() {
    }

    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short value = (short) (6000 * Math.sin(2 * Math.PI * 300 * sample / 16000));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
