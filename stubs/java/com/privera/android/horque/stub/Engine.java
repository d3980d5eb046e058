package com.privera.android.horque.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's native engine, which is not part of this repository: stubs/engine/engine.c
 * hands every native method of NativeBindings to {@link #call}, which prints it as
 * "engine <- Name arg, arg, ..." and keeps it for tests. IsDevServer answers {@link #devServer}
 * (false), IsConsumable true, At "", HTTPPostData keeps the bytes and answers {@link #acceptData}
 * (true); HTTPPostComplete prints the status and the body kept for that request.
 */
public final class Engine {
    /** Every call received, as printed, oldest first. */
    public static final List<String> calls = new ArrayList<>();
    public static volatile boolean devServer = false;
    public static volatile boolean acceptData = true;
    private static final Map<Long, ByteArrayOutputStream> bodies = new HashMap<>();

    private Engine() {}

    public static synchronized Object call(String name, Object[] args) {
        switch (name) {
            case "SendNativeMessage": {
                Object[] rest = (Object[]) args[1];
                Object[] flat = new Object[rest.length + 1];
                flat[0] = args[0];
                System.arraycopy(rest, 0, flat, 1, rest.length);
                record(name, flat, "");
                return null;
            }
            case "HTTPPostData": {
                byte[] data = (byte[]) args[1];
                int len = (Integer) args[2];
                bodies.computeIfAbsent((Long) args[0], k -> new ByteArrayOutputStream()).write(data, 0, len);
                record(name, new Object[] {args[0], len}, "");
                return acceptData;
            }
            case "HTTPPostComplete": {
                ByteArrayOutputStream body = bodies.remove(args[0]);
                record(name, args, " body: " + (body == null ? "" : body.toString(StandardCharsets.UTF_8)));
                return null;
            }
            case "IsDevServer":
                record(name, args, "");
                return devServer;
            case "IsConsumable":
                record(name, args, "");
                return true;
            case "At":
                record(name, args, "");
                return "";
            default:
                record(name, args, "");
                return null;
        }
    }

    /** The calls received since {@code from}, the size of {@link #calls} at some earlier point. */
    public static synchronized List<String> since(int from) {
        return new ArrayList<>(calls.subList(from, calls.size()));
    }

    public static synchronized void clear() {
        calls.clear();
        bodies.clear();
        devServer = false;
        acceptData = true;
    }

    private static void record(String name, Object[] args, String tail) {
        StringBuilder line = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? " " : ", ").append(text(args[i]));
        }
        line.append(tail);
        calls.add(line.toString());
        System.out.println("engine <- " + line);
    }

    private static String text(Object arg) {
        if (arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean) {
            return String.valueOf(arg);
        }
        if (arg instanceof byte[]) {
            return new String((byte[]) arg, StandardCharsets.UTF_8).replace("\0", "\\0");
        }
        if (arg instanceof Object[]) {
            return Arrays.toString((Object[]) arg);
        }
        return arg.getClass().getSimpleName();
    }
}
