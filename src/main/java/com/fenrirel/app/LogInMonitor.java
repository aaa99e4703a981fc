/*
 * Returns the app to the login screen with CLEAR_TOP, clearing activities above it, then ends the
 * process with exit status 1.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;

public class LogInMonitor {

  public static void Action(Context pContext) {
    Intent nextScreen = new Intent(pContext, com.fenrirel.app.LogInActivity.class);
    nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    pContext.startActivity(nextScreen);
    System.exit(1);
    isEnterBackground = false;

  }

  public static boolean isEnterBackground;


}
