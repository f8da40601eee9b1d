/*
 * Drives PermissionRequester on a Robolectric activity, with USB devices placed in the UsbManager
 * shadow and announced by attach and detach broadcasts. Each test gets a fresh activity and
 * requester from setUp, then plays the system's part: broadcast sends an intent and idles the main
 * looper, so receivers have run before the next assertion. Callbacks are recorded as strings in
 * calls, and messages meant for Unity are read back from the UnityPlayer log tag. Runtime
 * permission requests are answered through the activity shadow with the names and results a
 * permission dialog returns.
 */
package com.drarelio.imipm;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/** Drives the plug-in as Unity does, through PermissionRequester.newInstance(activity). */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
  /**
   * Names follow /dev/bus/usb/BBB/DDD. The camera test expects bus 1 and device 3 to come from
   * CAMERA_DEVICE.
   */
  private static final String SENSOR = "/dev/bus/usb/001/002";
  private static final String CAMERA_DEVICE = "/dev/bus/usb/001/003";

  private Activity activity;
  private UsbManager usbManager;
  private PermissionRequester requester;
  /**
   * Filled in call order. The camera entry leaves out fd, so the expected strings don't depend on
   * which descriptor a connection gets.
   */
  private final List<String> calls = new ArrayList<>();
  private final PermissionRequester.Callback callback = new PermissionRequester.Callback() {
    @Override public void onPermissionGranted(int fd, String name) {
      calls.add("granted " + name);
    }

    @Override public void onCameraPermissionGranted(int vid, int pid, int fd, int busnum,
        int devnum, String name) {
      calls.add("camera " + vid + " " + pid + " " + busnum + " " + devnum + " " + name);
    }

    @Override public void onPermissionDenied() {
      calls.add("denied");
    }
  };

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    usbManager = activity.getSystemService(UsbManager.class);
    // A new requester for each test. newInstanceRegistersTheUsbReceiver checks that creating it
    // registers the USB receiver.
    requester = PermissionRequester.newInstance(activity);
  }

  /**
   * With permitted false, the shadow reports no permission, so a request waits for answerUsb. With
   * true, the requester is expected to call back at once.
   */
  private UsbDevice attach(int vid, int pid, String name, boolean permitted) {
    UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0",
        new UsbConfiguration[0], null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override public String getSerial(String packageName) {
            return "";
          }
        });
    // Added before the broadcast, so the device list already holds the device when the attach is
    // handled.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
    broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, device));
    return device;
  }

  private void detach(UsbDevice device) {
    shadowOf(usbManager).removeUsbDevice(device);
    broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  /** The user's answer to the USB dialog, as the system broadcasts it. */
  private void answerUsb(UsbDevice device, boolean granted) {
    // The action is the package name plus .USB_PERMISSION, the same one receiverRegistered looks
    // for. This only broadcasts and leaves the shadow's permission unchanged.
    broadcast(new Intent(activity.getPackageName() + ".USB_PERMISSION")
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
  }

  private void broadcast(Intent intent) {
    activity.sendBroadcast(intent);
    // Without idling, the queued broadcast would not have reached any receiver when the caller
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> unityMessages() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
      messages.add(item.msg);
    }
    return messages;
  }

  private boolean receiverRegistered() {
    return shadowOf(activity.getApplication())
        .hasReceiverForIntent(new Intent(activity.getPackageName() + ".USB_PERMISSION"));
  }

  @Test
  public void newInstanceRegistersTheUsbReceiver() {
    assertTrue(receiverRegistered());
  }

  @Test
  public void countsSensorsAndCamerasByVidAndPid() {
    // Only 0x9500:0x01 and 0x2dbb:0x0101 count as sensors, and only 0x2dbb:0x0201 counts as a
    // camera. The same pid under vid 0x1234 or 0x9500 is not a camera, so vid and pid decide
    // together.
    attach(0x9500, 0x01, SENSOR, false);
    attach(0x2dbb, 0x0101, "/dev/bus/usb/001/004", false);
    attach(0x2dbb, 0x0201, CAMERA_DEVICE, false);
    attach(0x1234, 0x0201, "/dev/bus/usb/002/001", false);
    attach(0x9500, 0x0201, "/dev/bus/usb/002/002", false);

    assertEquals(2, requester.getConnectedSensorNum());
    assertEquals(1, requester.getConnectedCameraNum());
  }

  @Test
  public void typesEachListedSensor() {
    attach(0x9500, 0x0101, SENSOR, false);
    attach(0x2dbb, 0x02, "/dev/bus/usb/001/004", false);
    attach(0x9500, 0x02, "/dev/bus/usb/001/005", false);

    List<Integer> types = new ArrayList<>();
    for (int i = 0; i < requester.getConnectedSensorNum(); i++) {
      types.add(requester.getConnectedSensorType(i));
    }
    // The test does not fix the order of the sensor list, so the types are sorted. One sensor with
    // pid 0x0101 and two with pid 0x02 must give one 0 and two 1s.
    types.sort(null);
    assertEquals(Arrays.asList(0, 1, 1), types);
  }

  @Test
  public void sensorPermissionGrantedOrDeniedByTheUser() {
    UsbDevice sensor = attach(0x2dbb, 0x0101, SENSOR, false);

    requester.requestPermission(callback);
    // The sensor was attached without permission, so nothing is called back before the user's
    // answer.
    assertEquals(Arrays.asList(), calls);
    answerUsb(sensor, true);
    // The shadow still reports no permission, so this second request also waits, and the denial
    // answers it.
    requester.requestPermission(callback);
    answerUsb(sensor, false);

    assertEquals(Arrays.asList("granted " + SENSOR, "denied"), calls);
  }

  @Test
  public void sensorOrderPicksTheSensorFromTheList() {
    attach(0x2dbb, 0x0101, SENSOR, true);
    attach(0x2dbb, 0x0201, CAMERA_DEVICE, true);
    attach(0x2dbb, 0x02, "/dev/bus/usb/001/004", true);

    // All three devices are permitted, so each request is answered at once. The index counts only
    // sensors: 0 and 1 reach the two sensors, never the camera attached between them.
    requester.requestPermission(callback, 0);
    requester.requestPermission(callback, 1);

    assertEquals(2, calls.size());
    assertNotEquals(calls.get(0), calls.get(1));
    assertFalse(calls.contains("granted " + CAMERA_DEVICE));
  }

  @Test
  public void uvcCameraPermissionGivesBusAndDeviceNumbers() {
    UsbDevice camera = attach(0x2dbb, 0x0201, CAMERA_DEVICE, false);

    requester.requestCameraPermission(callback);
    answerUsb(camera, true);

    // Worked: 0x2dbb is 11707 and 0x0201 is 513, and /dev/bus/usb/001/003 yields bus 1, device 3
    // and the name /dev/bus/usb.
    assertEquals(Arrays.asList("camera 11707 513 1 3 /dev/bus/usb"), calls);
  }

  private IntentForResult askBoxPermission() {
    // The upper case still counts as an imi box, because CommonHelper compares ignoring case. The
    // permission activity only shows up after the looper is idled.
    ShadowBuild.setManufacturer("IMI");
    requester.requestCameraPermission(callback);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /**
   * results may be empty. The names are echoed from the request so that the result matches what
   * was asked.
   */
  private void answerRuntime(IntentForResult request, int... results) {
    String[] names = request.intent.getStringArrayExtra(
        PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test
  public void imiBoxAsksTheRuntimeCameraPermission() {
    IntentForResult request = askBoxPermission();

    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
    assertEquals(PermissionFragment.PERMISSION_REQUEST_CODE, request.requestCode);
    assertEquals(Arrays.asList(CAMERA, READ_EXTERNAL_STORAGE), Arrays.asList(request.intent
        .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
    answerRuntime(request, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
    // Both grants lead to the camera callback with vid, pid, bus and device all 0, with no USB
    // camera attached.
    assertEquals(Arrays.asList("camera 0 0 0 0 "), calls);
  }

  @Test
  public void imiBoxPermissionRefusedOrAlreadyGranted() {
    // One denial out of two results is enough for onPermissionDenied.
    answerRuntime(askBoxPermission(), PackageManager.PERMISSION_GRANTED,
        PackageManager.PERMISSION_DENIED);
    // A cancelled request delivers no results.
    answerRuntime(askBoxPermission());
    assertEquals(Arrays.asList("denied", "denied"), calls);

    calls.clear();
    // With both permissions already held, no dialog starts, askBoxPermission returns null, and the
    // camera callback comes without waiting.
    shadowOf(activity.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
    assertNull(askBoxPermission());
    assertEquals(Arrays.asList("camera 0 0 0 0 "), calls);
  }

  @Test
  public void sensorEventsGoToUnity() {
    // The messages take the form type#state. The pid 0x02 sensor gives 1#1 on attach and 1#0 on
    // detach, and the camera's attach and detach send nothing.
    requester.setUnityMsgHandler("ImiDevice", "OnDeviceEvent");

    UsbDevice sensor = attach(0x2dbb, 0x02, SENSOR, false);
    detach(sensor);
    detach(attach(0x2dbb, 0x0201, CAMERA_DEVICE, false));

    assertEquals(Arrays.asList("ImiDevice.OnDeviceEvent(1#1)", "ImiDevice.OnDeviceEvent(1#0)"),
        unityMessages());
  }

  @Test
  public void reportsWhatTheDeviceOffers() {
    // The codec list is read once per process, so the codecs are added before the first look.
    ShadowMediaCodecList.addCodec(codec("mjpeg.encoder", "video/mjpeg", true));
    ShadowMediaCodecList.addCodec(codec("avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false));

    // 35 is the API level this run's Android SDK reports through Build.VERSION.SDK_INT.
    assertEquals(35, requester.getApiLevel());
    // The MJPEG codec is only an encoder, and encoders are skipped, so only the AVC decoder
    // counts.
    assertFalse(requester.mjpegDecoderExist());
    assertTrue(requester.avcDecoderExist());
    // A decoder alone isn't enough here: the requester's readyToUseUVC turns true only once a UVC
    // camera is attached.
    assertFalse(requester.readyToUseUVC());
    attach(0x2dbb, 0x0201, CAMERA_DEVICE, false);
    assertTrue(requester.readyToUseUVC());

    ConfigurationInfo info = new ConfigurationInfo();
    // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is GLES 2.0 and
    // 0x30000 is GLES 3.0.
    info.reqGlEsVersion = 0x20000;
    shadowOf(activity.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(info);
    assertFalse(requester.supportGLES3());
    // The same object is changed in place, and the next assertion expects the new value to be read
    // without setting it again.
    info.reqGlEsVersion = 0x30000;
    assertTrue(requester.supportGLES3());
  }

  private static MediaCodecInfo codec(String name, String mime, boolean encoder) {
    // The encoder flag is set on both the info and its capabilities, and the MIME type comes from
    // a 640x480 video format.
    return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
        .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 640, 480)).build())
        .build();
  }

  /** Records the device name of each connection closed. */
  @Implements(UsbDeviceConnection.class)
  public static class ClosedConnections extends ShadowUsbDeviceConnection {
    /**
     * Static, so it is shared by every shadow instance and across tests. The test that uses it
     * clears it first.
     */
    static final List<String> closed = new ArrayList<>();
    @RealObject private UsbDeviceConnection connection;

    @Implementation protected void close() {
      // Reads the connection's private mDevice field to learn which device this connection
      // belonged to.
      closed.add(ReflectionHelpers.<UsbDevice>getField(connection, "mDevice").getDeviceName());
    }
  }

  @Test
  @Config(shadows = ClosedConnections.class)
  public void detachAndShutdownCloseEachSensorsOwnConnection() {
    ClosedConnections.closed.clear();
    UsbDevice sensor = attach(0x2dbb, 0x0101, SENSOR, true);
    // The twin has the same vid and pid as the sensor, so only the device name tells which
    // connection a detach must close.
    UsbDevice twin = attach(0x2dbb, 0x0101, "/dev/bus/usb/001/004", true);
    requester.requestPermission(callback, 0);
    requester.requestPermission(callback, 1);

    detach(twin);
    // Detaching the twin closes its own connection and leaves the sensor's open.
    assertEquals(Arrays.asList("/dev/bus/usb/001/004"), ClosedConnections.closed);
    requester.shutdown();
    // The second shutdown closes nothing more, so SENSOR appears only once.
    requester.shutdown();

    assertEquals(Arrays.asList("/dev/bus/usb/001/004", SENSOR), ClosedConnections.closed);
    assertFalse(receiverRegistered());
    // After shutdown the receiver is gone, so this detach sends Unity nothing even with a handler
    // set.
    requester.setUnityMsgHandler("ImiDevice", "OnDeviceEvent");
    detach(sensor);
    assertEquals(Arrays.asList(), unityMessages());
  }

  @Test
  public void errorPathsCallNothingBack() {
    requester.setUnityMsgHandler("ImiDevice", "OnDeviceEvent");
    // A sensor index past the end only logs.
    attach(0x2dbb, 0x0101, SENSOR, false);
    // Only one sensor is attached, so index 1 is past the end.
    requester.requestPermission(callback, 1);
    // A denial for an unknown vid/pid has no stored callback.
    answerUsb(attach(0x1234, 0x0101, "/dev/bus/usb/002/001", false), false);
    // With no camera attached, the UVC request only logs.
    requester.requestCameraPermission(callback);

    assertEquals(Arrays.asList(), calls);
    // Only the sensor's attach reaches Unity, as 0#1. The device with vid 0x1234 sends no event.
    assertEquals(Arrays.asList("ImiDevice.OnDeviceEvent(0#1)"), unityMessages());
  }
}
