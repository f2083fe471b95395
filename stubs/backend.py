#!/usr/bin/env python3
"""Stand-in for Flow HR's two servers, which can't be had here: the account API (api.example) and the
transcription backend (backend.example), both answered on https://127.0.0.1:443.

  python3 stubs/backend.py                  serves until stopped
  python3 stubs/backend.py COMMAND...       serves while COMMAND runs, exits with its status
  python3 stubs/backend.py approve EMAIL [DAILY_LIMIT]   the administrator approves an account

The JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate made here at
start (stubs/.run/trust.p12, password flowstub). Speech to text is Debian's pocketsphinx with its en-us
model; the cleanup per mode is a plain stand-in. State lives in stubs/.run/state.json.
"""
import contextlib, datetime, email, email.policy, fcntl, hashlib, json, os, re, secrets, ssl, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), ".run")
STATE = os.path.join(RUN, "state.json")
FILLERS = {"um", "uh", "uhm", "er", "ah", "hmm", "mm", "eee", "ovaj"}


@contextlib.contextmanager
def locked():
    """Keeps the server's threads and the admin command from writing the state at once."""
    with open(STATE + ".lock", "w") as f:
        fcntl.flock(f, fcntl.LOCK_EX)
        yield


def load():
    with open(STATE) as f:
        return json.load(f)


def save(state):
    with open(STATE, "w") as f:
        json.dump(state, f, indent=1)


def digest(password):
    return hashlib.sha256(password.encode()).hexdigest()


class Refused(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status = status


def user_of(state, headers, required=True):
    token = (headers.get("Authorization") or "").removeprefix("Bearer ").strip()
    if token in state["tokens"]:
        return token, state["users"][state["tokens"][token]]
    if required or token:
        raise Refused(401, "Prijava je istekla. Prijavi se ponovno.")
    return None, None


def account(state, path, headers, body):
    if path in ("/v1/auth/register", "/v1/auth/login"):
        fields = json.loads(body or b"{}")
        address, password = str(fields.get("email", "")).strip().lower(), str(fields.get("password", ""))
        user = state["users"].get(address)
        if path.endswith("login"):
            if user is None or user["password"] != digest(password):
                raise Refused(401, "Pogrešan email ili lozinka.")
            token = secrets.token_urlsafe(24)
            state["tokens"][token] = address
            return 200, {"token": token}
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", address):
            raise Refused(400, "Upiši ispravnu email adresu.")
        if len(password) < 12:
            raise Refused(400, "Lozinka mora imati najmanje 12 znakova.")
        if user is not None:
            raise Refused(409, "Račun s tom email adresom već postoji.")
        state["users"][address] = {"email": address, "password": digest(password), "active": False, "dailyLimit": 30, "dictations": []}
        return 201, {"message": "Registracija je zaprimljena. Račun čeka odobrenje administratora."}
    token, user = user_of(state, headers)
    if path == "/v1/account":
        return 200, {"user": {k: user[k] for k in ("email", "active", "dailyLimit")}}
    if path == "/v1/auth/logout":
        del state["tokens"][token]
        return 200, {"message": "Odjavljen si."}
    raise Refused(404, "Nepoznat zahtjev.")


def cleanup(raw, mode):
    if mode == "literal":
        return raw
    text = " ".join(w for w in raw.split() if w.lower() not in FILLERS)
    if mode == "edit" and text:
        text = text[0].upper() + text[1:] + ("" if text[-1] in ".!?" else ".")
    return text


def transcribe(state, path, headers, body):
    if path != "/v1/transcribe":
        raise Refused(404, "Nepoznat zahtjev.")
    _, user = user_of(state, headers, required=False)
    form = email.message_from_bytes(b"Content-Type: " + headers["Content-Type"].encode() + b"\r\n\r\n" + body, policy=email.policy.HTTP)
    parts = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in form.iter_parts()}
    provider, mode, audio = parts.get("provider", b"").decode(), parts.get("mode", b"").decode(), parts.get("audio") or b""
    if provider not in ("openai", "elevenlabs", "speechmatics") or mode not in ("literal", "clean", "edit"):
        raise Refused(400, "Nepoznat STT backend ili način obrade.")
    if audio[:4] != b"RIFF" or audio[8:16] != b"WAVEfmt " or int.from_bytes(audio[22:24], "little") != 1 or int.from_bytes(audio[24:28], "little") != 16000:
        raise Refused(400, "Zvuk mora biti WAV, 16 kHz mono.")
    today = datetime.date.today().isoformat()
    if user is not None and sum(d["day"] == today for d in user["dictations"]) >= user["dailyLimit"]:
        raise Refused(429, "Dnevni limit diktata je potrošen.")
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        f.write(audio)
        f.flush()
        raw = subprocess.run(["pocketsphinx_continuous", "-infile", f.name, "-logfn", os.devnull],
                             capture_output=True, text=True, check=True).stdout
    raw = " ".join(raw.split())
    if not raw:
        raise Refused(422, "Govor nije prepoznat. Pokušaj ponovno.")
    record = {"day": today, "seconds": round((len(audio) - 44) / 32000, 2), "provider": provider, "mode": mode}
    (user["dictations"] if user is not None else state["anonymous"]).append(record)
    return 200, {"raw": raw, "clean": cleanup(raw, mode)}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = (self.headers.get("Host") or "").split(":")[0]
        serve = account if host == "api.example" else transcribe
        path = self.path.split("?")[0]
        try:
            with locked():
                state = load()
                status, value = serve(state, path, self.headers, body)
                save(state)
        except Refused as refused:
            status, value = refused.status, {"error": str(refused)}
        except (ValueError, KeyError, subprocess.CalledProcessError):
            status, value = 400, {"error": "Neispravan zahtjev."}
        data = json.dumps(value, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer

    def log_message(self, *args):
        pass


def serve():
    os.makedirs(RUN, exist_ok=True)
    key, cert, trust = (os.path.join(RUN, n) for n in ("key.pem", "cert.pem", "trust.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=api.example",
                    "-addext", "subjectAltName=DNS:api.example,DNS:backend.example", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "flow-stub", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "flowstub"], check=True, capture_output=True)
    save({"users": {}, "tokens": {}, "anonymous": []})
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


if __name__ == "__main__":
    args = sys.argv[1:]
    if args[:1] == ["approve"]:
        with locked():
            state = load()
            user = state["users"][args[1].lower()]
            user["active"] = True
            user["dailyLimit"] = int(args[2]) if len(args) > 2 else user["dailyLimit"]
            save(state)
        print("odobren:", user["email"], "dnevni limit", user["dailyLimit"])
    else:
        server = serve()
        if args:
            sys.exit(subprocess.run(args).returncode)
        print("Flow HR backend stub on https://127.0.0.1:443 (api.example, backend.example)")
        threading.Event().wait()
