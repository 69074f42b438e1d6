#!/usr/bin/env python3
"""Stand-in for the SiteRemote remote-management server (the server itself is not rebuilt).

The XMPP transport is Debian's prosody; this script runs it and joins it as the external
component (XEP-0114) siteremote.<domain> that answers the client's JSON-RPC calls
(<query xmlns="urn:xmpp:siteremote:json">{"method","id","params"}</query>).

Usage: python3 siteremote.py RUN_DIR [--tls DIR] [--user NAME:PASSWORD]...
  Makes RUN_DIR/prosody (config from stubs/prosody/prosody.cfg.lua.in on free ports, the
  accounts given with --user) and uses the TLS certificate for the domain "localhost" in DIR
  (default RUN_DIR/tls), made with openssl when it is not there yet,
  starts prosody, joins it, then prints one line {"domain": "localhost", "port": C2S_PORT,
  "certificate": PEM_PATH} and serves until stdin closes or SIGTERM; prosody stops with it.

What the run gives it, in RUN_DIR:
  jobs/<JobIdx>.json    {"Name": ..., "Arguments": {...}}: queued jobs, handed out in name order
                        by "getNextJob" (then moved to jobs/taken/); a new file makes it ask the
                        connected machine to fetch jobs ("processJobs"), and it asks again every
                        2 s while jobs wait.
  files/<name>          the files "getFile" sends, by the base name of the job's "filename".
  requests/<name>.json  {"method": ..., "params": [...]}: sent to the connected machine; its
                        answer goes to answers/<name>.json.
                        {"node": ..., "action": ..., "fields": {var: value}}: an ad-hoc command
                        (XEP-0050) the component runs on the connected machine, with a submitted
                        form when there are fields; every action but "execute" continues the
                        node's session. Sent once the machine has accepted the component's
                        presence subscription (asked for when it comes online), which puts the
                        component in its roster. The answer IQ (XML) goes to answers/<name>.
  blackboard/<prefix>jsonl  the server's blackboard changes under a prefix ("StC."), one
                        {"Key", "Type", "Value", "ExpirationTime"} a line; the version is the line
                        count, and "getBlackboardChanges" answers the latest change of each key
                        past the machine's version.
What it writes:
  chat/<bare JID>.txt   the bodies of the chat messages sent to the component, one a line (the
                        "log" command's log lines).
  calls/<method>.jsonl  the params of each data call (sendJobResult, sendLog, sendWmiData,
                        sendGeoLocation, sendApplicationList and any other "send..." call).
  machines/<guid>.json  registered machines ("registerMachine"/"unregisterMachine"); each is
                        also an XMPP account guid@domain with the token as password.
"""
import base64, hashlib, json, os, select, shutil, signal, socket, subprocess, sys, time, uuid
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

DOMAIN = "localhost"
COMPONENT = "siteremote." + DOMAIN
JSON_NS = "urn:xmpp:siteremote:json"
COMMANDS_NS = "http://jabber.org/protocol/commands"
STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def free_port():
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        return s.getsockname()[1]


