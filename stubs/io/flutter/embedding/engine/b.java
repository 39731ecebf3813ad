// Stand-in for the Flutter engine, which no registry here serves. d().b() gives its messenger,
// which carries a method call to the handler registered for the call's channel and its answer back.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import n.a.d.a.j_2;
import n.a.d.a.k_2;

public class b {

    private final Executor executor = new Executor();

    public Executor d() {
        return executor;
    }

    public static class Executor {

        private final Messenger messenger = new Messenger();

        public Messenger b() {
            return messenger;
        }
    }

    public static class Messenger {

        private final Map<String, k_2.c> handlers = new HashMap<>();

        public void setHandler(String channel, k_2.c handler) {
            handlers.put(channel, handler);
        }

        /**
         * As the Dart side sees it: a channel with no handler is not implemented, and a handler
         * that throws answers an error.
         */
        public void send(String channel, j_2 call, k_2.d reply) {
            k_2.c handler = handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.a(call, reply);
            } catch (RuntimeException e) {
                // The details are null here, where Flutter's MethodChannel passes the stack trace.
                reply.error("error", e.getMessage(), null);
            }
        }
    }
}
