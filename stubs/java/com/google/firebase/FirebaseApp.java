/* Stand-in for Firebase (com.google.firebase.FirebaseApp), Google's service, not rebuilt:
 * there is no Firebase project to connect to, so initializing does nothing. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static void initializeApp(Context context) {
    }
}
