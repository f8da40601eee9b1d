/*
 * Asks for the CAMERA and READ_EXTERNAL_STORAGE runtime permissions that are still missing when
 * the framework creates this fragment's view, then reports the outcome to the handler given by
 * setMsgHandler. Each report is a CallbackMessage tagged with CAMERA_FLAG:
 * CAMERA_PERMISSION_GRANTED at once if nothing is missing, or the result that arrives later in
 * onRequestPermissionsResult. setMsgHandler has to be called before the view is created, because
 * both reporting paths dereference the handler.
 */
package com.drarelio.imipm;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PermissionFragment extends Fragment {

  /**
   * onRequestPermissionsResult only reports results that carry this code.
   */
  public final static int PERMISSION_REQUEST_CODE = 7;
  /**
   * Set after the first real check, so later calls return at once and each fragment instance asks
   * at most once.
   */
  private boolean mAskedPermission = false;
  private PermissionRequester.MessageHandler mMainHandler;
  private static final String[] REQUIRED_PERMISSIOS = new String[] {
          android.Manifest.permission.CAMERA,
          android.Manifest.permission.READ_EXTERNAL_STORAGE,
  };


  public void setMsgHandler(PermissionRequester.MessageHandler handler){
    mMainHandler = handler;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    checkRequiredPermissions();
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  public void checkRequiredPermissions() {

    // Below API 23 permissions are granted at install, so nothing is requested and no message is
    // sent.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mAskedPermission) {
      return ;
    }
    ArrayList<String> requiredPermissions = new ArrayList<>();
    for (String per: REQUIRED_PERMISSIOS) {
      if (getActivity().checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
        requiredPermissions.add(per);
      }
    }

    if (requiredPermissions.size() > 0) {
      boolean showRationale = false;
      for (String per: requiredPermissions) {
        showRationale = shouldShowRequestPermissionRationale(per);
        if (showRationale)
          break;
      }
      // The outcome is not reported here; it arrives asynchronously in onRequestPermissionsResult.
      requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]),
          PERMISSION_REQUEST_CODE);
    } else{
      // Everything is already granted, so success is reported synchronously, within this call.
      CallbackMessage msg = new  CallbackMessage();
      msg.deviceFlag = PermissionRequester.CAMERA_FLAG;
      msg.what = PermissionRequester.CAMERA_PERMISSION_GRANTED;
      msg.usbfsname = "";
      mMainHandler.handleMessage(msg);
    }

    mAskedPermission = true;
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_REQUEST_CODE) {
      // Every result must be granted; an empty grantResults array (a cancelled request) is a
      // denial.
      boolean granted = grantResults.length > 0;
      for (int i : grantResults) {
        if (i != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
      CallbackMessage msg = new  CallbackMessage();
      msg.deviceFlag = PermissionRequester.CAMERA_FLAG;
      // Any single denied result turns the whole request into PERMISSION_DENIED.
      msg.what = granted ? PermissionRequester.CAMERA_PERMISSION_GRANTED : PermissionRequester.PERMISSION_DENIED;
      msg.usbfsname = "";
      mMainHandler.handleMessage(msg);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
