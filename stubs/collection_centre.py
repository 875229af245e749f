#!/usr/bin/env python3
"""Stand-in for the collection centre that HeightBackendSender posts to (not the real service).

Listens on 127.0.0.1 at the port given, takes each POSTed JSON batch, prints it, appends it as
one line to the file given (default batches.jsonl) and answers 204; a body that is not JSON gets
400. Usage: python3 stubs/collection_centre.py PORT [FILE]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        try:
            batch = json.loads(body)
        except ValueError:
            self.send_response(400)
            self.end_headers()
            return
        line = json.dumps(batch, ensure_ascii=False)
        with open(self.server.batch_file, 'a', encoding='utf-8') as out:
            out.write(line + '\n')
        print(self.path, line, flush=True)
        self.send_response(204)
        self.end_headers()


if __name__ == '__main__':
    server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.batch_file = sys.argv[2] if len(sys.argv) > 2 else 'batches.jsonl'
    print('collection centre on http://127.0.0.1:%d, batches to %s' % (server.server_port, server.batch_file), flush=True)
    server.serve_forever()
