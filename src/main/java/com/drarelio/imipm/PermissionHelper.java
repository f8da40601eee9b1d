/*
 * Tracks USB depth sensors and cameras chosen by vendor and product ID, obtains USB permission for
 * them, opens their connections and reports each event as a CallbackMessage to the handler given
 * at construction. The constructor registers one receiver for attach, detach and this package's
 * own permission-result action; a grant arriving there, or a device that already has permission,
 * leads to openConnection, which stores the connection in mHasPermissions and sends its file
 * descriptor. Detach closes and drops the stored connection, and shutdown closes all of them and
 * unregisters the receiver, so shutdown must follow use.
 */
package com.drarelio.imipm;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PermissionHelper {
  /**
   * Ordinals, 0 for DISCONNECTED and 1 for CONNECTED, are what msg.deviceState carries.
   */
  public enum ImiDeviceState {
    DISCONNECTED,
    CONNECTED
  }

  /**
   * Ordinals (A100 0, A100M 1, SonixAp 2) are what msg.deviceType and getConnectedSensorType hand
   * out, so reordering changes the numbers receivers see.
   */
  public enum ImiSensorType {
    A100, A100M, SonixAp
  }

  private Context context;
  private PermissionRequester.MessageHandler mMainHandler = null;
  /**
   * The same string filters the receiver and builds the PendingIntent, so permission results come
   * back only to this helper's receiver.
   */
  private String mUsbPermissionAct = null;
  private UsbBroadcastReceiver mUsbReceiver = null;
  private UsbManager mUsbManager = null;
  /**
   * Open connections keyed by getDeviceKey; these are closed on detach or shutdown, and changes go
   * through updatePermission under a lock on this array.
   */
  private final SparseArray<UsbDeviceConnection> mHasPermissions = new SparseArray<>();
  /**
   * Makes the cleanup in shutdown run at most once.
   */
  private boolean destroyed;
  private int retryCount = 0;


  public PermissionHelper(Context context , PermissionRequester.MessageHandler mMainHandler) {
    this.context = context;
    this.mMainHandler = mMainHandler;
    // Example: for a package "a.b" the action is "a.b.USB_PERMISSION".
    mUsbPermissionAct = context.getPackageName() + ".USB_PERMISSION";
    mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

    mUsbReceiver = new UsbBroadcastReceiver();
    IntentFilter filter = new IntentFilter(mUsbPermissionAct);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    // The registration lasts until shutdown unregisters it.
    this.context.registerReceiver(mUsbReceiver, filter);

    destroyed = false;
  }

  /**
   * sensorOrder indexes the filtered sensor list, whose order follows UsbManager's device map; an
   * index past its end only logs and sends no message.
   */
  public void requestPermission(int sensorOrder) {
    List<UsbDevice> connectedSensors = getSensorList(PermissionRequester.SENSOR_FLAG);
    if (connectedSensors.size() > sensorOrder) {
      UsbDevice sensor = connectedSensors.get(sensorOrder);
      requestDevicePermission(sensor);
    } else {
      Log.i(PermissionRequester.TAG, "sensors list is null");
    }
  }

  public boolean imiBox() {
    return CommonHelper.imiBox();
  }

  /**
   * Only the first matching camera is ever asked for.
   */
  public void requestCameraPermission() {
    List<UsbDevice> connectedCameras = getSensorList(PermissionRequester.CAMERA_FLAG);
    if (connectedCameras.size() > 0) {
      UsbDevice camera = connectedCameras.get(0);
      requestDevicePermission(camera);
    } else {
      Log.i(PermissionRequester.TAG, "camera list is null");
    }
  }

  public int getConnectedCameraNum() {
    return getSensorList(PermissionRequester.CAMERA_FLAG).size();
  }

  public int getConnectedSensorNum() {
    return getSensorList(PermissionRequester.SENSOR_FLAG).size();
  }

  /**
   * sensorOrder must lie in 0..getConnectedSensorNum()-1, as List.get is called without a check.
   * Every device in the sensor list passes the A100 or A100M test in getSensorType, so the result
   * here is 0 or 1.
   */
  public int getConnectedSensorType(int sensorOrder) {
    List<UsbDevice> connectedSensors = getSensorList(PermissionRequester.SENSOR_FLAG);
    UsbDevice device = connectedSensors.get(sensorOrder);
    ImiSensorType deviceType = getSensorType(device);
    return deviceType == null ? -1 : deviceType.ordinal();
  }

  /**
   * Dispatches on the intent action: a permission result opens or rejects the device, while attach
   * and detach are forwarded as state messages.
   */
  private class UsbBroadcastReceiver extends BroadcastReceiver {
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (mUsbPermissionAct.equals(action)) {
        // Locks the receiver instance; the connection map has its own lock in updatePermission.
        synchronized (this) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          // A missing grant extra counts as a denial.
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            Log.i(PermissionRequester.TAG, "permission granted for device " + device);
            // A grant without a device ends here and sends no message.
            if (device == null) {
              return;
            }
            openConnection(device);
          } else {
            Log.i(PermissionRequester.TAG, "permission denied for device " + device.toString());
            CallbackMessage msg = new CallbackMessage();
            msg.what = PermissionRequester.PERMISSION_DENIED;
            // A device outside the known ID sets gets flag -1.
            msg.deviceFlag = getDeviceFlag(getSensorType(device));
            mMainHandler.handleMessage(msg);
          }
        }
      } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        processAttach(device);
      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        processDetached(device);
      }
    }
  }

  private void processDetached(UsbDevice device) {
    ImiSensorType sensorType = getSensorType(device);
    int deviceFlag = getDeviceFlag(sensorType);
    // Any stored connection for this device is closed and removed, whatever the device type.
    updatePermission(null, device.getDeviceName(), device.getProductId(), device.getVendorId(),
        false);
    // Only A100 and A100M reach this message, so sensorType is non-null when ordinal() runs;
    // camera and unknown devices are detached silently.
    if (deviceFlag == PermissionRequester.SENSOR_FLAG) {
      CallbackMessage msg = new CallbackMessage();
      msg.what = PermissionRequester.DEVICE_DISCONNECTED;
      msg.deviceType = sensorType.ordinal();
      msg.deviceState = ImiDeviceState.DISCONNECTED.ordinal();
      msg.deviceFlag = deviceFlag;
      mMainHandler.handleMessage(msg);
    }
  }

  /**
   * Attach only announces A100 and A100M sensors; it neither requests permission nor opens a
   * connection.
   */
  private void processAttach(UsbDevice device) {
    ImiSensorType sensorType = getSensorType(device);
    int deviceFlag = getDeviceFlag(sensorType);
    if (deviceFlag == PermissionRequester.SENSOR_FLAG) {
      CallbackMessage msg = new CallbackMessage();
      msg.what = PermissionRequester.DEVICE_CONNECTED;
      msg.deviceType = sensorType.ordinal();
      msg.deviceState = ImiDeviceState.CONNECTED.ordinal();
      msg.deviceFlag = deviceFlag;
      mMainHandler.handleMessage(msg);
    }
  }

  /**
   * the device is sensor or camera ?
   */
  private int getDeviceFlag(ImiSensorType sensorType) {
    // Example: A100M gives SENSOR_FLAG (0x103), SonixAp gives CAMERA_FLAG (0x01), and null gives
    // -1.
    if (sensorType == ImiSensorType.A100 || sensorType == ImiSensorType.A100M) {
      return PermissionRequester.SENSOR_FLAG;
    } else if (sensorType == ImiSensorType.SonixAp) {
      return PermissionRequester.CAMERA_FLAG;
    }
    return -1;
  }

  /**
   * Returns null for any device outside the ID sets below. Example: vendor IMI_DEVICE_VID_11707
   * with product IMI_CAMERA_PID_513 is SonixAp, but IMI_DEVICE_VID with that product is null,
   * since the camera matches only the first vendor.
   */
  private ImiSensorType getSensorType(UsbDevice device) {
    int vendorId = device.getVendorId();
    int productId = device.getProductId();

    // Both vendors share the sensor PIDs, as in getSensorList: 0x0101 and 0x01 are A100, 0x02 is
    // A100M.
    if ((vendorId == PermissionRequester.IMI_DEVICE_VID
        || vendorId == PermissionRequester.IMI_DEVICE_VID_11707)
        && (productId == PermissionRequester.IMI_DEVICE_PID_257
        || productId == PermissionRequester.IMI_DEVICE_PID_1)) {
      return ImiSensorType.A100;
    } else if ((vendorId == PermissionRequester.IMI_DEVICE_VID
        || vendorId == PermissionRequester.IMI_DEVICE_VID_11707)
        && productId == PermissionRequester.IMI_DEVICE_PID_2) {
      return ImiSensorType.A100M;
    } else if (vendorId == PermissionRequester.IMI_DEVICE_VID_11707
        && productId == PermissionRequester.IMI_CAMERA_PID_513) {
      return ImiSensorType.SonixAp;
    }
    return null;
  }

  /**
   * open device connection , generally some resource are created here , firstly open the
   * connection and then release it . reference {@code updatePermission()}
   */
  private void openConnection(UsbDevice device) {
    UsbDeviceConnection deviceConn = mUsbManager.openDevice(device);
    CallbackMessage msg = new CallbackMessage();
    int deviceFlag = getDeviceFlag(getSensorType(device));
    msg.deviceFlag = deviceFlag;
    switch (deviceFlag) {
      case PermissionRequester.SENSOR_FLAG:
        if (deviceConn == null) {
          msg.what = PermissionRequester.PERMISSION_DENIED;
        } else {
          msg.what = PermissionRequester.SENSOR_PERMISSION_GRANTED;
          updatePermission(deviceConn, device.getDeviceName(), device.getProductId(),
              device.getVendorId(), true);
          // The connection stays open and owned by mHasPermissions; the callback receives only its
          // descriptor.
          msg.fd = deviceConn.getFileDescriptor();
          msg.usbfsname = device.getDeviceName();
          msg.usbDevice = device;
        }
        break;

      case PermissionRequester.CAMERA_FLAG:
        if (deviceConn == null) {
          msg.what = PermissionRequester.PERMISSION_DENIED;
        } else {
          msg.what = PermissionRequester.CAMERA_PERMISSION_GRANTED;
          String name = device.getDeviceName();
          String[] parts = null;
          int busnum = 0;
          int devnum = 0;
          // Expects a name ending in two numeric segments. Example: "/dev/bus/usb/001/003" splits
          // into "", "dev", "bus", "usb", "001", "003", giving busnum 1 and devnum 3.
          if (!TextUtils.isEmpty(name)) {
            parts = name.split("/");
          }
          if (null != parts) {
            busnum = Integer.parseInt(parts[parts.length - 2]);
            devnum = Integer.parseInt(parts[parts.length - 1]);
          }
          // Same example gives "/dev/bus/usb".
          String usbfsname = getUSBFSName(name);

          updatePermission(deviceConn, name, device.getProductId(), device.getVendorId(), true);
          msg.vid = device.getVendorId();
          msg.pid = device.getProductId();
          msg.fd = deviceConn.getFileDescriptor();
          msg.busnum = busnum;
          msg.devnum = devnum;
          msg.usbfsname = usbfsname;
        }
        break;
    }
    mMainHandler.handleMessage(msg);
  }

  /**
   * Joins every segment except the last two with "/": parts[0] "" then "/dev", "/bus", "/usb"
   * gives "/dev/bus/usb". Returns null for an empty name or fewer than three segments.
   */
  private static  String getUSBFSName( String name) {
    String result = null;
    String[] parts = null;
    if (!TextUtils.isEmpty(name)) {
      parts = name.split("/");
    }
    if (null != parts && parts.length > 2) {
      StringBuilder sb = new StringBuilder(parts[0]);
      for (int i = 1; i < parts.length - 2; i++)
        sb.append("/").append(parts[i]);
      result = sb.toString();
    }
    return result;
  }

  /**
   * Closes every stored connection, empties the map and unregisters the receiver, so no more
   * events or permission results arrive. A second call only logs.
   */
  public void shutdown() {
    if (!destroyed) {
      destroyed = true;
      for (int i = 0; i < mHasPermissions.size(); i++) {
        final int key = mHasPermissions.keyAt(i);
        UsbDeviceConnection deviceConnection = mHasPermissions.get(key);
        if (deviceConnection != null) {
          deviceConnection.close();
        }
      }
      mHasPermissions.clear();
      if (context != null) {
        context.unregisterReceiver(mUsbReceiver);
      }
    }
    Log.i(PermissionRequester.TAG, "shutdown: success");
  }

  private boolean hasPermission(UsbDevice device) throws IllegalStateException {
    if (!destroyed) {
      return mUsbManager.hasPermission(device);
    }
    return false;
  }

  /**
   * On grant, stores the connection only if the key is free; an existing entry is kept and the new
   * connection is not stored. On revoke, closes any stored connection and removes the key. Returns
   * hasPermission unchanged.
   */
  private boolean updatePermission(UsbDeviceConnection deviceConn, String name, int pid, int vid,
      final boolean hasPermission) {
    final int deviceKey = getDeviceKey(name, pid, vid);
    synchronized (mHasPermissions) {
      if (hasPermission) {
        if (mHasPermissions.get(deviceKey) == null) {
          mHasPermissions.put(deviceKey, deviceConn);
        }
      } else {
        UsbDeviceConnection connection = mHasPermissions.get(deviceKey);
        if (connection != null) {
          connection.close();
        }
        mHasPermissions.remove(deviceKey);
      }
    }
    return hasPermission;
  }

  private static final int getDeviceKey(String name, int pid, int vid) {
    // The key is the hash of "vid#pid#name", e.g. "11707#513#/dev/bus/usb/001/003", so two devices
    // of the same model keep their own slots.
    return getDeviceKeyName(name, pid, vid).hashCode();
  }

  private static final String getDeviceKeyName(String name, int pid, int vid) {
    final StringBuilder builder = new StringBuilder();
    builder.append(vid);
    builder.append("#");
    builder.append(pid);
    builder.append("#");
    builder.append(name);
    return builder.toString();
  }

  /**
   * With permission already held, openConnection runs and its message is sent synchronously within
   * this call; otherwise the system asks the user and the answer arrives later as a broadcast on
   * mUsbPermissionAct.
   */
  @SuppressLint("NewApi")
  private void requestDevicePermission(UsbDevice device) {
    if (!mUsbManager.hasPermission(device)) {
      PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
          mUsbPermissionAct), 0);
      mUsbManager.requestPermission(device, permissionIntent);
    } else {
      openConnection(device);
    }
  }

  /**
   * Returns a new list each call, in the device map's iteration order. Sensors match either vendor
   * with any of the three sensor products; cameras match only IMI_DEVICE_VID_11707 with
   * IMI_CAMERA_PID_513; any other flag gives an empty list.
   */
  private ArrayList<UsbDevice> getSensorList(int deviceFlag) {
    int vendorId;
    int productId;
    ArrayList<UsbDevice> sensors = new ArrayList<>();
    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
    Iterator<UsbDevice> iterator = deviceList.values().iterator();
    while (iterator.hasNext()) {
      UsbDevice device = iterator.next();
      vendorId = device.getVendorId();
      productId = device.getProductId();
      switch (deviceFlag) {
        case PermissionRequester.SENSOR_FLAG:
          if ((vendorId == PermissionRequester.IMI_DEVICE_VID
              || vendorId == PermissionRequester.IMI_DEVICE_VID_11707)
              && (productId == PermissionRequester.IMI_DEVICE_PID_257
              || productId == PermissionRequester.IMI_DEVICE_PID_1
              || productId == PermissionRequester.IMI_DEVICE_PID_2)) {
            sensors.add(device);
          }
          break;
        case PermissionRequester.CAMERA_FLAG:
          if (vendorId == PermissionRequester.IMI_DEVICE_VID_11707
              && productId == PermissionRequester.IMI_CAMERA_PID_513) {
            sensors.add(device);
          }
          break;
      }
    }
    return sensors;
  }
}
