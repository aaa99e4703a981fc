/*
 * Base activity for runtime permission requests. requestPermission reports success at once when
 * every permission is already held, and otherwise asks the system for the ones still missing. The
 * system's answer reaches onRequestPermissionsResult, which matches it against the stored request
 * code and calls permissionSuccess or permissionFail, the hooks subclasses override. A failed
 * request can also show a warning dialog that leads to the app's settings page, controlled by the
 * static ShowMissing flag.
 */
package com.fenrirel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MPermissionsActivity extends AppCompatActivity{

    private final String TAG="MPermissions";
   /**
    * Holds the code of the latest request. Answers with any other code are ignored, so a second
    * request made before the first answer replaces the one that gets handled.
    */
   private int REQUEST_CODE_PERMISSION=153;
    /**
     * When true, a failed request shows the warning dialog. The field is static, so setting it
     * once affects every subclass instance.
     */
    public static boolean ShowMissing=false;

    /**
     * 请求权限，在检查和请求权限的时候，做了版本的判断
     */
    public void requestPermission(String[] permissions,int requestID) {
        this.REQUEST_CODE_PERMISSION=requestID;
        if (checkPermissions(permissions)) {
            // Code 2 is special. When everything is already granted, it marks
            // SplashActivity.isGranted and reports success under code 3, so subclasses see 3
            // rather than 2 on this path.
            if (REQUEST_CODE_PERMISSION==2){
                SplashActivity.isGranted= true;
                REQUEST_CODE_PERMISSION=3;
            }
            permissionSuccess(REQUEST_CODE_PERMISSION);
        } else {
            // Only permissions still missing are sent, under the stored code so the callback can
            // recognize the answer.
            List<String> needPermissions = getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(this,
                    needPermissions.toArray(new String[needPermissions.size()]),
                    REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * 检测权限是否申请
     */
    private boolean checkPermissions(String[] permissions) {
        /**
         * 6.0才用动态权限
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Stops at the first missing permission. An empty array returns true because nothing is
        // found missing.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {
                //只要有一个权限没有被授予, 则直接返回 false
                return false;
            }
        }
        return true;
    }

    /**
     * 获取请求权限中需要授权的权限
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is requested again if it is not granted or if the system says a
            // rationale should be shown.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        return needRequestPermissionList;
    }

    /**
     * 系统请求权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty grantResults array passes verifyPermissions, so it is reported as success.
            if (verifyPermissions(grantResults)) {
                if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    // Inside this branch every result is granted, so the flag is set whenever at
                    // least one result exists.
                    SplashActivity.isGranted=true && true;
                }
                permissionSuccess(REQUEST_CODE_PERMISSION);
            } else {
                permissionFail(REQUEST_CODE_PERMISSION);
                // The dialog comes after the failure hook and appears only when ShowMissing is
                // set.
                showTipsDialog();
            }
        }
    }

    /**
     * 确认所有的权限是否都已授权
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示提示对话框
     */
    private void showTipsDialog() {
        if(ShowMissing) {
            // The negative button only dismisses the dialog. The positive one opens this app's
            // system details page, where permissions can be changed by hand.
            new AlertDialog.Builder(this)
                    .setTitle("تحذير")
                    .setMessage("تطبيق الرواد موبايلي لم يحصل على بعض الاذونات الضرورية\n"
                            +"لذلك قد لا يعمل التطبيق بالشكل الصحيح.")
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setPositiveButton("المزيد", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startAppSettings();
                        }
                    }).show();
        }
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * 权限获取成功后的回调
     */
    public void permissionSuccess(int requestCode) {
        // The default hooks only log. Subclasses override them to act on the request code.
        Log.d(TAG, "Get permission successfully=" + requestCode);
    }

    public void permissionFail(int requestCode) {
        Log.d(TAG, "Failed to get permission=" + requestCode);
    }

}
