#!/usr/bin/env python3
"""Stands in for the app's own server, the Sarphat API (SarphatApi in the app).

Online definitions come from data/definitions.tsv (word, headword, definition HTML), the latest
release from data/release.json; feedback and dictionary misses are appended to files in --out.
  GET  /v1/define?word=W     200 {"headword", "definitionHtml"}, 404 for a word it does not know
  GET  /v1/release/latest    200 {"versionCode", "versionName", "url"}
  POST /v1/feedback          {"message", "version", "deviceInfo"} -> feedback.jsonl
  POST /v1/misses            {"words": [...]} -> misses.txt
"""
import argparse, json, os, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load_definitions():
    table = {}
    with open(os.path.join(DATA, "definitions.tsv"), encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                word, headword, html = line.rstrip("\n").split("\t")
                table[word.lower()] = {"headword": headword, "definitionHtml": html}
    return table


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/v1/define":
            word = parse_qs(url.query).get("word", [""])[0].strip().lower()
            found = load_definitions().get(word)
            return self.reply(200, found) if found else self.reply(404, {"error": "not a word"})
        if url.path == "/v1/release/latest":
            with open(os.path.join(DATA, "release.json"), encoding="utf-8") as f:
                return self.reply(200, json.load(f))
        self.reply(404, {"error": "no such path"})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "not JSON"})
        if self.path == "/v1/feedback" and str(body.get("message", "")).strip():
            record = {k: body.get(k) for k in ("message", "version", "deviceInfo")}
            record["time"] = int(time.time())
            self.append("feedback.jsonl", json.dumps(record, ensure_ascii=False) + "\n")
            return self.reply(200, {"ok": True})
        if self.path == "/v1/misses" and isinstance(body.get("words"), list):
            self.append("misses.txt", "".join(str(w) + "\n" for w in body["words"]))
            return self.reply(200, {"ok": True, "count": len(body["words"])})
        self.reply(400, {"error": "bad request"})

    def append(self, name, text):
        with open(os.path.join(self.server.out, name), "a", encoding="utf-8") as f:
            f.write(text)


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--host", required=True)
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--out", required=True)
    a = p.parse_args()
    os.makedirs(a.out, exist_ok=True)
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    server.out = a.out
    server.serve_forever()
