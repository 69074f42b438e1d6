#!/usr/bin/env python3
"""Stands in for the licence server (www.licensing.example), which can't be had.

It answers the SOAP 1.1 calls the app's SOAP clients make, and refuses every one of them:
- Activate: a LicenseInfo that is not valid and carries no signed licence;
- ClientPing: false, the key is not licensed;
- RequestAndroidMarketLicense: ErrorCode Error;
- SendConfigurationInformation: false.
Activate or ClientPing without a licence key, a SOAPAction that names no operation of the body,
or an operation it doesn't know get a SOAP fault. A request that is no SOAP call, such as the
POST to Maintenance.ashx, gets 404 (no maintenance). It makes no licence and signs nothing.

Usage: licence_server.py PORT CERT_PEM KEY_PEM
Serves HTTPS on 127.0.0.1 and prints "listening on PORT" once it takes connections.
"""
import ssl
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
CLIENT_LICENSES = "http://www.registry.example/RegistryCentral/ClientLicenses.asmx"
REGISTRY = "http://www.registry.example/RegistryCentral/"
CONFIGURATION = "https://licensing.example/License/"

# (namespace, operation) -> (needs a licence key, the refusing result)
OPERATIONS = {
    (CLIENT_LICENSES, "Activate"): (True, '<ActivateResult><LicenseInfo xmlns="">'
                                          '<EndDate>0001-01-01T00:00:00</EndDate><Valid>false</Valid>'
                                          '</LicenseInfo></ActivateResult>'),
    (CLIENT_LICENSES, "ClientPing"): (True, '<ClientPingResult>false</ClientPingResult>'),
    (REGISTRY, "RequestAndroidMarketLicense"): (False, '<RequestAndroidMarketLicenseResult>'
                                                       '<ErrorCode>Error</ErrorCode>'
                                                       '</RequestAndroidMarketLicenseResult>'),
    (CONFIGURATION, "SendConfigurationInformation"): (False, '<SendConfigurationInformationResult>false'
                                                             '</SendConfigurationInformationResult>'),
}


def envelope(body):
    return ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>%s'
            '</soap:Body></soap:Envelope>' % (SOAP, body)).encode("utf-8")


def split(tag):
    namespace, _, name = tag[1:].partition("}") if tag.startswith("{") else ("", "", tag)
    return namespace, name


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            body = ET.fromstring(data).find("{%s}Body" % SOAP)
        except ET.ParseError:
            body = None
        if body is None or len(body) == 0:
            self.send_error(404)
            return
        call = body[0]
        namespace, operation = split(call.tag)
        action = (self.headers.get("SOAPAction") or "").strip('"')
        if action != namespace.rstrip("/") + "/" + operation:
            self.fault("Server did not recognize the value of HTTP Header SOAPAction: %s." % action)
        elif (namespace, operation) not in OPERATIONS:
            self.fault("Unknown operation %s." % operation)
        else:
            needs_key, result = OPERATIONS[(namespace, operation)]
            key = "".join(child.text or "" for child in call if split(child.tag)[1] == "as_LicenseKey")
            if needs_key and not key.strip():
                self.fault("No licence key given.")
            else:
                self.answer(200, envelope('<%sResponse xmlns="%s">%s</%sResponse>' % (operation, namespace, result, operation)))

    def fault(self, message):
        self.answer(500, envelope('<soap:Fault><faultcode>soap:Client</faultcode><faultstring>%s</faultstring>'
                                  '</soap:Fault>' % escape(message)))

    def answer(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
