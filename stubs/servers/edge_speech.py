#!/usr/bin/env python3
"""Stands in for Edge's read-aloud speech service (EdgeSpeech in the app).

Speaks its protocol: a WebSocket at /consumer/speech/synthesize/readaloud/edge/v1 that takes a
speech.config message (the output format) and an ssml message (voice, rate, text), and answers
turn.start, binary "Path:audio" messages and turn.end. The audio is made by Debian's espeak-ng
in the voice's language, encoded by lame for the MP3 formats or sent as WAV for the riff ones.
An unknown voice, like on the real service, gets the socket closed with no audio.
"""
import argparse, base64, hashlib, json, os, re, socketserver, struct, subprocess, tempfile, uuid
import xml.etree.ElementTree as ET

PATH = "/consumer/speech/synthesize/readaloud/edge/v1"
GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
# Edge voice -> espeak-ng voice and variant.
VOICES = {
    "en-US, AndrewNeural": "en-us+m3", "en-US, AvaNeural": "en-us+f3",
    "my-MM, ThihaNeural": "my+m3", "my-MM, NilarNeural": "my+f3",
    "th-TH, NiwatNeural": "th+m3", "th-TH, PremwadeeNeural": "th+f3",
}


def headers_of(message):
    head, _, body = message.partition("\r\n\r\n")
    return dict(line.split(":", 1) for line in head.split("\r\n") if ":" in line), body


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        request = self.rfile.readline().decode("latin-1").split()
        headers = {}
        while (line := self.rfile.readline().decode("latin-1").strip()):
            name, _, value = line.partition(":")
            headers[name.strip().lower()] = value.strip()
        if len(request) < 2 or not request[1].startswith(PATH + "?") or "TrustedClientToken=" not in request[1] \
                or "sec-websocket-key" not in headers:
            self.wfile.write(b"HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n")
            return
        accept = base64.b64encode(hashlib.sha1((headers["sec-websocket-key"] + GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          f"Sec-WebSocket-Accept: {accept}\r\n\r\n").encode())
        output = "audio-24khz-48kbitrate-mono-mp3"
        while (frame := self.read_frame()) is not None:
            opcode, payload = frame
            if opcode == 8:
                self.send(8, payload[:2])
                return
            if opcode == 9:
                self.send(10, payload)
                continue
            if opcode != 1:
                continue
            head, body = headers_of(payload.decode("utf-8"))
            if head.get("Path") == "speech.config":
                output = json.loads(body)["context"]["synthesis"]["audio"]["outputFormat"]
            elif head.get("Path") == "ssml":
                if not self.speak(head.get("X-RequestId", uuid.uuid4().hex), body, output):
                    self.send(8, struct.pack("!H", 1007) + b"unsupported voice or format")
                    return

    def speak(self, request_id, ssml, output):
        voice = ET.fromstring(ssml).find("{http://www.w3.org/2001/10/synthesis}voice")
        name = re.search(r"\((.*)\)", voice.get("name", "") if voice is not None else "")
        espeak = VOICES.get(name.group(1) if name else "")
        if espeak is None or not (output.endswith("mp3") or output.startswith("riff")):
            return False
        prosody = voice.find("{http://www.w3.org/2001/10/synthesis}prosody")
        text = "".join((prosody if prosody is not None else voice).itertext())
        rate = int((prosody.get("rate", "+0%") if prosody is not None else "+0%").rstrip("%"))
        with tempfile.TemporaryDirectory() as tmp:
            wav, mp3 = os.path.join(tmp, "a.wav"), os.path.join(tmp, "a.mp3")
            subprocess.run(["espeak-ng", "-v", espeak, "-s", str(max(80, int(175 * (100 + rate) / 100))), "-w", wav],
                           input=text.encode(), check=True)
            if output.endswith("mp3"):
                subprocess.run(["lame", "--quiet", "--resample", "24", "-b", "48", "-m", "m", wav, mp3], check=True)
            with open(mp3 if output.endswith("mp3") else wav, "rb") as f:
                audio = f.read()
        kind = "audio/mpeg" if output.endswith("mp3") else "audio/x-wav"
        self.send(1, f"X-RequestId:{request_id}\r\nContent-Type:application/json; charset=utf-8\r\n"
                     "Path:turn.start\r\n\r\n{}".encode())
        for i in range(0, len(audio), 4096):
            head = f"X-RequestId:{request_id}\r\nContent-Type:{kind}\r\nPath:audio\r\n".encode()
            self.send(2, struct.pack("!H", len(head)) + head + audio[i:i + 4096])
        self.send(1, f"X-RequestId:{request_id}\r\nContent-Type:application/json; charset=utf-8\r\n"
                     "Path:turn.end\r\n\r\n{}".encode())
        return True

    def read_frame(self):
        head = self.rfile.read(2)
        if len(head) < 2:
            return None
        opcode, length = head[0] & 0x0F, head[1] & 0x7F
        if length == 126:
            length = struct.unpack("!H", self.rfile.read(2))[0]
        elif length == 127:
            length = struct.unpack("!Q", self.rfile.read(8))[0]
        mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = self.rfile.read(length)
        return opcode, bytes(b ^ mask[i % 4] for i, b in enumerate(data))

    def send(self, opcode, payload):
        n = len(payload)
        size = bytes([n]) if n < 126 else bytes([126]) + struct.pack("!H", n) if n < 65536 \
            else bytes([127]) + struct.pack("!Q", n)
        self.wfile.write(bytes([0x80 | opcode]) + size + payload)
        self.wfile.flush()


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--host", required=True)
    p.add_argument("--port", type=int, required=True)
    a = p.parse_args()
    Server((a.host, a.port), Handler).serve_forever()
