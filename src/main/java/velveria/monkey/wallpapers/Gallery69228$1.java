package velveria.monkey.wallpapers;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Button listener for the storage permission explanation dialog.
 */
final class Gallery69228$1 implements DialogInterface.OnClickListener {
   final Gallery69228 activity;

   Gallery69228$1(Gallery69228 gallery) {
      this.activity = gallery;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(which) {
      // -2 is the negative button, which just closes. -1 is the positive button, which asks for
      // the permission.
      case -2:
         return;
      case -1:
         ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.activity.permissionRequestCode);
         return;
      default:
      }
   }
}
