/* Stand-in for Firebase Instance ID's InstanceIdResult, Google's service, not rebuilt. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
