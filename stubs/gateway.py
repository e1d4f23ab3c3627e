# Stand-in for the PTT gateway server, which these machines lack: keeps the polling clients' channels and
# relays each PTT to the others polling on its channel.
import queue
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

channels, queues = {}, {}


class Gateway(BaseHTTPRequestHandler):
    def do_GET(self):
        url, lines = urlsplit(self.path), ["ok"]
        form = dict(parse_qsl(url.query))
        if url.path == "/poll":  # held up to `wait` s for the device's lines
            channels[form["device"]], lines, waiting = form["channel"], [], queues.setdefault(form["device"], queue.Queue())
            try:
                lines.append(waiting.get(timeout=int(form["wait"])))
                while True:
                    lines.append(waiting.get_nowait())
            except queue.Empty:
                pass
        self.answer(lines)

    def do_POST(self):  # /ptt
        form = dict(parse_qsl(self.rfile.read(int(self.headers["Content-Length"])).decode()))
        line = "PTT {channel} {device} {state}".format(**form)
        for other in [d for d, c in channels.items() if c == form["channel"] and d != form["device"]]:
            queues[other].put(line)
        self.answer([])

    def answer(self, lines):
        self.send_response(200 if lines else 204)
        self.end_headers()
        self.wfile.write("\n".join(lines).encode())


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8777), Gateway).serve_forever()
