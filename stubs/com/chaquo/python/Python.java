// Stand-in for Chaquopy's runtime (it can't run here): /usr/bin/python3 runs stubs/chaquopy_host.py, and
// calls go both ways as JSON lines over its pipes, each on its own thread (Java objects reach Python as proxies).
package com.chaquo.python;

import android.util.Base64;
import com.chaquo.python.android.AndroidPlatform;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private Python() throws Exception {
        proc = new ProcessBuilder("/usr/bin/python3", "-u", "stubs/chaquopy_host.py", "src/main/python")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = proc.getOutputStream();
        Thread reader = new Thread(this::readLoop);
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
            throw new RuntimeException(e);
        }
    }

    public static synchronized Python getInstance() {
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(name, null);
    }

    Object call(String module, String fn, Object[] args) {
        long id = ids.incrementAndGet();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        pending.put(id, f);
        try {
            JSONArray a = new JSONArray();
            for (Object o : args) a.put(encode(o));
            send(new JSONObject().put("t", "call").put("id", id).put("mod", module).put("fn", fn).put("args", a));
            JSONObject r = f.get();
            if (!r.optBoolean("ok")) throw new RuntimeException(r.optString("err"));
            return decode(r.opt("v"), Object.class);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            pending.remove(id);
        }
    }

    private synchronized void send(JSONObject msg) throws Exception {
        out.write((msg + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private Object encode(Object o) throws Exception {
        if (o == null) return JSONObject.NULL;
        if (o instanceof String || o instanceof Number || o instanceof Boolean) return o;
        long id = ids.incrementAndGet();
        objects.put(id, o);
        return new JSONObject().put("__jobj", id);
    }

    private Object decode(Object v, Class<?> type) {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return Base64.decode(((JSONObject) v).optString("__b64"), Base64.DEFAULT);
        if (type == int.class) return ((Number) v).intValue();
        if (type == double.class) return ((Number) v).doubleValue();
        return v;
    }

    private void readLoop() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                JSONObject msg = new JSONObject(line);
                if (msg.getString("t").equals("ret")) pending.get(msg.getLong("id")).complete(msg);
                else pool.execute(() -> runJava(msg));
            }
        } catch (Exception ignored) {
        }
        pending.values().forEach(f -> f.complete(new JSONObject(Map.of("err", "Python 进程已退出"))));
    }

    private void runJava(JSONObject msg) {
        try {
            JSONObject reply = new JSONObject().put("t", "jret").put("id", msg.getLong("id"));
            try {
                Object target = objects.get(msg.getLong("obj"));
                JSONArray a = msg.getJSONArray("args");
                Method m = null;
                for (Method c : target.getClass().getMethods()) {
                    if (c.getName().equals(msg.getString("m")) && c.getParameterCount() == a.length()) m = c;
                }
                if (m == null) throw new NoSuchMethodException(msg.getString("m"));
                Object[] args = new Object[a.length()];
                for (int i = 0; i < args.length; i++) args[i] = decode(a.get(i), m.getParameterTypes()[i]);
                reply.put("v", encode(m.invoke(target, args))).put("ok", true);
            } catch (Exception e) {
                Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
                reply.put("ok", false).put("err", String.valueOf(c.getMessage()));
            }
            send(reply);
        } catch (Exception ignored) {
        }
    }
}
