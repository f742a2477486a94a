#!/usr/bin/env python3
"""Stands in for Google's "gtx" translate endpoint (GtxTranslator in the app).

No served package translates, so this is a plain word-for-word stand-in: each word found in
data/glossary.tsv (English, Burmese, Thai) is replaced by its entry for the target language, other
words stay as they are. It answers in gtx's form, one entry per sentence, and like the real
service it refuses with HTTP 429 when a client asks more than --limit times a minute.
  GET /translate_a/single?client=gtx&sl=auto&tl=my&dt=t&q=TEXT
"""
import argparse, json, os, re, threading, time
from collections import defaultdict, deque
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LANGS = ("en", "my", "th")


def load_glossary():
    words = {}
    with open(os.path.join(DATA, "glossary.tsv"), encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                row = dict(zip(LANGS, line.rstrip("\n").split("\t")))
                for lang in LANGS:
                    words[row[lang].lower()] = row
    return words


def detect(text):
    for ch in text:
        if "\u1000" <= ch <= "\u109f":
            return "my"
        if "\u0e00" <= ch <= "\u0e7f":
            return "th"
    return "en"


def translate(sentence, target, glossary):
    def swap(m):
        row = glossary.get(m.group(0).lower())
        return row[target] if row and target in row else m.group(0)
    return re.sub(r"[^\W\d_]+", swap, sentence)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        if url.path != "/translate_a/single" or q.get("client") != ["gtx"] or "q" not in q or "tl" not in q:
            return self.answer(400, [])
        if not self.server.allow(self.client_address[0]):
            return self.answer(429, None)
        text, target, glossary = q["q"][0], q["tl"][0], load_glossary()
        sentences = [s for s in re.findall(r"[^.!?]*[.!?]*\s*", text) if s]
        body = [[[translate(s, target, glossary), s, None, None, 10] for s in sentences], None, detect(text)]
        self.answer(200, body)

    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(ThreadingHTTPServer):
    def __init__(self, address, limit):
        super().__init__(address, Handler)
        self.limit, self.calls, self.lock = limit, defaultdict(deque), threading.Lock()

    def allow(self, client):
        now = time.monotonic()
        with self.lock:
            calls = self.calls[client]
            while calls and now - calls[0] > 60:
                calls.popleft()
            if len(calls) >= self.limit:
                return False
            calls.append(now)
            return True


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--host", required=True)
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--limit", type=int, default=60)
    a = p.parse_args()
    Server((a.host, a.port), a.limit).serve_forever()
