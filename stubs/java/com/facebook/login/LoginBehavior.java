// Stand-in for the Facebook SDK's com.facebook.login.LoginBehavior.
package com.facebook.login;

public enum LoginBehavior { NATIVE_WITH_FALLBACK, WEB_ONLY, DEVICE_AUTH, WEB_VIEW_ONLY }
