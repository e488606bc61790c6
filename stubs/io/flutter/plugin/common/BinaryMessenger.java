// Stand-in for the Flutter engine's messenger (the engine is not served by any registry). It joins
// the channels by name: the host (Dart's side in the real engine) sends calls with send() and hears
// invokeMethod through its Host. Replies and arguments are copied when they are given, as the real
// engine encodes them then.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    /** The host's side: receives what a plug-in invokes on a channel. */
    public interface Host {
        void onInvoke(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Host host;

    public BinaryMessenger(Host host) {
        this.host = host;
    }

    /** Sends a call from the host to the channel's handler; the reply reaches {@code reply}. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, encode(arguments)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.success(encode(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.error(errorCode, errorMessage, encode(errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.notImplemented();
            }
        });
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void toHost(String channel, MethodCall call) {
        host.onInvoke(channel, call);
    }

    /** Copies lists and maps, as the engine's codec would, so later changes don't reach the host. */
    static Object encode(Object value) {
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(encode(item));
            }
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), encode(entry.getValue()));
            }
            return copy;
        }
        return value;
    }
}
