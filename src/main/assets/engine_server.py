# Resident yt-dlp engine for Engine.kt. Reads one JSON request a line on stdin
# ({"cmd": "info", "url": U, "nomerge": bool}) and writes one JSON reply a line on stdout;
# the first line is a hello. Logs go to stderr only, so stdout carries nothing but replies.
import json
import os
import sys

sys.path.insert(0, os.environ.get("YTDLP_PATH", ""))

OUT = sys.stdout
sys.stdout = sys.stderr  # anything printed by yt-dlp lands in the engine log

YT_CLIENTS = ("ios", "android", "web")


class Log:
    def debug(self, msg):
        if not msg.startswith("[debug] "):
            self.info(msg)

    def info(self, msg):
        print(msg, file=sys.stderr, flush=True)

    warning = info

    def error(self, msg):
        print(msg, file=sys.stderr, flush=True)


def reply(obj):
    OUT.write(json.dumps(obj, ensure_ascii=False) + "\n")
    OUT.flush()


def is_youtube(url):
    return any(h in url for h in ("youtube.com/", "youtu.be/", "youtube-nocookie.com/"))


def report(client, info):
    """How many progressive, video-only and audio-only formats a client gave, with max heights."""
    prog = vonly = audio = pmax = vmax = 0
    for f in info.get("formats") or []:
        v, a, h = f.get("vcodec"), f.get("acodec"), f.get("height") or 0
        if v == "none" and a != "none":
            audio += 1
        elif a == "none" and v != "none":
            vonly += 1
            vmax = max(vmax, h)
        elif v != "none":
            prog += 1
            pmax = max(pmax, h)
    return {"client": client, "prog": prog, "pmax": pmax, "vonly": vonly, "vmax": vmax, "audio": audio}


def extract(yt_dlp, url, client=None):
    opts = {"quiet": True, "no_warnings": True, "logger": Log(), "skip_download": True,
            "noplaylist": True, "socket_timeout": 15, "noprogress": True}
    if client:
        opts["extractor_args"] = {"youtube": {"player_client": [client]}}
    with yt_dlp.YoutubeDL(opts) as ydl:
        return ydl.sanitize_info(ydl.extract_info(url, download=False))


def info(yt_dlp, req):
    url = req["url"]
    nomerge = bool(req.get("nomerge"))
    clients = YT_CLIENTS if is_youtube(url) else (None,)
    best = best_key = best_client = None
    errors, rep = {}, []
    for c in clients:
        name = c or "default"
        try:
            i = extract(yt_dlp, url, c)
        except Exception as e:  # one client failing leaves the others
            errors[name] = str(e)
            rep.append({"client": name, "err": str(e)})
            continue
        r = report(name, i)
        rep.append(r)
        # Without merging only progressive formats count; with it, the best height of any kind.
        key = (r["pmax"], r["prog"]) if nomerge else (max(r["pmax"], r["vmax"]), r["prog"] + r["vonly"])
        if best is None or key > best_key:
            best, best_key, best_client = i, key, name
    if best is None:
        return {"ok": 0, "err": " | ".join(f"{k}: {v}" for k, v in errors.items())}
    if nomerge:
        best["formats"] = [f for f in best.get("formats") or [] if not (f.get("acodec") == "none" and f.get("vcodec") != "none")]
    return {"ok": 1, "json": best, "client": best_client, "client_errors": errors, "clients_report": rep}


def main():
    try:
        import yt_dlp
    except Exception as e:
        reply({"ok": 0, "err": "yt-dlp import failed: %s" % e})
        return
    reply({"ok": 1, "engine": "yt-dlp", "version": yt_dlp.version.__version__})
    for line in sys.stdin:
        line = line.strip()
        if not line:
            continue
        try:
            req = json.loads(line)
            if req.get("cmd") != "info":
                raise ValueError("unknown cmd: %s" % req.get("cmd"))
            reply(info(yt_dlp, req))
        except Exception as e:
            reply({"ok": 0, "err": str(e)})


if __name__ == "__main__":
    main()
