package ru.gallatec.chameleon;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before BridgeActivity builds the bridge in super.onCreate.
    registerPlugin(ChameleonAttachmentPlugin.class);
    registerPlugin(ChameleonPushBridgePlugin.class);
    registerPlugin(ChameleonUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
  }

  /** Also receives the launch intent: BridgeActivity hands it here once the bridge has loaded. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    ChameleonPushBridgePlugin.captureIntent(intent);
  }
}
