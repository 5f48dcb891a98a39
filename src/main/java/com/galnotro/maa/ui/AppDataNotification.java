/*
 * Shows a blocking alert after a data load ended with failures, letting the user retry or, when
 * allowed, give up. show receives the success mask. Retry passes it back to MainActivity's
 * AppDataLoader, which reloads only the missing calls, while Cancel stores ALL under appDataCalls.
 */
package com.galnotro.maa.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Call;

public class AppDataNotification {
  private Dialog mDialog;

  public void show(final Context context, final int calls) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.app_name);
    // Not cancelable, so the dialog closes only through one of its buttons.
    builder.setCancelable(false);
    // Cancelling is only offered when no mandatory call is missing
    boolean mandatory = false;
    // A call is missing when its flag is clear in calls. For example, calls = ALL & ~VENUES leaves
    // mandatory false, so Cancel is offered; any mask missing EVENT, which is mandatory, shows
    // only Retry.
    for (Call call : AppDataLoader.CALLS) {
      if ((call.flag & calls) == 0) {
        mandatory |= call.mandatory;
      }
    }
    String message = App.getContext().getString(R.string.data_loading_error);
    builder.setMessage(message);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            MainActivity mainActivity = getActivityFromContext(context);
            mainActivity.appDataLoader.show(mainActivity, calls);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            // Cancel records every call as done, so the stored mask no longer shows which calls
            // failed.
            App.getSharedPreferences().edit().putInt("appDataCalls", AppDataLoader.ALL).commit();
            break;
        }
      }
    };
    builder.setPositiveButton(R.string.retry, listener);
    if (!mandatory)
      builder.setNegativeButton(R.string.cancel, listener);
    mDialog = builder.create();
    mDialog.show();
  }

  public void dismiss() {
    if (mDialog != null)
      mDialog.dismiss();
  }

  private MainActivity getActivityFromContext(Context context) {
    if (context instanceof MainActivity)
      return (MainActivity) context;
    else if (context instanceof ContextWrapper) {
      return (MainActivity) ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
