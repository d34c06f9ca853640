// Stand-in for the Facebook SDK's CallbackManager: no Facebook callbacks exist, so results are logged and left unhandled.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> {
                Log.d("CallbackManager", "onActivityResult " + requestCode + "/" + resultCode + " not handled");
                return false;
            };
        }
    }
}
