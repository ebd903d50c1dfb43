#!/usr/bin/env python3
"""Stand-in for the scorer server and the diagnostics server, which can't be reached here.

Serves only what the app calls, on 127.0.0.1 and the port given when it starts:
  GET  /api/scorer/live/<matchId>?lineupId=... or ?group=...   the match check
  POST /api/scorer/op                                           saves one hole (an op)
  POST /reports                                                 a diagnostics report
Matches come from matches.json beside this file; saved strokes are kept in memory.
Start: python3 stubs/server.py 8089
"""
import json, os, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "matches.json")) as f:
    MATCHES = {m["id"]: m for m in json.load(f)["matches"]}
scores = {}      # (matchId, lineupId) -> {(round, hole): strokes}
op_ids = set()
lock = threading.Lock()


def say(line):
    print(time.strftime("%H:%M:%S ") + line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def logged_in(self):
        cookies = [c.strip() for c in self.headers.get("Cookie", "").split(";")]
        if any(c.startswith("session=") and len(c) > 8 for c in cookies):
            return True
        self.answer(401, {"code": "UNAUTHORIZED", "message": "로그인이 필요합니다"})
        return False

    def do_GET(self):
        url = urlparse(self.path)
        if not url.path.startswith("/api/scorer/live/"):
            return self.answer(404, {"code": "NOT_FOUND", "message": "no such path"})
        if not self.logged_in():
            return
        match = MATCHES.get(unquote(url.path[len("/api/scorer/live/"):]))
        query = parse_qs(url.query)
        if "group" in query:
            lineups = match and match["groups"].get(query["group"][0])
        else:
            lineup = query.get("lineupId", [""])[0]
            lineups = match and lineup in match["lineups"] and [lineup]
        if not lineups:
            return self.answer(404, {"code": "NOT_FOUND", "message": "no such match, lineup or group"})
        with lock:
            remaining = sum(1 for hole in match["holes"] if any(
                (hole["r"], hole["h"]) not in scores.get((match["id"], l), {}) for l in lineups))
        self.answer(200, {"open": match["status"] == "LIVE", "status": match["status"],
                          "remaining": remaining})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            data = json.loads(body)
        except ValueError:
            return self.answer(400, {"code": "BAD_REQUEST", "message": "JSON이 아닙니다"})
        if self.path == "/reports":
            say("report %s %s:\n%s" % (data.get("customerId"), data.get("source"), data.get("text")))
            return self.answer(200, {"ok": True})
        if self.path != "/api/scorer/op":
            return self.answer(404, {"code": "NOT_FOUND", "message": "no such path"})
        if not self.logged_in():
            return
        match = MATCHES.get(data.get("matchId"))
        if match is None:
            return self.answer(404, {"code": "NOT_FOUND", "message": "경기가 없습니다"})
        with lock:
            if data.get("opId") in op_ids:
                return self.answer(200, {"ok": True, "duplicate": True})
            if match["status"] != "LIVE":
                return self.answer(409, {"code": "REMOTE_CLOSED", "message": "종료된 경기입니다"})
            hole = (data.get("round"), data.get("hole"))
            if {"r": hole[0], "h": hole[1]} not in match["holes"]:
                return self.answer(400, {"code": "BAD_HOLE", "message": "경기에 없는 홀입니다"})
            for entry in data.get("entries", []):
                scores.setdefault((match["id"], entry["lineupId"]), {})[hole] = entry["strokes"]
            op_ids.add(data.get("opId"))
        say("op %s stored: match %s round %s hole %s group %s, %s" % (
            data.get("opId"), match["id"], hole[0], hole[1], data.get("group"),
            ", ".join("%s %s타" % (e["lineupId"], e["strokes"]) for e in data.get("entries", []))))
        self.answer(200, {"ok": True})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    say("stand-in scorer and diagnostics server on 127.0.0.1:%s" % sys.argv[1])
    server.serve_forever()