class Server:
    def __init__(self, run_dir, users, tls_dir):
        self.dir = os.path.abspath(run_dir)
        for d in ("jobs/taken", "files", "requests", "answers", "calls", "blackboard", "machines", "chat", "prosody/data"):
            os.makedirs(os.path.join(self.dir, d), exist_ok=True)
        self.pdir = os.path.join(self.dir, "prosody")
        self.cfg = os.path.join(self.pdir, "prosody.cfg.lua")
        self.secret = uuid.uuid4().hex
        self.c2s_port, comp_port = free_port(), free_port()
        os.makedirs(tls_dir, exist_ok=True)
        cert, key = os.path.join(tls_dir, "cert.pem"), os.path.join(tls_dir, "key.pem")
        if not os.path.exists(cert):
            subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                            "-subj", "/CN=" + DOMAIN, "-addext", "subjectAltName=DNS:%s,DNS:%s" % (DOMAIN, COMPONENT),
                            "-keyout", key, "-out", cert], check=True, capture_output=True)
        self.cert = cert
        with open(os.path.join(STUBS, "prosody", "prosody.cfg.lua.in")) as f:
            template = f.read()
        for k, v in {"DIR": self.pdir, "CERT": cert, "KEY": key, "C2S_PORT": self.c2s_port, "COMPONENT_PORT": comp_port,
                     "DOMAIN": DOMAIN, "COMPONENT": COMPONENT, "SECRET": self.secret}.items():
            template = template.replace("@%s@" % k, str(v))
        with open(self.cfg, "w") as f:
            f.write(template)
        for user in users:
            name, password = user.split(":", 1)
            self.prosodyctl("register", name, DOMAIN, password)
        self.prosody = subprocess.Popen(["prosody", "-F", "--config", self.cfg],
                                        stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        self.sock = self.join(comp_port)
        self.machine = None        # full JID of the machine that sent presence last
        self.pending = {}          # stanza id -> request name
        self.known_jobs = set()
        self.asked = 0
        self.subscribed = set()    # bare JIDs that accepted the component's presence subscription
        self.sessions = {}         # command node -> session id of its last answer

    def prosodyctl(self, *args):
        subprocess.run(["prosodyctl", "--config", self.cfg] + list(args), check=True, capture_output=True)

    def join(self, port):
        for _ in range(100):
            try:
                sock = socket.create_connection(("127.0.0.1", port))
                break
            except OSError:
                time.sleep(0.1)
        else:
            raise RuntimeError("prosody did not start")
        self.parser = ET.XMLPullParser(events=("start", "end"))
        self.depth = 0
        sock.sendall(("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='%s'>" % COMPONENT).encode())
        stream_id = None
        while stream_id is None:
            for event, el in self.read(sock):
                if event == "start" and self.depth == 1:
                    stream_id = el.get("id")
        sock.sendall(("<handshake>%s</handshake>" % hashlib.sha1((stream_id + self.secret).encode()).hexdigest()).encode())
        while True:
            for event, el in self.read(sock):
                if event == "end" and el.tag.endswith("handshake"):
                    return sock
                if event == "end" and self.depth == 1:
                    raise RuntimeError("component handshake refused: " + ET.tostring(el).decode())

    def read(self, sock):
        data = sock.recv(65536)
        if not data:
            raise EOFError("prosody closed the component stream")
        self.parser.feed(data)
        for event, el in self.parser.read_events():
            if event == "start":
                self.depth += 1
            else:
                self.depth -= 1
            yield event, el

    def send(self, xml):
        self.sock.sendall(xml.encode())

    def serve(self):
        while True:
            ready, _, _ = select.select([self.sock, sys.stdin], [], [], 0.1)
            if sys.stdin in ready and not os.read(sys.stdin.fileno(), 1024):
                return
            if self.sock in ready:
                for event, el in self.read(self.sock):
                    if event == "end" and self.depth == 1:
                        self.stanza(el)
            self.poll()

    def poll(self):
        if self.machine is None:
            return
        jobs = set(f for f in os.listdir(os.path.join(self.dir, "jobs")) if f.endswith(".json"))
        # Asked again while jobs wait: a machine whose job loop is still ending misses a request.
        if jobs - self.known_jobs or (jobs and time.time() - self.asked > 2):
            self.asked = time.time()
            self.request("processJobs", [], None)
        self.known_jobs = jobs
        rdir = os.path.join(self.dir, "requests")
        for name in sorted(f for f in os.listdir(rdir) if not f.endswith(".tmp")):
            with open(os.path.join(rdir, name)) as f:
                req = json.load(f)
            if "node" in req and self.machine.split("/")[0] not in self.subscribed:
                continue
            os.remove(os.path.join(rdir, name))
            if "node" in req:
                self.command(req["node"], req["action"], req.get("fields", {}), name)
            else:
                self.request(req["method"], req.get("params", []), name)

    def request(self, method, params, name):
        sid = uuid.uuid4().hex
        self.pending[sid] = name
        body = json.dumps({"method": method, "id": sid, "params": params})
        self.send("<iq type='set' id=%s from=%s to=%s><query xmlns='%s'>%s</query></iq>"
                  % (quoteattr(sid), quoteattr(COMPONENT), quoteattr(self.machine), JSON_NS, escape(body)))

    def command(self, node, action, fields, name):
        sid = uuid.uuid4().hex
        self.pending[sid] = name
        session = self.sessions.get(node) if action != "execute" else None
        form = "".join("<field var=%s><value>%s</value></field>" % (quoteattr(k), escape(v)) for k, v in fields.items())
        self.send("<iq type='set' id=%s from=%s to=%s><command xmlns='%s' node=%s action=%s%s>%s</command></iq>"
                  % (quoteattr(sid), quoteattr(COMPONENT), quoteattr(self.machine), COMMANDS_NS, quoteattr(node), quoteattr(action),
                     " sessionid=" + quoteattr(session) if session else "", "<x xmlns='jabber:x:data' type='submit'>%s</x>" % form if form else ""))

    def stanza(self, el):
        tag = el.tag.split("}")[-1]
        sender = el.get("from")
        if tag == "presence":
            kind, bare = el.get("type"), sender.split("/")[0]
            if kind is None:
                self.machine = sender
                # In the machine's roster the component may run the machine's ad-hoc commands.
                if bare not in self.subscribed:
                    self.send("<presence type='subscribe' from=%s to=%s/>" % (quoteattr(COMPONENT), quoteattr(bare)))
            elif kind == "unavailable" and sender == self.machine:
                self.machine = None
            elif kind == "subscribed":
                self.subscribed.add(bare)
        elif tag == "message" and el.get("type") == "chat" and el.find("{*}body") is not None:
            with open(os.path.join(self.dir, "chat", os.path.basename(sender.split("/")[0]) + ".txt"), "a") as f:
                f.write(el.find("{*}body").text + "\n")
        elif tag == "iq" and el.get("type") in ("result", "error") and (command := el.find("{%s}command" % COMMANDS_NS)) is not None:
            # A command's answer, an error too; the node's next actions continue its session.
            name = self.pending.pop(el.get("id"), None)
            self.sessions[command.get("node")] = command.get("sessionid")
            if name:
                self.write(os.path.join(self.dir, "answers", name), ET.tostring(el, encoding="unicode"))
        elif tag == "iq" and el.get("type") == "result":
            # Smack answers a request with "feature-not-implemented" before its own answer with
            # the same id; only the result counts.
            name = self.pending.pop(el.get("id"), None)
            if name:
                query = el.find("{%s}query" % JSON_NS)
                self.write(os.path.join(self.dir, "answers", name), query.text if query is not None else "{}")
        elif tag == "iq" and el.get("type") == "error":
            pass
        elif tag == "iq":
            query = el.find("{%s}query" % JSON_NS)
            if query is None:
                self.send("<iq type='error' id=%s from=%s to=%s><error type='cancel'><feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"
                          % (quoteattr(el.get("id")), quoteattr(COMPONENT), quoteattr(sender)))
                return
            call = json.loads(query.text)
            try:
                response = {"id": call.get("id"), "result": self.call(sender, call["method"], call.get("params") or [])}
            except CallError as e:
                response = {"id": call.get("id"), "error": {"code": e.code, "data": 0, "message": str(e)}}
            self.send("<iq type='result' id=%s from=%s to=%s><query xmlns='%s'>%s</query></iq>"
                      % (quoteattr(el.get("id")), quoteattr(COMPONENT), quoteattr(sender), JSON_NS, escape(json.dumps(response))))

    def write(self, path, text):
        with open(path + ".tmp", "w") as f:
            f.write(text)
        os.replace(path + ".tmp", path)

    def machine_file(self, guid):
        return os.path.join(self.dir, "machines", os.path.basename(str(guid)) + ".json")

    def call(self, sender, method, params):
        if method == "registerMachine":
            behaviour, name = params[0], params[1]
            owner = sender.split("@")[0]
            for f in os.listdir(os.path.join(self.dir, "machines")):
                with open(os.path.join(self.dir, "machines", f)) as m:
                    machine = json.load(m)
                if machine["owner"] == owner and machine["params"][1] == name:
                    if behaviour == 2:
                        raise CallError(3, "A machine named %s is registered already" % name)
                    if behaviour == 1:
                        self.unregister(machine["guid"])
            guid, token = str(uuid.uuid4()), uuid.uuid4().hex
            self.prosodyctl("register", guid, DOMAIN, token)
            self.write(self.machine_file(guid), json.dumps({"guid": guid, "token": token, "owner": owner, "params": params}))
            return {"guid": guid, "token": token}
        if method == "unregisterMachine":
            guid, token = params[0], params[1]
            path = self.machine_file(guid)
            if not os.path.exists(path):
                raise CallError(5, "Unknown machine")
            with open(path) as m:
                if json.load(m)["token"] != token:
                    raise CallError(5, "Unknown machine")
            self.unregister(guid)
            return True
        if method == "getNextJob":
            jdir = os.path.join(self.dir, "jobs")
            names = sorted(f for f in os.listdir(jdir) if f.endswith(".json"))
            if not names:
                return None
            with open(os.path.join(jdir, names[0])) as f:
                job = json.load(f)
            shutil.move(os.path.join(jdir, names[0]), os.path.join(jdir, "taken", names[0]))
            job["JobIdx"] = names[0][:-5]
            return job
        if method == "getFile":
            with open(os.path.join(self.dir, "jobs", "taken", os.path.basename(str(params[0])) + ".json")) as f:
                filename = json.load(f)["Arguments"]["filename"]
            path = os.path.join(self.dir, "files", os.path.basename(filename.replace("\\", "/")))
            if not os.path.exists(path):
                raise CallError(2, "File not found: " + filename)
            with open(path, "rb") as f:
                return {"bytes": base64.b64encode(f.read()).decode()}
        if method == "getBlackboardChanges":
            prefix, since = os.path.basename(str(params[0])), int(params[1])
            path = os.path.join(self.dir, "blackboard", prefix + "jsonl")
            lines = []
            if os.path.exists(path):
                with open(path) as f:
                    lines = [json.loads(line) for line in f if line.strip()]
            changes = {}
            for change in lines[max(since, 0):]:
                changes[change["Key"]] = change
            return {"Version": len(lines), "Changes": list(changes.values())}
        if method.startswith("send"):
            self.record(method, params)
            return True
        raise CallError(-32601, "Method not found: " + method)

    def unregister(self, guid):
        os.remove(self.machine_file(guid))
        self.prosodyctl("deluser", "%s@%s" % (guid, DOMAIN))

    def record(self, method, params):
        with open(os.path.join(self.dir, "calls", method + ".jsonl"), "a") as f:
            f.write(json.dumps(params) + "\n")

    def stop(self):
        self.prosody.terminate()
        self.prosody.wait()


class CallError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def main():
    args = sys.argv[1:]
    users = [args[i + 1] for i, a in enumerate(args) if a == "--user"]
    tls = [args[i + 1] for i, a in enumerate(args) if a == "--tls"]
    server = Server(args[0], users, os.path.abspath(tls[0]) if tls else os.path.join(args[0], "tls"))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        print(json.dumps({"domain": DOMAIN, "port": server.c2s_port, "certificate": server.cert}), flush=True)
        server.serve()
    finally:
        server.stop()


if __name__ == "__main__":
    main()
