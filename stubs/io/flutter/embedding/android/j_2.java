// Stand-in for the Flutter engine's activity base, which no registry here serves: an Activity
// that makes an engine when it is created and hands it to the a(engine) hook.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.b;

public class j_2 extends Activity {

    private b engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new b();
        a(engine);
    }

    /**
     * The hook where a subclass registers its channels.
     */
    public void a(b flutterEngine) {
    }

    /**
     * The engine made in onCreate; the Dart side sends its calls through it.
     */
    public b engine() {
        return engine;
    }
}
