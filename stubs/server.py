#!/usr/bin/env python3
"""Stand-in for the vendor's web services (IP check and update server), for trying Drarania
on one machine. Python 3 standard library only.

    python3 stubs/server.py PORT FOLDER

Listens on 127.0.0.1:PORT only.
  /ip.php    answers, as plain text, the address the request comes from (sys.ipUrl).
  any other  serves the files of FOLDER (sys.updatesServer: Updater fetches
             <sys.updatesServer>/upd-list.xml.gz, then <source>/<name> for each listed item).
"""
import functools
import http.server
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] == "/ip.php":
            body = self.client_address[0].encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/plain")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        else:
            super().do_GET()


if __name__ == "__main__":
    port, folder = int(sys.argv[1]), sys.argv[2]
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=folder))
    print("Serving %s and /ip.php on http://127.0.0.1:%d" % (folder, port), flush=True)
    server.serve_forever()
