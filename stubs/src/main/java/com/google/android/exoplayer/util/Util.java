// Stand-in for ExoPlayer r1 (not served here): SDK level and the player's user agent.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

public final class Util {

  public static final int SDK_INT = Build.VERSION.SDK_INT;

  private Util() {}

  /** "app/versionName (Linux;Android release) ExoPlayerLib/1.4". */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      versionName = "?";
    }
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
        + ") ExoPlayerLib/1.4";
  }
}
