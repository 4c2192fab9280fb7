"""QUABEMEX 的 Python 侧：每个函数返回 JSON 文本 {"ok":true,"data":...} 或 {"ok":false,"error":"..."}。"""
import json, os, threading

S = {"emitter": None, "ctl": None, "dir": None}
LOCK = threading.RLock()


def ok(data=None):
    return json.dumps({"ok": True, "data": data}, ensure_ascii=False)


def err(msg):
    return json.dumps({"ok": False, "error": str(msg)}, ensure_ascii=False)


def emit(event, payload):
    if S["emitter"] is not None:
        S["emitter"].emit(event, json.dumps(payload, ensure_ascii=False))


def register_emitter(e):
    S["emitter"] = e
    return ok()


def register_android_shell_controller(c):
    S["ctl"] = c
    return ok()


def init(data_dir):
    os.makedirs(data_dir, exist_ok=True)
    S["dir"] = data_dir
    return ok({"data_dir": data_dir})


def ping():
    return ok({"pong": True, "data_dir": S["dir"]})


def app_storage_info():
    total = files = 0
    for root, _, names in os.walk(S["dir"] or "."):
        for n in names:
            files += 1
            total += os.path.getsize(os.path.join(root, n))
    return ok({"path": S["dir"], "bytes": total, "files": files})
