# Python side of the Chaquopy stand-in (stubs/com/chaquo/python/Python.java).
import base64, importlib, itertools, json, os, sys, threading

sys.path.insert(0, sys.argv[1])
_out = os.fdopen(os.dup(1), "w", encoding="utf-8")
sys.stdout = sys.stderr
_lock = threading.Lock()
_ids = itertools.count(1)
_waits = {}


def _send(msg):
    with _lock:
        _out.write(json.dumps(msg) + "\n")
        _out.flush()


def _enc(v):
    if isinstance(v, bytes):
        return {"__b64": base64.b64encode(v).decode()}
    return v if v is None or isinstance(v, (str, int, float, bool)) else str(v)


def _dec(v):
    return JavaObject(v["__jobj"]) if isinstance(v, dict) else v


class JavaObject:
    def __init__(self, oid):
        self._id = oid

    def __getattr__(self, name):
        def call(*args):
            ev, mid = threading.Event(), -next(_ids)
            _waits[mid] = [ev, None]
            _send({"t": "jcall", "id": mid, "obj": self._id, "m": name, "args": [_enc(a) for a in args]})
            ev.wait()
            r = _waits.pop(mid)[1]
            if not r["ok"]:
                raise Exception(r.get("err"))
            return _dec(r.get("v"))
        return call


def _run(msg):
    try:
        fn = getattr(importlib.import_module(msg["mod"]), msg["fn"])
        r = {"ok": True, "v": _enc(fn(*[_dec(a) for a in msg["args"]]))}
    except BaseException as e:
        r = {"ok": False, "err": str(e) or type(e).__name__}
    _send(dict(r, t="ret", id=msg["id"]))


for line in sys.stdin:
    msg = json.loads(line)
    if msg["t"] == "jret":
        w = _waits[msg["id"]]
        w[1] = msg
        w[0].set()
    else:
        threading.Thread(target=_run, args=(msg,), daemon=True).start()
os._exit(0)
