#!/usr/bin/env python3
"""Stand-in video site for local runs and tests (the real sites can't be reached here).

Serves the files of a folder on 127.0.0.1 and answers byte ranges with 206 and Content-Range, as
the sites' media servers do. yt-dlp's generic extractor resolves its links: a plain file gives one
format; a DASH .mpd listing a video-only and an audio-only file gives separate formats.

Usage: python3 stubs/site.py PORT [FOLDER]   (FOLDER defaults to the current one)
"""
import http.server
import os
import re
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = {**http.server.SimpleHTTPRequestHandler.extensions_map,
                      ".mpd": "application/dash+xml", ".mp4": "video/mp4", ".m4a": "audio/mp4"}

    def send_head(self):
        path = self.translate_path(self.path)
        if not os.path.isfile(path):
            self.send_error(404, "File not found")
            return None
        size = os.path.getsize(path)
        m = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        start, end = 0, size - 1
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start = int(m.group(1))
                end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
            else:
                start = max(0, size - int(m.group(2)))
            if start >= size or start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.end_headers()
                return None
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        else:
            self.send_response(200)
        self.send_header("Content-Type", self.guess_type(path))
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        self.end_headers()
        f = open(path, "rb")
        f.seek(start)
        self.remaining = end - start + 1
        return f

    def copyfile(self, source, outputfile):
        while self.remaining > 0:
            buf = source.read(min(65536, self.remaining))
            if not buf:
                break
            outputfile.write(buf)
            self.remaining -= len(buf)

    def log_message(self, fmt, *args):
        sys.stderr.write("site: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1])
    os.chdir(sys.argv[2] if len(sys.argv) > 2 else ".")
    http.server.ThreadingHTTPServer.daemon_threads = True
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
