"""The Python side of QUABEMEX: each call returns JSON text {"ok":true,"data":...} or {"ok":false,"error":"..."}."""
import base64, fnmatch, io, json, mimetypes, os, stat, tarfile, tempfile, threading, urllib.error, urllib.request, uuid
import paramiko

S = {"emitter": None, "ctl": None, "dir": None}
LOCK = threading.RLock()
TABS = {}
ACTIVE = [None]
WAITS = {}
ABORT = threading.Event()


def ok(data=None):
    return json.dumps({"ok": True, "data": data}, ensure_ascii=False)


def err(msg):
    return json.dumps({"ok": False, "error": str(msg)}, ensure_ascii=False)


def api(f):
    def call(*a):
        try:
            return ok(f(*a))
        except json.JSONDecodeError as e:
            return err("JSON 格式错误：%s" % e)
        except Exception as e:
            return err(e or type(e).__name__)
    return call


def emit(event, payload):
    if S["emitter"] is not None:
        S["emitter"].emit(event, json.dumps(payload, ensure_ascii=False))


def load(name, default):
    try:
        with open(os.path.join(S["dir"], name + ".json"), encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save(name, obj):
    p = os.path.join(S["dir"], name + ".json")
    with open(p + ".tmp", "w", encoding="utf-8") as f:
        json.dump(obj, f, ensure_ascii=False)
    os.replace(p + ".tmp", p)


def obj(text):
    v = json.loads(text)
    if not isinstance(v, dict):
        raise Exception("JSON 格式错误")
    return v


@api
def register_emitter(e):
    S["emitter"] = e


@api
def register_android_shell_controller(c):
    S["ctl"] = c


@api
def init(data_dir):
    os.makedirs(data_dir, exist_ok=True)
    S["dir"] = data_dir


@api
def ping():
    return {"pong": True, "data_dir": S["dir"]}


@api
def app_storage_info():
    return {"path": S["dir"], "bytes": sum(os.path.getsize(os.path.join(r, n)) for r, _, ns in os.walk(S["dir"]) for n in ns)}


# ---- settings, hosts, quick commands ----
@api
def settings_load():
    return load("settings", {})


@api
def settings_save(text):
    save("settings", obj(text))


@api
def proxy_load():
    return load("settings", {}).get("proxy") or {"enabled": False, "url": ""}


def _valid(h):
    return isinstance(h, dict) and str(h.get("host") or "").strip() and str(h.get("username") or "").strip()


@api
def hosts_list():
    return load("hosts", [])


@api
def hosts_save(text):
    h = obj(text)
    if not _valid(h):
        raise Exception("主机和用户名不能为空")
    h["id"] = h.get("id") or uuid.uuid4().hex[:12]
    with LOCK:
        hosts = [x for x in load("hosts", []) if x.get("id") != h["id"]] + [h]
        save("hosts", hosts)
    return h


def _host(hid):
    h = next((x for x in load("hosts", []) if x.get("id") == hid), None)
    if h is None:
        raise Exception("主机不存在")
    return h


@api
def hosts_delete(hid):
    with LOCK:
        _host(hid)
        save("hosts", [x for x in load("hosts", []) if x.get("id") != hid])


@api
def hosts_import_batch(text):
    new = [dict(h, id=uuid.uuid4().hex[:12]) for h in obj(text).get("hosts") or [] if _valid(h)]
    with LOCK:
        save("hosts", load("hosts", []) + new)
    return {"imported": len(new)}


@api
def hosts_delete_batch(text):
    ids = set(json.loads(text))
    with LOCK:
        hosts = load("hosts", [])
        keep = [x for x in hosts if x.get("id") not in ids]
        save("hosts", keep)
    return {"deleted": len(hosts) - len(keep)}


@api
def quick_commands_load():
    return load("quick_commands", {"commands": []})


@api
def quick_commands_save(text):
    save("quick_commands", obj(text))


# ---- tabs and SSH ----
def _tab(tid=None):
    t = TABS.get(tid or ACTIVE[0])
    if t is None:
        raise Exception("标签不存在")
    return t


def _up(t):
    c = t.get("client")
    return c is not None and c.get_transport() is not None and c.get_transport().is_active()


def _live(t):
    return S["ctl"].isAlive(t["id"]) if t["host_id"] == "local" else _up(t)


@api
def tabs_open(host_id):
    h = {"name": "本机"} if host_id == "local" else _host(host_id)
    tid = ACTIVE[0] = uuid.uuid4().hex[:8]
    TABS[tid] = {"id": tid, "title": h.get("name") or h["host"], "host_id": host_id}
    return dict(TABS[tid])


@api
def tabs_list():
    return {"tabs": [{"id": t["id"], "title": t["title"], "host_id": t["host_id"], "connected": _live(t)}
                     for t in list(TABS.values())], "active": ACTIVE[0]}


@api
def tabs_switch(tid):
    ACTIVE[0] = _tab(tid)["id"]


def _disconnect(t, keys=("chan", "sftp", "client")):
    if t["host_id"] == "local":
        S["ctl"].close(t["id"])
    for k in keys:
        if t.get(k) is not None:
            t.pop(k).close()


@api
def tabs_close(tid):
    _disconnect(TABS.pop(_tab(tid)["id"]))
    if ACTIVE[0] == tid:
        ACTIVE[0] = next(reversed(TABS), None)


@api
def tabs_disconnect_all():
    for t in list(TABS.values()):
        _disconnect(t)


@api
def ssh_connect(host_id):
    t, h = _tab(), _host(host_id)
    _disconnect(t)
    key = None
    if (h.get("private_key") or "").strip():
        for kind in (paramiko.RSAKey, paramiko.Ed25519Key, paramiko.ECDSAKey):
            try:
                key = kind.from_private_key(io.StringIO(h["private_key"]), h.get("password") or None)
                break
            except Exception:
                pass
        if key is None:
            raise Exception("私钥无法读取")
    c = paramiko.SSHClient()
    c.set_missing_host_key_policy(paramiko.AutoAddPolicy())
    try:
        c.connect(h["host"], int(h.get("port") or 22), h["username"], password=h.get("password") or None,
                  pkey=key, timeout=15, allow_agent=False, look_for_keys=False)
    except paramiko.AuthenticationException as e:
        raise Exception("认证失败：%s" % e)
    t.update(client=c, host_id=host_id, title=h.get("name") or h["host"])
    return {"connected": True}


@api
def ssh_disconnect():
    _disconnect(_tab())


@api
def ssh_is_connected():
    return {"connected": ACTIVE[0] in TABS and _live(_tab())}


# ---- shells ----
def _pump(tid, chan):
    while True:
        data = chan.recv(32768)
        if not data:
            break
        emit("shell_data", {"tab_id": tid, "b64": base64.b64encode(data).decode()})
    code = chan.recv_exit_status() if chan.exit_status_ready() else None
    emit("shell_closed", {"tab_id": tid, "reason": "Shell 退出码 %d" % code if code else ""})


@api
def shell_open(cols, rows):
    t = _tab()
    if t["host_id"] == "local":
        return S["ctl"].spawn(t["id"], cols, rows)
    if not _up(t):
        raise Exception("未连接")
    t["chan"] = t["client"].invoke_shell(term="xterm", width=cols, height=rows)
    threading.Thread(target=_pump, args=(t["id"], t["chan"]), daemon=True).start()


@api
def shell_resize(cols, rows):
    t = _tab()
    if t["host_id"] == "local":
        S["ctl"].resize(t["id"], cols, rows)
    elif t.get("chan"):
        t["chan"].resize_pty(width=cols, height=rows)


def _send(t, text):
    if t["host_id"] == "local":
        # The local shell has no pty to turn Enter (CR) into a newline.
        S["ctl"].send(t["id"], text.replace("\r", "\n").encode())
    elif t.get("chan"):
        t["chan"].sendall(text.encode())
    else:
        raise Exception("终端未打开")


@api
def shell_send(text):
    _send(_tab(), text)


@api
def shell_send_tab(tid, text):
    _send(_tab(tid), text)


shell_inject_text = shell_send


@api
def shell_run_on_all_tabs(cmd):
    n = 0
    for t in list(TABS.values()):
        if t.get("chan") or (t["host_id"] == "local" and _live(t)):
            _send(t, cmd + "\r")
            n += 1
    return {"sent": n}


@api
def shell_close():
    _disconnect(_tab(), ("chan",))


def _on_local_shell_data(text):
    emit("shell_data", json.loads(text))


def _on_local_shell_closed(tid, reason):
    emit("shell_closed", {"tab_id": tid, "reason": reason})


def _run(t, cmd, timeout=60):
    if t["host_id"] == "local":
        return json.loads(S["ctl"].runCommand(cmd, float(timeout)))
    if not _up(t):
        raise Exception("未连接")
    _, o, e = t["client"].exec_command(cmd, timeout=timeout)
    out, er = o.read().decode(errors="replace"), e.read().decode(errors="replace")
    return {"exit_code": o.channel.recv_exit_status(), "stdout": out, "combined": out + er}


@api
def metrics_snapshot():
    t = _tab()
    lines = _run(t, "cat /proc/loadavg; cat /proc/meminfo; df -P /", 15)["stdout"].splitlines()
    mem = {l.split(":")[0]: int(l.split()[1]) for l in lines[1:] if l.endswith(" kB")}
    disk = lines[-1].split()
    r = {"load": [float(x) for x in lines[0].split()[:3]], "mem_total_kb": mem.get("MemTotal"),
         "mem_available_kb": mem.get("MemAvailable"), "disk_total_kb": int(disk[1]), "disk_used_kb": int(disk[2]),
         "disk_avail_kb": int(disk[3])}
    if t["host_id"] == "local":
        r["device"] = S["ctl"].deviceSummary()
    return r


@api
def app_on_background():
    for t in list(TABS.values()):
        if _up(t):
            t["client"].get_transport().set_keepalive(30)


@api
def app_on_foreground():
    for t in list(TABS.values()):
        if t.get("client") is not None and not _up(t):
            emit("ssh_status", {"tab_id": t["id"], "connected": False})


# ---- remote files (SFTP) ----
def _sftp():
    t = _tab()
    if not _up(t):
        raise Exception("未连接")
    if t.get("sftp") is None:
        t["sftp"] = t["client"].open_sftp()
    return t["sftp"]


def _isdir(a):
    return stat.S_ISDIR(a.st_mode or 0)


@api
def remote_list_dir(path):
    s = _sftp()
    path = s.normalize(path or ".")
    es = [{"name": a.filename, "is_dir": _isdir(a), "size": a.st_size, "mtime": a.st_mtime} for a in s.listdir_attr(path)]
    return {"path": path, "entries": sorted(es, key=lambda e: (not e["is_dir"], e["name"]))}


@api
def remote_mkdir(path):
    _sftp().mkdir(path)


@api
def remote_rename(old, new):
    _sftp().rename(old, new)


def _rm(s, p):
    if _isdir(s.lstat(p)):
        for a in s.listdir_attr(p):
            _rm(s, p.rstrip("/") + "/" + a.filename)
        s.rmdir(p)
    else:
        s.remove(p)


@api
def remote_delete(path):
    _rm(_sftp(), path)


@api
def remote_find(root, pattern, ignore_case):
    s, found = _sftp(), []
    pat = pattern if any(c in pattern for c in "*?[") else "*%s*" % pattern
    if ignore_case:
        pat = pat.lower()

    def walk(d):
        for a in s.listdir_attr(d):
            p = d.rstrip("/") + "/" + a.filename
            if fnmatch.fnmatchcase(a.filename.lower() if ignore_case else a.filename, pat):
                found.append(p)
            if _isdir(a):
                walk(p)
    walk(root)
    return {"matches": found}


@api
def remote_read_file(path):
    with _sftp().open(path) as f:
        return {"path": path, "text": f.read().decode("utf-8", errors="replace")}


@api
def remote_write_file(path, text):
    with _sftp().open(path, "w") as f:
        f.write(text.encode())
    return {"path": path}


@api
def remote_upload_many(text):
    s, items = _sftp(), json.loads(text)
    for it in items:
        s.put(it["local_path"], it["remote_path"])
    return {"uploaded": len(items)}


@api
def remote_download_b64(path):
    with _sftp().open(path) as f:
        return {"filename": os.path.basename(path), "b64": base64.b64encode(f.read()).decode()}


def _tar(tf, s, p, arc):
    a = s.stat(p)
    ti = tarfile.TarInfo(arc)
    ti.mtime, ti.mode = a.st_mtime, stat.S_IMODE(a.st_mode)
    if _isdir(a):
        ti.type = tarfile.DIRTYPE
        tf.addfile(ti)
        for c in s.listdir_attr(p):
            _tar(tf, s, p.rstrip("/") + "/" + c.filename, arc + "/" + c.filename)
    else:
        ti.size = a.st_size
        with s.open(p) as f:
            tf.addfile(ti, f)


@api
def remote_pack_download_b64(text):
    s, buf = _sftp(), io.BytesIO()
    with tarfile.open(fileobj=buf, mode="w:gz") as tf:
        for p in json.loads(text):
            _tar(tf, s, p, os.path.basename(p.rstrip("/")))
    return {"filename": "files.tar.gz", "b64": base64.b64encode(buf.getvalue()).decode()}


@api
def remote_download_save(path):
    name = os.path.basename(path)
    fd, local = tempfile.mkstemp(suffix="_" + name)
    os.close(fd)
    _sftp().get(path, local)
    return {"local_path": local, "filename": name}


# ---- HTTP for AI and cloud, through the proxy when the settings enable it ----
def _http(url, method, body, headers, missing_ok=False):
    px = load("settings", {}).get("proxy") or {}
    proxies = {"http": px["url"], "https": px["url"]} if px.get("enabled") and px.get("url") else {}
    req = urllib.request.Request(url, data=body, method=method, headers=headers)
    try:
        return urllib.request.build_opener(urllib.request.ProxyHandler(proxies)).open(req, timeout=60)
    except urllib.error.HTTPError as e:
        if e.code == 404 and missing_ok:
            return None
        raise Exception("HTTP %d：%s" % (e.code, e.read()[:300].decode(errors="replace")))


# ---- cloud backup (WebDAV) ----
def _cloud(method, body=None):
    st = load("settings", {})
    if not st.get("cloud_url"):
        raise Exception("未设置云端地址")
    auth = base64.b64encode(("%s:%s" % (st.get("cloud_user", ""), st.get("cloud_password", ""))).encode()).decode()
    return _http(st["cloud_url"].rstrip("/") + "/quabemex_backup.json", method, body, {"Authorization": "Basic " + auth}, True)


def _cloud_get():
    r = _cloud("GET")
    return r and json.load(r)


def _upload():
    data = {"hosts": load("hosts", []), "quick_commands": load("quick_commands", {"commands": []}),
            "settings": load("settings", {}), "ai_sessions": load("ai_sessions", {"sessions": []})}
    body = json.dumps(data, ensure_ascii=False).encode()
    _cloud("PUT", body)
    return {"size": len(body)}


@api
def cloud_backup_info():
    r = _cloud("HEAD")
    if r is None:
        return {"exists": False}
    return {"exists": True, "size": int(r.headers.get("Content-Length") or 0), "modified": r.headers.get("Last-Modified")}


@api
def cloud_backup_upload():
    return _upload()


@api
def cloud_backup_restore():
    data = _cloud_get()
    if data is None:
        raise Exception("云端没有备份")
    with LOCK:
        for k in ("hosts", "quick_commands", "settings", "ai_sessions"):
            if k in data:
                save(k, data[k])
    return {"hosts": len(data.get("hosts") or [])}


def _merge(mine, theirs):
    ids = {x.get("id") for x in mine}
    return mine + [x for x in theirs if x.get("id") not in ids]


def _sync():
    try:
        data = _cloud_get() or {}
        with LOCK:
            save("hosts", _merge(load("hosts", []), data.get("hosts") or []))
            q = load("quick_commands", {"commands": []})
            q["commands"] = _merge(q.get("commands") or [], (data.get("quick_commands") or {}).get("commands") or [])
            save("quick_commands", q)
        emit("cloud_sync", dict(_upload(), ok=True, hosts=len(load("hosts", []))))
    except Exception as e:
        emit("cloud_sync", {"ok": False, "error": str(e)})


@api
def cloud_sync_start():
    if not load("settings", {}).get("cloud_url"):
        raise Exception("未设置云端地址")
    threading.Thread(target=_sync, daemon=True).start()
    return {"started": True}


# ---- AI ----
def _provider(need_model=True):
    st = load("settings", {})
    ps = st.get("api_providers") or []
    p = next((x for x in ps if x.get("id") == st.get("api_provider")), ps[0] if ps else None)
    if not p or not p.get("base_url"):
        raise Exception("未配置 AI 服务商")
    if not p.get("api_key"):
        raise Exception("未设置 API Key")
    if need_model and not p.get("model"):
        raise Exception("未设置模型")
    return p


def _ai(p, path, body=None):
    hd = {"Authorization": "Bearer " + p["api_key"], "Content-Type": "application/json"}
    data = json.dumps(body).encode() if body is not None else None
    return json.load(_http(p["base_url"].rstrip("/") + path, "POST" if data else "GET", data, hd))


@api
def api_providers_list():
    st = load("settings", {})
    return {"providers": [{k: x.get(k) for k in ("id", "name", "base_url", "model")} for x in st.get("api_providers") or []],
            "active": st.get("api_provider")}


@api
def list_models_api():
    return {"models": [m["id"] for m in _ai(_provider(False), "/models").get("data") or []]}


@api
def ai_sessions_load():
    return load("ai_sessions", {"sessions": [], "active": None})


@api
def ai_sessions_save(text):
    save("ai_sessions", obj(text))


def _session(sid, change=None):
    with LOCK:
        d = load("ai_sessions", {"sessions": [], "active": None})
        s = next((x for x in d["sessions"] if x["id"] == sid), None)
        if s is None:
            raise Exception("会话不存在")
        if change:
            change(d, s)
            save("ai_sessions", d)
        return s


@api
def ai_session_new(title):
    s = {"id": uuid.uuid4().hex[:12], "title": title, "messages": []}
    with LOCK:
        d = load("ai_sessions", {"sessions": []})
        d["sessions"].append(s)
        d["active"] = s["id"]
        save("ai_sessions", d)
    return s


@api
def ai_session_set_active(sid):
    _session(sid, lambda d, s: d.update(active=sid))


@api
def ai_session_last_assistant(sid):
    return {"text": next((m["content"] for m in reversed(_session(sid)["messages"]) if m["role"] == "assistant"), "")}


@api
def ai_token_usage(sid):
    keys = ("prompt_tokens", "completion_tokens", "total_tokens")
    ms = _session(sid)["messages"]
    return {k: sum((m.get("usage") or {}).get(k, 0) for m in ms) for k in keys}


def _image(path):
    with open(path, "rb") as f:
        return {"mime": mimetypes.guess_type(path)[0] or "image/png", "b64": base64.b64encode(f.read()).decode()}


read_local_image_b64 = api(_image)


def _ask(event, payload):
    req = uuid.uuid4().hex
    WAITS[req] = [threading.Event(), None]
    emit(event, dict(payload, req_id=req))
    while not WAITS[req][0].wait(0.2):
        if ABORT.is_set():
            WAITS.pop(req)
            raise Exception("已中止")
    return WAITS.pop(req)[1]


def _reply(req, value):
    if req not in WAITS:
        raise Exception("请求不存在")
    WAITS[req][1] = value
    WAITS[req][0].set()


@api
def shell_snapshot_reply(req, text):
    _reply(req, text)


@api
def agent_confirm_reply(req, approved):
    _reply(req, bool(approved))


@api
def agent_focus_done(req):
    _reply(req, True)


@api
def agent_abort():
    ABORT.set()


TOOLS = [{"type": "function", "function": {
    "name": "run_command", "description": "在当前终端的机器上执行 shell 命令",
    "parameters": {"type": "object", "properties": {"command": {"type": "string"}}, "required": ["command"]}}}]


def _agent(p, sid, text, auto, snap, agent, images, focus):
    usage = {}
    try:
        if focus:
            _ask("agent_focus", {"session_id": sid})
        if snap and ACTIVE[0]:
            text += "\n\n屏幕内容：\n" + (_ask("shell_snapshot_request", {"tab_id": ACTIVE[0]}) or "")
        hist = [{"role": m["role"], "content": m["content"]} for m in _session(sid)["messages"]]
        content = [{"type": "text", "text": text}] + [
            {"type": "image_url", "image_url": {"url": "data:%s;base64,%s" % (i["mime"], i["b64"])}}
            for i in map(_image, images)] if images else text
        _session(sid, lambda d, s: s["messages"].append({"role": "user", "content": text}))
        msgs = [{"role": "system", "content": "你是 SSH 终端里的助手。"}] + hist + [{"role": "user", "content": content}]
        while True:
            if ABORT.is_set():
                raise Exception("已中止")
            body = {"model": p["model"], "messages": msgs}
            if agent:
                body["tools"] = TOOLS
            r = _ai(p, "/chat/completions", body)
            for k, v in (r.get("usage") or {}).items():
                usage[k] = usage.get(k, 0) + v if isinstance(v, int) else v
            m = r["choices"][0]["message"]
            if not (agent and m.get("tool_calls")):
                break
            msgs.append(m)
            for c in m["tool_calls"]:
                cmd = json.loads(c["function"]["arguments"]).get("command", "")
                emit("agent_message", {"session_id": sid, "role": "tool_call", "content": cmd})
                if auto or _ask("agent_confirm", {"session_id": sid, "command": cmd}):
                    out = _run(_tab(), cmd)["combined"]
                else:
                    out = "用户拒绝执行该命令"
                msgs.append({"role": "tool", "tool_call_id": c["id"], "content": out})
                emit("agent_message", {"session_id": sid, "role": "tool", "content": out})
        reply = m.get("content") or ""
        _session(sid, lambda d, s: s["messages"].append({"role": "assistant", "content": reply, "usage": usage}))
        emit("agent_message", {"session_id": sid, "role": "assistant", "content": reply})
        emit("agent_done", {"session_id": sid, "ok": True, "usage": usage})
    except Exception as e:
        emit("agent_done", {"session_id": sid, "ok": False, "error": str(e)})


@api
def agent_run(sid, text, auto_confirm, with_snapshot, agent_mode, images_json, focus_terminal):
    p, images = _provider(), json.loads(images_json or "[]")
    _session(sid)
    ABORT.clear()
    threading.Thread(target=_agent, daemon=True,
                     args=(p, sid, text, auto_confirm, with_snapshot, agent_mode, images, focus_terminal)).start()
    return {"started": True}


@api
def hosts_ai_organize(text):
    p = _provider()
    ask = '把服务器信息整理成 JSON {"hosts":[{name,host,port,username,password}]}，只输出 JSON：\n'
    r = _ai(p, "/chat/completions", {"model": p["model"], "messages": [{"role": "user", "content": ask + text}]})
    c = r["choices"][0]["message"].get("content") or ""
    try:
        return {"hosts": json.loads(c[c.index("{"):c.rindex("}") + 1]).get("hosts") or []}
    except ValueError:
        raise Exception("AI 返回的不是主机列表")
