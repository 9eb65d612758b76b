#!/usr/bin/env python3
"""Stand-in for the TeltaTix report server, for trying the SDK on this machine.

Takes POST /v2/android/reports/ as the SDK's ReportUploader sends it: a gzip JSON report with the
headers API-Key, Platform, App-ID, App-Version and SDK-Version. It checks each report, keeps it as
one JSON line (headers and report) in the file given, prints a line for it, and answers 201. A
missing API-Key answers 401, a body that isn't a gzip JSON object 400, any other path 404.

    python3 stubs/report_server.py [PORT [FILE]]     (defaults: 8085, reports.jsonl; port 0 picks one)
"""
import gzip
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HEADERS = ("API-Key", "Platform", "App-ID", "App-Version", "SDK-Version")
DATA = ("events", "wifiScans", "wifiInfo", "geofenceTransitions")


class ReportHandler(BaseHTTPRequestHandler):
    keep_file = "reports.jsonl"
    lock = threading.Lock()

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != "/v2/android/reports/":
            return self.answer(404, "no such endpoint")
        if not self.headers.get("API-Key"):
            return self.answer(401, "API-Key missing")
        try:
            report = json.loads(gzip.decompress(body))
        except (OSError, EOFError, ValueError):
            return self.answer(400, "body is not gzip JSON")
        if not isinstance(report, dict):
            return self.answer(400, "report is not a JSON object")

        headers = {name: self.headers.get(name) for name in HEADERS}
        with self.lock:
            with open(self.keep_file, "a") as keep:
                keep.write(json.dumps({"headers": headers, "report": report}) + "\n")
        sender = "%s %s (SDK %s)" % (headers["App-ID"], headers["App-Version"], headers["SDK-Version"])
        if report.get("reportingEnabled") is False:
            print("opt-out from " + sender, flush=True)
        else:
            counts = ", ".join("%d %s" % (len(report.get(kind) or []), kind) for kind in DATA)
            print("report from %s: %s; meta %s; ad id %s"
                  % (sender, counts, json.dumps(report.get("meta")), report.get("adId")), flush=True)
        self.answer(201, "report taken")

    def answer(self, status, message):
        data = json.dumps({"message": message}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8085
    ReportHandler.keep_file = sys.argv[2] if len(sys.argv) > 2 else "reports.jsonl"
    server = ThreadingHTTPServer(("localhost", port), ReportHandler)
    print("report server listening on http://localhost:%d/" % server.server_port, flush=True)
    server.serve_forever()
