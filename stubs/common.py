"""Shared part of the stand-ins panel.py, xtream.py and football.py: reads their JSON data files
(again on every request, so an edited file counts at once), answers JSON, and serves the
placeholder images in images/ at /images/<name>."""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def image_url(host, name):
    """A catalogue image name becomes the URL this server serves it at."""
    return name if not name or "://" in name else "http://%s/images/%s" % (host, name)


def serve(port, route):
    """route(path, query, host) returns (status, body): a dict/list is sent as JSON,
    a (content_type, bytes) pair as it is."""

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            if url.path.startswith("/images/"):
                path = os.path.join(HERE, "images", os.path.basename(url.path))
                if os.path.isfile(path):
                    with open(path, "rb") as f:
                        return self.send(200, ("image/png", f.read()))
                return self.send(404, {"error": "imagem não encontrada"})
            self.send(*route(url.path, query, self.headers.get("Host", "127.0.0.1:%d" % port)))

        def send(self, status, body):
            if isinstance(body, tuple):
                ctype, data = body
            else:
                ctype, data = "application/json; charset=utf-8", json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
