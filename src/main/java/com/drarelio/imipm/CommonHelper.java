package com.drarelio.imipm;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

/**
 * What the device itself offers: its API level, whether it is an imi box, and the decoders that a
 * UVC camera's stream needs.
 */
public class CommonHelper {
  private static final String MIMETYPE_VIDEO_MJPEG = "video/mjpeg";

  public static int getApiLevel() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * An imi box is a device whose manufacturer is imi, in any case.
   */
  public static boolean imiBox() {
    // A null manufacturer gives false.
    return "imi".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * A UVC camera sends MJPEG or AVC, so either decoder is enough.
   */
  public static boolean readyToUseUVC() {
    return mjpegDecoderExist() || avcDecoderExist();
  }

  public static boolean mjpegDecoderExist() {
    return decoderExist(MIMETYPE_VIDEO_MJPEG);
  }

  public static boolean avcDecoderExist() {
    return decoderExist(MediaFormat.MIMETYPE_VIDEO_AVC);
  }

  private static boolean decoderExist(String mimeType) {
    // Encoders are skipped, so a device with only an MJPEG encoder counts as having no MJPEG
    // decoder.
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (info.isEncoder()) {
        continue;
      }
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mimeType)) {
          return true;
        }
      }
    }
    return false;
  }
}
