/*
 * Starts the Capacitor bridge activity with the widget bridge plugin registered.
 */
package nu.zenberio.droppen;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge and loads its plugins.
    registerPlugin(WidgetBridgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
