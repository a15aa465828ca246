/*
 * Gets a token from a login app on the device and passes it to native code. authenticate picks the
 * host, then starts the messenger app's activity for a result. handleResponse, fed that activity's
 * result, either passes the "key" extra to authenticationGranted or tries the launcher app
 * instead. If that also fails it calls authenticationFailed. The static authState records which
 * app was tried, so handleResponse only acts after authenticate has run.
 */
package com.quadevel.lynx;

import android.app.Activity;
import android.content.Intent;

public class CleverLiveAuthentication {

    private static final int NO_AUTHENTICATION_PERFORMED = 0;
    private static final int ATTEMPTED_AUTH_WITH_CLEVER_MESSAGE = 1;
    private static final int ATTEMPTED_AUTH_WITH_CLEVER_LAUNCHER = 2;
    private static final int AUTHENTICATION_GRANTED = 3;

    private static final String clevermessage_packagename = "com.sedao.sedaolive.messenger";
    private static final String cleverlauncher_packagename = "com.sedao.sedaolive.login";
    private static final String launchclassname = "com.sedao.sedaolive.login.DataActivity";
    private static final int startActivityRequest = 1025;

    public static native void authenticationGranted(String token);

    public static native void authenticationFailed();

    /**
     * Holds the app last launched. While it is still 0 or already 3, handleResponse ignores a
     * failed result.
     */
    private static int authState = NO_AUTHENTICATION_PERFORMED;

    /**
     * Sent to the login app as the "host" extra and overwritten by each authenticate call.
     */
    static private String hostName = "api-nightly.service.example";

    private static LynxActivity getActivity(){
        return LynxActivity.getActivity();
    }

    /**
     * Environment 1 gives the beta host, 2 the nightly host, and any other value, such as 0 or 5,
     * the production host.
     */
    static private String getHostName(int environment) {
        if (environment == 1) {
            return "api-beta.service.example";
        } else if (environment == 2) {
            return "api-nightly.service.example";
        } else {
            return "api.service.example";
        }
    }

    /**
     * Both apps get the same activity class name; only the package differs. Without an activity
     * nothing is launched, so no response arrives and authState keeps its attempted value.
     */
    private static void authenticateWithService(String packagename, String classname) {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setClassName(packagename, classname);
            intent.putExtra("host", hostName);
            LynxActivity.startIntentForResult(intent, startActivityRequest);
        } else {
            LynxLogger.log("lynx.auth.cleverlive", "authenticate error: no activity");
        }
    }

    private static void authenticateWithCleverLauncher() {
        // The state is set before launching so that handleResponse knows which app answered.
        authState = ATTEMPTED_AUTH_WITH_CLEVER_LAUNCHER;
        authenticateWithService(cleverlauncher_packagename, launchclassname);
    }

    private static void authenticateWithCleverMessage() {
        authState = ATTEMPTED_AUTH_WITH_CLEVER_MESSAGE;
        authenticateWithService(clevermessage_packagename, launchclassname);
    }

    static public void authenticate(int environment) {
        hostName = getHostName(environment);
        LynxLogger.log("lynx.auth.cleverlive", "attempting to authenticate user with cleverlive service using hostname: " + hostName);
        authenticateWithCleverMessage();
    }

    static public void handleResponse(int requestCode, int resultCode, Intent data) {
        // Success needs both RESULT_OK and a non-null "key". An OK result without a key falls
        // through to the fallback just like a failure.
        if (resultCode == Activity.RESULT_OK) {
            String licenseKey = data.getStringExtra("key");
            if (licenseKey != null) {
                authState = AUTHENTICATION_GRANTED;
                LynxLogger.log("lynx.auth.cleverlive", "cleverlive token received from local service");
                authenticationGranted(licenseKey);
                return;
            }
        }
        
        // Fall back from the messenger app to the launcher app before giving up
        if (authState == ATTEMPTED_AUTH_WITH_CLEVER_MESSAGE) {
            LynxLogger.log("lynx.auth.cleverlive", "clevermessage auth failed, trying clever launcher");
            authenticateWithCleverLauncher();
        } else if (authState == ATTEMPTED_AUTH_WITH_CLEVER_LAUNCHER) {
            LynxLogger.log("lynx.auth.cleverlive", "cleverlive authentication failed");
            authenticationFailed();
        }
    }
}
