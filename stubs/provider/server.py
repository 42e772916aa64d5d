#!/usr/bin/env python3
"""Stand-in for the Saath provider server, which can't be had here: the calls that LinkApi and
PassRepository make, and the phone's approval of a pairing code. Passes come from passes.json
beside this file (token -> pass). Codes and secrets are random and expire for real.

    python3 stubs/provider/server.py [port]       # serves http://127.0.0.1:8787 by default

    POST /api/watch/codes                -> {code, secret, url, ttlSeconds, pollSeconds}
    POST /api/watch/poll {code, secret}  -> {status: waiting | linked (token, name) | expired}
    GET  /api/pass/<token>               -> the pass JSON, or 404
    POST /link-watch?code=C&token=T      -> approves code C for pass T, as the phone does
"""
import json, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit

TTL_SECONDS, POLL_SECONDS = 600, 4
ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"  # no 0/O or 1/I
PASSES = json.loads((Path(__file__).parent / "passes.json").read_text())
codes = {}  # code -> {"secret", "expires", "token"}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def live(self, code):
        """The code's entry while it has not expired; expired codes are dropped."""
        entry = codes.get(code)
        if entry and entry["expires"] < time.time():
            del codes[code]
            return None
        return entry

    def do_GET(self):
        path = urlsplit(self.path).path
        if path.startswith("/api/pass/"):
            p = PASSES.get(unquote(path[len("/api/pass/"):]))
            return self.send(200, p) if p else self.send(404, {"error": "unknown token"})
        self.send(404, {"error": "not found"})

    def do_POST(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        base = "http://" + (self.headers.get("Host") or "127.0.0.1")
        with lock:
            if url.path == "/api/watch/codes":
                code = "".join(secrets.choice(ALPHABET) for _ in range(6))
                codes[code] = {"secret": secrets.token_urlsafe(24), "expires": time.time() + TTL_SECONDS, "token": None}
                return self.send(200, {"code": code, "secret": codes[code]["secret"],
                                       "url": f"{base}/link-watch?code={code}",
                                       "ttlSeconds": TTL_SECONDS, "pollSeconds": POLL_SECONDS})
            if url.path == "/api/watch/poll":
                entry = self.live(body.get("code"))
                if not entry or not secrets.compare_digest(entry["secret"], str(body.get("secret"))):
                    return self.send(200, {"status": "expired"})
                if entry["token"] is None:
                    return self.send(200, {"status": "waiting"})
                del codes[body["code"]]  # a code links one watch, once
                return self.send(200, {"status": "linked", "token": entry["token"],
                                       "name": PASSES[entry["token"]]["name"]})
            if url.path == "/link-watch":
                q = {k: v[0] for k, v in parse_qs(url.query).items()}
                entry = self.live(q.get("code", "").upper())
                if not entry:
                    return self.send(404, {"error": "unknown or expired code"})
                if q.get("token") not in PASSES:
                    return self.send(404, {"error": "unknown pass"})
                entry["token"] = q["token"]
                return self.send(200, {"linked": PASSES[q["token"]]["name"]})
        self.send(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"provider stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
