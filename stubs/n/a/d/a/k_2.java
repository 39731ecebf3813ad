// Stand-in for the Flutter method channel, which no registry here serves.
package n.a.d.a;

import io.flutter.embedding.engine.b;

public class k_2 {

    private final b.Messenger messenger;

    private final String name;

    public k_2(b.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Registers the handler for calls on this channel.
     */
    public void a(c handler) {
        messenger.setHandler(name, handler);
    }

    public interface c {
        void a(j_2 call, d result);
    }

    /**
     * The answer to one call: exactly one of these is called.
     */
    public interface d {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
