/*
 * Captures query parameters from the intent that launched the activity into static fields. Until a
 * saved flag shows that a verification answer has already arrived, it also polls an HTTP endpoint
 * on a background thread to learn and store an install channel. initDeepLink must run first: it
 * stores the activity and package name, reads the link parameters, and opens the shared
 * preferences that both the poll loop and getDeepLinkInstallChannel use. It starts polling only
 * when the saved flag is false. The static getters return the captured values, and the clean
 * methods blank them so a caller can mark a link as used.
 */
package com.pridelor.commonlib.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginDeepLink {
  private static final String LOG_TAG = "DeepLink";
  
  /**
   * Preference key for the boolean that, once true, stops polling on this and every later launch.
   */
  public final String DL_KEY_State = "deeplink_state";
  /**
   * Preference key under which the channel from a state 1 answer is saved; it is static so the
   * static getter can read it.
   */
  public static final String DL_KEY_InstallChannel = "deeplink_installchannel";
  public final String PREFS_NAME = "deeplink_prefs";
  /**
   * Static so getDeepLinkInstallChannel can reach it; it is assigned only in initDeepLink and
   * stays null until that runs.
   */
  private static SharedPreferences mPreferences;
  /**
   * Loop condition for the poll thread: loaded from preferences in initDeepLink and set true by
   * the thread once a response carries a state.
   */
  private boolean DeepLinkState = false;

  /**
   * Each of these four starts empty and takes its query parameter's value when a link with data is
   * seen; getQueryParameter returns null for a parameter the link lacks.
   */
  public static String DeepLink_UserInfo = "";
  public static String DeepLink_Code = "";
  public static String DeepLink_Channel = "";
  public static String DeepLink_FriendInviteCode = "";

  /**
   * Lets the first request go out at once, while each later pass sleeps 2 seconds first.
   */
  private int requestTimes = 0;
  
  public Activity activity = null;
  private String packageName = "";
  private String productName = "winningvideopoker";

  private static PluginDeepLink instance;

  /**
   * Creates the shared instance on first call and returns that same object afterwards.
   */
  public static PluginDeepLink getInstance()
  {
    if(instance == null)
    {
      instance = new PluginDeepLink();
    }
    return instance;
  }
  
  public void initDeepLink(Activity activity, String packageName)
  {
    this.activity = activity;
    this.packageName = packageName;
    // Must follow the assignment of activity above, because it reads that activity's intent.
    getDataFromDeepLink();
    
    // Has to be set before postBackDeepLink starts, since the poll thread writes through it.
    mPreferences = this.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    DeepLinkState = mPreferences.getBoolean(DL_KEY_State,false);
    if(DeepLinkState == false)
    {
      postBackDeepLink();
    }
  }
  
  public void getDataFromDeepLink()
  {
    Uri data;
    try {
      // A plain launch has no data URI and leaves the fields unchanged; opaque URIs make
      // getQueryParameter throw, and the catch below logs that.
      data = activity.getIntent().getData();
      if (data == null) {
        return;
      }
      DeepLink_UserInfo = data.getQueryParameter("userInfo");
      DeepLink_Code = data.getQueryParameter("code");
      DeepLink_Channel = data.getQueryParameter("channel");
      DeepLink_FriendInviteCode = data.getQueryParameter("friendInviteCode");
    } catch (Exception e) {
      Log.e(LOG_TAG, "getDataFromDeepLink: ", e);
    }
  }
  
  // Polls the verification server every 2 seconds until it answers with a state.
  private void postBackDeepLink() {
  // Runs on its own thread because the loop blocks on network I/O and sleeps; an interrupt during
  // the sleep ends polling without setting the flag.
  new Thread(new Runnable() {
    public void run() {
      while (DeepLinkState == false)
      {
        if (requestTimes > 0) {
          try{
            Thread.sleep(2000L);
          }catch (InterruptedException e) {
            break;
          }
        }
        try {
          requestTimes += 1;
          // The query sends the product name, the package name from initDeepLink, the device type
          // and the Android release.
          String urlStr = "https://dl.verify-service.example/verifydeeplink.php?appname="+ productName + "&packagename="+ packageName +"&device=Android&version="+Build.VERSION.RELEASE;
          URL url = new URL(urlStr);
          HttpURLConnection connection = (HttpURLConnection)url.openConnection();
          connection.setRequestMethod("GET");
          connection.setRequestProperty("User-DeepLink", "User-DeepLink");
          // A 4xx or 5xx status makes getInputStream throw an IOException, which is caught below,
          // so the loop simply tries again on the next pass.
          connection.getResponseCode();
          
          BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          String inputLine;
          StringBuffer response = new StringBuffer();
          while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
          }
          in.close();
          try
          {
            JSONObject result = new JSONObject(response.toString());
            // Any answer with a state ends polling, whatever its value: {"state":0} stops with
            // nothing stored, while {"state":1,"channel":"x"} also saves "x". A body that is not
            // JSON, or has no state, leaves the flag false and the loop retries.
            if (result.has("state"))
            {
              int state = result.getInt("state");
              if (state == 1) {
                if (result.has("channel")) {
                  String channel = result.getString("channel");
                  SharedPreferences.Editor editor = mPreferences.edit();
                  editor.putString(DL_KEY_InstallChannel, channel);
                  editor.commit();
                }
              }
              DeepLinkState = true;
              SharedPreferences.Editor editor = mPreferences.edit();
              editor.putBoolean(DL_KEY_State, DeepLinkState);
              editor.commit();
            }
          }
          catch (JSONException localJSONException) {}
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        } catch (ProtocolException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }).start();
}
  

  public static String getDeepLinkUserInfo(){
    Log.d(LOG_TAG, "getDeepLinkUserInfo: " + DeepLink_UserInfo);
    return DeepLink_UserInfo;
  }

  public static String getDeepLinkFriendInviteCode(){
    Log.d(LOG_TAG, "getDeepLinkFriendInviteCode: " + DeepLink_FriendInviteCode);
    return DeepLink_FriendInviteCode;
  }

  public static String getDeepLinkCode(){
    Log.d(LOG_TAG, "getDeepLinkCode: " + DeepLink_Code);
    return DeepLink_Code;
  }

  public static String getDeepLinkChannel(){
    Log.d(LOG_TAG, "getDeepLinkChannel: " + DeepLink_Channel);
    return DeepLink_Channel;
  }

  public static String getDeepLinkInstallChannel(){
    Log.d(LOG_TAG, "getDeepLinkInstallChannel: " + DL_KEY_InstallChannel);
    // Returns the saved channel, or "" if none was stored; it depends on initDeepLink having
    // opened the preferences.
    return mPreferences.getString(DL_KEY_InstallChannel, "");
  }

  /**
   * Clears code and channel together, but leaves user info alone; the invite code has its own
   * clean method.
   */
  public static void cleanDeepLinkCode(){
    Log.d(LOG_TAG, "cleanDeepLinkCode");
    DeepLink_Code = "";
    DeepLink_Channel = "";
  }

  public static void cleanDeepLinkFriendInviteCode(){
    Log.d(LOG_TAG, "cleanDeepLinkFriendInviteCode");
    DeepLink_FriendInviteCode = "";
  }

}
