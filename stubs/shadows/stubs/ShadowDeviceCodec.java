package stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's codecs on top of Robolectric's ShadowMediaCodec (whose codecs the run
 * sets up): an AAC encoder reports its AudioSpecificConfig as csd-0 in its output format, as a
 * device's does, so that the stream can be muxed.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceCodec extends ShadowMediaCodec {
    private static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    @Implementation
    @Override
    protected MediaFormat getOutputFormat() {
        MediaFormat format = super.getOutputFormat();
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME)) && !format.containsKey("csd-0")) {
            int rate = Math.max(0, Arrays.stream(RATES).boxed().toList().indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)));
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // AAC-LC (object type 2), the sampling frequency index and the channel configuration.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { (byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3) }));
        }
        return format;
    }
}
