/*
 * Plays Unity's part in a run of the plug-in here, where Unity can't run: Robolectric stands in for
 * the Android device, its UsbManager shadow for the USB devices, and the command line for the user.
 * The plug-in's own classes do all the work. Run by the README's example command; not in the jar.
 */
package com.drarelio.imipm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import com.drarelio.imipm.PermissionRequester;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The UsbDialog shadow replaces Robolectric's own UsbManager shadow for the whole run, so every
 * permission request the plug-in makes reaches requestPermission below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityExample.UsbDialog.class)
public class UnityExample {
  /**
   * Any value of the answer property other than deny grants, and a missing property grants. The
   * same answer serves the USB dialog and the runtime permission dialog.
   */
  private static final boolean GRANT = !"deny".equals(System.getProperty("answer", "grant"));

  /** The system's USB dialog: the user's answer goes back through the plug-in's PendingIntent. */
  @Implements(UsbManager.class)
  public static class UsbDialog extends ShadowUsbManager {
    /**
     * Instead of recording the request, this answers it at once by sending the plug-in's
     * PendingIntent with the device and the granted flag, the two extras the system puts on a USB
     * permission answer. The plug-in's receiver only runs once the main looper is idled.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
      System.out.println("USB dialog for " + device.getDeviceName() + ": " + (GRANT ? "grant" : "deny"));
      try {
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, GRANT));
      } catch (PendingIntent.CanceledException e) {
        // If the intent was cancelled, the plug-in can never hear the answer, so the run stops
        // here instead of going on without one.
        throw new IllegalStateException(e);
      }
    }
  }

  private final PermissionRequester.Callback callback = new PermissionRequester.Callback() {
    @Override public void onPermissionGranted(int fd, String name) {
      System.out.println("onPermissionGranted(fd=" + fd + ", name=" + name + ")");
    }

    @Override public void onCameraPermissionGranted(int vid, int pid, int fd, int busnum,
        int devnum, String name) {
      System.out.println("onCameraPermissionGranted(vid=" + vid + ", pid=" + pid + ", fd=" + fd
          + ", busnum=" + busnum + ", devnum=" + devnum + ", name=" + name + ")");
    }

    @Override public void onPermissionDenied() {
      System.out.println("onPermissionDenied()");
    }
  };

  private Activity activity;

  @Test
  public void run() {
    // Sends android.util.Log output to standard output, so the plug-in's log and the UnityPlayer
    // lines for Unity's messages appear in the run.
    ShadowLog.stream = System.out;
    // Robolectric prints every broadcast's receivers on System.err; the run shows the plug-in's log.
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    // For example, -Dmanufacturer=imi makes CommonHelper.imiBox true, because it compares ignoring
    // case. The camera request then goes through the runtime permission dialog.
    String manufacturer = System.getProperty("manufacturer");
    if (manufacturer != null) {
      ShadowBuild.setManufacturer(manufacturer);
    }
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    PermissionRequester requester = PermissionRequester.newInstance(activity);
    // Set before any device is attached, so the attach events already have a Unity object and
    // method to go to.
    requester.setUnityMsgHandler("ImiDevice", "OnDeviceEvent");

    List<UsbDevice> devices = new ArrayList<>();
    // Each comma-separated spec is vid:pid:name with vid and pid in hex. For example,
    // 2dbb:0201:/dev/bus/usb/001/003 gives vid 11707 and pid 513. The limit of 3 keeps any further
    // colons in the name. The empty default splits into one empty spec, which is skipped.
    for (String spec : System.getProperty("devices", "").split(",")) {
      if (!spec.isEmpty()) {
        String[] parts = spec.split(":", 3);
        devices.add(attach(Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16), parts[2]));
      }
    }

    // Counted after every device is attached, so the count covers all of them.
    int sensors = requester.getConnectedSensorNum();
    System.out.println("getConnectedSensorNum: " + sensors);
    System.out.println("getConnectedCameraNum: " + requester.getConnectedCameraNum());
    for (int i = 0; i < sensors; i++) {
      System.out.println("getConnectedSensorType(" + i + "): " + requester.getConnectedSensorType(i));
    }
    System.out.println("getApiLevel: " + requester.getApiLevel());
    System.out.println("readyToUseUVC: " + requester.readyToUseUVC());
    System.out.println("mjpegDecoderExist: " + requester.mjpegDecoderExist());
    System.out.println("avcDecoderExist: " + requester.avcDecoderExist());
    System.out.println("supportGLES3: " + requester.supportGLES3());

    for (int i = 0; i < sensors; i++) {
      System.out.println("requestPermission(callback, " + i + ")");
      requester.requestPermission(callback, i);
      // Idling delivers the broadcast that UsbDialog sent, so each callback line prints under its
      // own request.
      idle();
    }
    System.out.println("requestCameraPermission(callback)");
    requester.requestCameraPermission(callback);
    idle();
    // The result is null when no activity was started, as happens when the device is not an imi
    // box.
    IntentForResult runtimeDialog = shadowOf(activity).getNextStartedActivityForResult();
    if (runtimeDialog != null) {
      answerRuntimeDialog(runtimeDialog);
    }

    // Detaches only the first device, to show one detach event before shutdown.
    if (!devices.isEmpty()) {
      detach(devices.get(0));
    }
    requester.shutdown();
  }

  /**
   * The device is added without permission, so each request goes through UsbDialog.
   */
  private UsbDevice attach(int vid, int pid, String name) {
    UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0",
        new UsbConfiguration[0], null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override public String getSerial(String packageName) {
            return "";
          }
        });
    System.out.println(String.format("attach %04x:%04x %s", vid, pid, name));
    // The device goes into the shadow's list before the broadcast, so the list already holds it
    // when the plug-in handles the attach.
    shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    return device;
  }

  private void detach(UsbDevice device) {
    System.out.println("detach " + device.getDeviceName());
    shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(device);
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
  }

  private void broadcast(String action, UsbDevice device) {
    activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    // Without idling, the broadcast would still be queued when the next line runs.
    idle();
  }

  /** The runtime permission dialog of an imi box, answered for every permission it lists. */
  private void answerRuntimeDialog(IntentForResult dialog) {
    String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    // One result for each listed permission, all with the same answer. The names are sent back so
    // the result matches the request.
    int[] results = new int[names.length];
    Arrays.fill(results, GRANT ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    System.out.println("permission dialog for " + Arrays.toString(names) + ": " + (GRANT ? "grant" : "deny"));
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  private static void idle() {
    // Runs everything queued on the main looper, which is where broadcasts and activity results
    // are delivered.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
