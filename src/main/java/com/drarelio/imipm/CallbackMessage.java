/*
 * Mutable record that carries one permission or device attach/detach event to a
 * PermissionRequester.MessageHandler; each sender fills only the fields its event needs.
 */
package com.drarelio.imipm;

import android.hardware.usb.UsbDevice;

public  class CallbackMessage {
  public int what;
  /**
   * @see PermissionHelper.ImiDeviceState
   */
  public int deviceState;
  /**
   * @see PermissionHelper.ImiSensorType
   */
  public int deviceType;
  public int deviceFlag;
  public int fd;
  public int vid;
  public int pid;
  public int busnum ;
  public int devnum;
  public String  usbfsname;
  public UsbDevice usbDevice;
}
