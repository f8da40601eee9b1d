package com.drarelio.imipm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ConfigurationInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Request the USB Permission before initializing the SDK under the Android Platform .
 */
public class PermissionRequester {

  /**
   * These are the values of CallbackMessage.what that MsgHandlerImpl switches on.
   */
  public final static int DEVICE_DISCONNECTED = 0;
  public final static int DEVICE_CONNECTED = 1;
  public final static int PERMISSION_DENIED = 2;
  public final static int CAMERA_PERMISSION_GRANTED = 3;
  public final static int SENSOR_PERMISSION_GRANTED = 4;

  public final static int IMI_DEVICE_VID = 0x9500;
  public final static int IMI_DEVICE_VID_11707 = 0x2dbb;
  public final static int IMI_DEVICE_PID_1 = 0x01;
  public final static int IMI_DEVICE_PID_2 = 0x02;
  public final static int IMI_DEVICE_PID_257 = 0x0101;

  public final static int IMI_CAMERA_PID_513 = 0x0201;

  /**
   * These flags key the callBacks map, so one Callback is kept per device kind and a new request
   * replaces the previous one.
   */
  public final static int CAMERA_FLAG = 0x01;
  /**
   * Distinct from CAMERA_FLAG and from the -1 returned for unknown devices.
   */
  public final static int SENSOR_FLAG = 0x103;
  public final static String TAG = "PermissionRequester";

  private PermissionHelper mPerHelper;
  private Activity mUnityActvity;
  private String unityMsgReceiveGameobj = null;
  private String unityMsgReceiveFun = null;
  private HashMap<Integer, Callback> callBacks;
  private MsgHandlerImpl msgHandler;

  class MsgHandlerImpl implements MessageHandler {
    @Override public void
    handleMessage(CallbackMessage msg) {
      // Looked up before the switch; if no callback is stored for the flag, the grant and denial
      // cases do nothing.
      Callback callback = callBacks.get(msg.deviceFlag);
      switch (msg.what) {
        case DEVICE_CONNECTED:
        case DEVICE_DISCONNECTED:
          // Connect and disconnect events go only to Unity, as "deviceType#deviceState", e.g.
          // "0#1" for an A100 being connected, and are sent only once setUnityMsgHandler has set
          // both names.
          if (unityMsgReceiveGameobj != null  && unityMsgReceiveFun != null){
             if (msg != null){
               UnityPlayer.UnitySendMessage(unityMsgReceiveGameobj, unityMsgReceiveFun, String.valueOf(msg.deviceType) + '#' + msg.deviceState);
             }
          }
          break;
        case PERMISSION_DENIED:
          if (callback != null) {
            callback.onPermissionDenied();
          }
          break;
        case CAMERA_PERMISSION_GRANTED:
          if (callback != null) {
            callback.onCameraPermissionGranted(msg.vid, msg.pid, msg.fd , msg.busnum, msg.devnum  , msg.usbfsname);
          }
          break;
        case SENSOR_PERMISSION_GRANTED:
          if (callback != null) {
            callback.onPermissionGranted(msg.fd ,msg.usbfsname);
          }
          break;
      }
    }
  }

  public interface MessageHandler {
    void handleMessage(CallbackMessage msg);
  }

  public interface SensorEventCallBack {
    void onSensorEvent(int seq, float[] v);
  }

  public interface Callback {
    void onPermissionGranted(int fd,String name);

    void onCameraPermissionGranted(int vid,int pid , int fd , int busnum , int devnum , String name);

    void onPermissionDenied();
  }

  public static PermissionRequester newInstance(Activity unityActivity) {
    return new PermissionRequester(unityActivity);
  }

  public PermissionRequester(Activity unityActivity) {
    mUnityActvity = unityActivity;
    msgHandler = new MsgHandlerImpl();
    callBacks = new HashMap<Integer, Callback>();
    initPermissionHelper();
  }

  /**
   * default request the first sensor rather than camera.
   */
  public void requestPermission(Callback callback) {
    this.requestPermission(callback, 0);
  }

