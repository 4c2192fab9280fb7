// Stand-in for Chaquopy's Python runtime, which can't run on this host. It starts /usr/bin/python3
// on stubs/chaquopy_host.py with src/main/python on its path and talks JSON lines over its pipes:
// Java calls module functions by name; Java objects handed in reach Python as proxies whose method
// calls run here. Each call on either side runs on its own thread, so calls don't block one another.
package com.chaquo.python;

import android.util.Base64;
import com.chaquo.python.android.AndroidPlatform;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public class Python {
    private static Python instance;
    private final Process proc;
    private final OutputStream out;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "py-java-call");
        t.setDaemon(true);
        return t;
    });

    private Python() throws Exception {
        proc = new ProcessBuilder("/usr/bin/python3", "-u", "stubs/chaquopy_host.py", "src/main/python")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = proc.getOutputStream();
        Thread reader = new Thread(this::readLoop, "py-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        try {
            instance = new Python();
        } catch (Exception e) {
            throw new RuntimeException("无法启动 Python: " + e.getMessage(), e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(name, null);
    }

    Object call(String module, String fn, Object[] args) {
        long id = ids.incrementAndGet();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        pending.put(id, f);
        JSONArray a = new JSONArray();
        for (Object o : args) a.put(encode(o));
        try {
            send(new JSONObject().put("t", "call").put("id", id).put("mod", module).put("fn", fn).put("args", a));
            JSONObject r = f.get();
            if (!r.optBoolean("ok")) throw new RuntimeException(r.optString("err"));
            return decode(r.opt("v"), Object.class);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            pending.remove(id);
        }
    }

    private synchronized void send(JSONObject msg) throws Exception {
        out.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private Object encode(Object o) {
        if (o == null) return JSONObject.NULL;
        if (o instanceof byte[]) return new JSONObject(Map.of("__b64", Base64.encodeToString((byte[]) o, Base64.NO_WRAP)));
        if (o instanceof String || o instanceof Number || o instanceof Boolean) return o;
        long id = ids.incrementAndGet();
        objects.put(id, o);
        return new JSONObject(Map.of("__jobj", id));
    }

    private Object decode(Object v, Class<?> type) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject && ((JSONObject) v).has("__b64")) return Base64.decode(((JSONObject) v).optString("__b64"), Base64.DEFAULT);
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        if (type == String.class) return String.valueOf(v);
        return v;
    }

    private void readLoop() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                if (msg.getString("t").equals("ret")) {
                    CompletableFuture<JSONObject> f = pending.get(msg.getLong("id"));
                    if (f != null) f.complete(msg);
                } else {
                    pool.execute(() -> runJava(msg));
                }
            }
        } catch (Exception ignored) {
        }
        for (CompletableFuture<JSONObject> f : pending.values()) {
            f.complete(new JSONObject(Map.of("ok", false, "err", "Python 进程已退出")));
        }
    }

    private void runJava(JSONObject msg) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("t", "jret").put("id", msg.getLong("id"));
            Object target = objects.get(msg.getLong("obj"));
            JSONArray a = msg.getJSONArray("args");
            Method m = null;
            for (Method c : target.getClass().getMethods()) {
                if (c.getName().equals(msg.getString("m")) && c.getParameterCount() == a.length()) m = c;
            }
            if (m == null) throw new NoSuchMethodException(msg.getString("m"));
            ArrayList<Object> args = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) args.add(decode(a.get(i), m.getParameterTypes()[i]));
            reply.put("ok", true).put("v", encode(m.invoke(target, args.toArray())));
        } catch (Exception e) {
            Throwable c = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            try {
                reply.put("ok", false).put("err", String.valueOf(c.getMessage()));
            } catch (Exception ignored) {
            }
        }
        try {
            send(reply);
        } catch (Exception ignored) {
        }
    }
}
