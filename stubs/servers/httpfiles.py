#!/usr/bin/env python3
"""Stand-in for the SiteRemote HTTP team root: the server's file share that folder sync (and the
WebDavDownload job) download from.

Usage: python3 httpfiles.py ROOT_DIR NAME:PASSWORD [digest]
  Serves the files under ROOT_DIR by GET on 127.0.0.1 and a free port, only to requests with that
  user's Basic authorization (others get 401 with a Basic challenge), or with "digest" that user's
  Digest authorization (MD5, qop=auth; RFC 7616). "Range: bytes=N-" is
  answered with the rest of the file (206), or 416 past its end. Prints one line {"port": PORT},
  logs each request as a line "METHOD PATH STATUS" to stderr and serves until stdin closes.
"""
import base64, hashlib, json, os, re, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


def main():
    root, credentials = os.path.realpath(sys.argv[1]), sys.argv[2]
    expected = "Basic " + base64.b64encode(credentials.encode()).decode()
    digest = sys.argv[3:] == ["digest"]
    nonce = uuid.uuid4().hex
    md5 = lambda text: hashlib.md5(text.encode()).hexdigest()

    def authorized(header):
        if not digest:
            return header == expected
        if not header.startswith("Digest "):
            return False
        fields = {k: a or b for k, a, b in re.findall(r'(\w+)=(?:"([^"]*)"|([^\s,]*))', header)}
        user, password = credentials.split(":", 1)
        ha1 = md5("%s:files:%s" % (user, password))
        ha2 = md5("GET:%s" % fields.get("uri"))
        response = md5(":".join([ha1, nonce, fields.get("nc", ""), fields.get("cnonce", ""), "auth", ha2]))
        return fields.get("username") == user and fields.get("nonce") == nonce and fields.get("response") == response

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if not authorized(self.headers.get("Authorization", "")):
                self.send_response(401)
                self.send_header("WWW-Authenticate", 'Digest realm="files", nonce="%s", qop="auth", algorithm=MD5' % nonce
                                 if digest else 'Basic realm="files"')
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            path = os.path.realpath(os.path.join(root, unquote(urlsplit(self.path).path).lstrip("/")))
            if not path.startswith(root + os.sep) or not os.path.isfile(path):
                self.send_response(404)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            with open(path, "rb") as f:
                data = f.read()
            start = 0
            range_header = self.headers.get("Range", "")
            if range_header.startswith("bytes=") and range_header.endswith("-"):
                start = int(range_header[6:-1])
                if start >= len(data):
                    self.send_response(416)
                    self.send_header("Content-Range", "bytes */%d" % len(data))
                    self.send_header("Content-Length", "0")
                    self.end_headers()
                    return
                self.send_response(206)
                self.send_header("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))
            else:
                self.send_response(200)
            self.send_header("Content-Length", str(len(data) - start))
            self.end_headers()
            self.wfile.write(data[start:])

        def log_message(self, fmt, *args):
            pass

        def log_request(self, code="-", size="-"):
            sys.stderr.write("%s %s %s\n" % (self.command, self.path, code))
            sys.stderr.flush()

    server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print(json.dumps({"port": server.server_address[1]}), flush=True)
    sys.stdin.read()
    server.shutdown()


if __name__ == "__main__":
    main()
