// Stand-in for Firebase Messaging's intent handler (EnhancedIntentService.handleIntent).
package messaging;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