  /**
   * request sensor permission with specific index rather than camera.
   * on Android 6.0 Permission request is not related with {@code Fragment}
   *
   * @param sensorOrder indicate the order of sensors in the connected sensor list
   */
  public void requestPermission(Callback callback, int sensorOrder) {
    // The callback is stored before the request because an already permitted device calls back
    // synchronously.
    callBacks.put(PermissionRequester.SENSOR_FLAG, callback);
    mPerHelper.requestPermission(sensorOrder);
  }

  /**
   * on an imi box the permission request starts with {@code Fragment}
   */
  public void requestCameraPermission(Callback callback) {
    callBacks.put(PermissionRequester.CAMERA_FLAG, callback);
    // On an imi box the camera is reached through the runtime CAMERA permission by way of the
    // fragment, and elsewhere through USB permission.
    if (CommonHelper.imiBox()) {
      Log.i(TAG, "requestCameraPermission: box permission..");
      dynamicRequestCameraPermission();
    } else {
      Log.i(TAG, "requestCameraPermission: uvc permission..");
      mPerHelper.requestCameraPermission();
    }
  }

   /**
   * @param unityMsgReceiveObj The game object that will receive msg
   * @param unityMsgReceiveFun a method of the Game Object that will receive a parameter
   *                      of msg sending from java native
    *                       first string means deviceType;
    *                       second string means deviceState;
   * for further know about msg please refer to {@code Callback}
   */
  public void setUnityMsgHandler(String unityMsgReceiveObj,String unityMsgReceiveFun){
    Log.i(TAG, "setUnityMsgHandler: "+ unityMsgReceiveObj +','+unityMsgReceiveFun);
    this.unityMsgReceiveGameobj = unityMsgReceiveObj;
    this.unityMsgReceiveFun = unityMsgReceiveFun;
  }

  /**
   * @return the number of connected cameras
   */
  public int getConnectedCameraNum() {
    return mPerHelper.getConnectedCameraNum();
  }

  /**
   * @return the number of connected imi sensors
   */
  public int getConnectedSensorNum() {
    return mPerHelper.getConnectedSensorNum();
  }

  /**
   * @param sensorOrder index of the sensor in the connected sensor list
   * @return {@code ImiSensorType} represents the type of passed sensor. -1 represents error
   */
  public int getConnectedSensorType(int sensorOrder) {
      return mPerHelper.getConnectedSensorType(sensorOrder);
  }

  public int getApiLevel() {
    return CommonHelper.getApiLevel();
  }

  public boolean readyToUseUVC() {
    // Java precedence evaluates & before |, so this is (readyToUseUVC and at least one camera) or
    // imiBox; both sides are always evaluated.
    return CommonHelper.readyToUseUVC() & getConnectedCameraNum() > 0 | CommonHelper.imiBox();
  }

  public boolean mjpegDecoderExist() {
    return CommonHelper.mjpegDecoderExist();
  }

  public boolean avcDecoderExist() {
    return CommonHelper.avcDecoderExist();
  }

  /**
   * @return true means supporting gles3. false means not
   */
  public boolean supportGLES3() {
    ActivityManager am =
        (ActivityManager) mUnityActvity.getSystemService(Activity.ACTIVITY_SERVICE);
    ConfigurationInfo info = am.getDeviceConfigurationInfo();

    // reqGlEsVersion holds the major version in the upper 16 bits, so 0x30000 is GLES 3.0.
    return info.reqGlEsVersion >= 0x30000;
  }

  /**
   * shutdown to release resource
   * {@code please}: call it after use
   */
  public void shutdown() {
    mPerHelper.shutdown();
  }

  private void dynamicRequestCameraPermission() {
    if (checkContextNotNull()) {
      FragmentManager fm = mUnityActvity.getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      PermissionFragment pf = new PermissionFragment();
      pf.setMsgHandler(msgHandler);
      // The fragment has no view container; its onCreateView triggers the permission check once
      // the transaction runs.
      ft.add(pf, "unity");
      ft.commit();
    }
  }

  private void initPermissionHelper() {
    mPerHelper = new PermissionHelper(mUnityActvity, msgHandler);
  }

  private boolean checkContextNotNull() {
    return mUnityActvity != null;
  }
}
