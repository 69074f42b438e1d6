"""Stand-in for the time service of the remote-management server (used by core.TimeSync).

GET /SrsService/time/utcnow answers this machine's current UTC time as {"value": "<ISO time>"}.
It serves HTTPS with a self-signed certificate for localhost that it makes at start (openssl).
Usage: time_server.py PORT [VALUE]; prints "<port> <certificate file>" once it listens. A VALUE
given is answered in place of the time.
"""
import datetime
import http.server
import json
import os
import signal
import ssl
import subprocess
import sys
import tempfile


class TimeHandler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/SrsService/time/utcnow":
            self.send_error(404)
            return
        now = datetime.datetime.now(datetime.timezone.utc)
        value = sys.argv[2] if len(sys.argv) > 2 else now.strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"
        body = json.dumps({"value": value}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    with tempfile.TemporaryDirectory(prefix="time-server-") as folder:
        cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                        "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), TimeHandler)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        print(server.server_address[1], cert, flush=True)
        server.serve_forever()

if __name__ == "__main__":
    main()
