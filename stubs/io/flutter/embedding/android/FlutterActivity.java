// Stand-in for the Flutter embedding's FlutterActivity (not served here): an Activity that gets its engine from
// provideFlutterEngine in onCreate and lets it go in onDestroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null && shouldDestroyEngineWithHost()) {
            flutterEngine.destroy();
        }
        flutterEngine = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return new FlutterEngine(context);
    }

    public boolean shouldDestroyEngineWithHost() {
        return true;
    }
}
