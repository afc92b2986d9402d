#!/usr/bin/env python3
"""Stand-in for the admin panel's HTTP API (the real panel can't be had here).

Serves only what AdminNotifier.fetchNotifications calls:
  GET /api/v1/admin/notifications?since_id=N   with   Authorization: Bearer <token>
It reads the JSON file (an array of notification objects) afresh on each request and answers
{"latest_id": highest id in the file (0 if none), "new": [objects with id > N]}.
A wrong or missing token gives 401, any other path 404.

Usage: python3 stubs/admin_panel.py PORT TOKEN FILE
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PORT, TOKEN, FILE = int(sys.argv[1]), sys.argv[2], sys.argv[3]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/v1/admin/notifications":
            return self.answer(404, {"error": "not found"})
        if self.headers.get("Authorization") != "Bearer " + TOKEN:
            return self.answer(401, {"error": "unauthorized"})
        try:
            since = int(parse_qs(url.query).get("since_id", ["0"])[0])
        except ValueError:
            since = 0
        with open(FILE, encoding="utf-8") as f:
            items = json.load(f)
        self.answer(200, {
            "latest_id": max((int(n["id"]) for n in items), default=0),
            "new": [n for n in items if int(n["id"]) > since],
        })

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


print(f"admin panel stand-in on http://127.0.0.1:{PORT}, serving {FILE}", flush=True)
HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
