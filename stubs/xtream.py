"""Stand-in for the Xtream-style server (XtreamApiService: GET /player_api.php?username=&password=[&action=...],
streams at /live/<user>/<pass>/<id>.m3u8, /movie/<user>/<pass>/<id>.<ext>, /series/<user>/<pass>/<episode>.<ext>)
on http://127.0.0.1:8781, answering from xtream.json."""
import base64
import re
import time
from datetime import datetime, timedelta
from urllib.parse import unquote

from common import image_url, load, serve

SEGMENT = 6
# Streams are placeholders: MPEG-TS null packets for live segments, a bare "ftyp" box for files.
TS_BYTES = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 64
FILE_BYTES = b"\x00\x00\x00\x18ftypisom\x00\x00\x02\x00isomiso2"
FILE_TYPES = {"mp4": "video/mp4", "mkv": "video/x-matroska", "avi": "video/x-msvideo"}


def stamp(text):
    return int(time.mktime(time.strptime(text, "%Y-%m-%d %H:%M:%S")))


def seconds(hms):
    h, m, s = (int(x) for x in hms.split(":"))
    return h * 3600 + m * 60 + s


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def user_info(account, now):
    expires = stamp(account["exp_date"])
    return {"username": account["username"], "password": account["password"], "message": "", "auth": 1,
            "status": "Active" if expires > now else "Expired", "exp_date": str(expires),
            "is_trial": account["is_trial"], "active_cons": "0", "created_at": str(stamp(account["created_at"])),
            "max_connections": account["max_connections"], "allowed_output_formats": ["m3u8", "ts"]}


def server_info(data, now):
    return dict(data["server"], timezone=time.tzname[0], timestamp_now=now,
                time_now=time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(now)))


def numbered(items, q):
    """Items with their catalogue position, kept to category_id when one is asked for."""
    wanted = q.get("category_id")
    return [(n, i) for n, i in enumerate(items, 1) if not wanted or i["category_id"] == wanted]


def live_streams(data, q, host, now):
    return 200, [{"num": n, "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"],
                  "stream_icon": image_url(host, s["icon"]), "epg_channel_id": s["epg_channel_id"],
                  "category_id": s["category_id"], "tv_archive": 0}
                 for n, s in numbered(data["live_streams"], q)]


def vod_streams(data, q, host, now):
    return 200, [{"num": n, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                  "stream_icon": image_url(host, m["icon"]), "rating": m["rating"],
                  "backdrop_path": [image_url(host, m["backdrop"])], "category_id": m["category_id"],
                  "container_extension": m["container_extension"]}
                 for n, m in numbered(data["vod_streams"], q)]


def series_fields(s, host):
    return {"name": s["name"], "cover": image_url(host, s["cover"]), "plot": s["plot"], "cast": s["cast"],
            "director": s["director"], "genre": s["genre"], "releaseDate": s["releaseDate"], "rating": s["rating"],
            "backdrop_path": [image_url(host, s["backdrop"])], "category_id": s["category_id"]}


def series(data, q, host, now):
    return 200, [dict(series_fields(s, host), num=n, series_id=s["series_id"], tmdb=s["tmdb"], year=s["year"])
                 for n, s in numbered(data["series"], q)]


def vod_info(data, q, host, now):
    m = next((m for m in data["vod_streams"] if str(m["stream_id"]) == q.get("vod_id")), None)
    if m is None:
        return 404, {"info": {}, "movie_data": {}}
    info = {"name": m["name"], "movie_image": image_url(host, m["icon"]), "backdrop_path": [image_url(host, m["backdrop"])],
            "plot": m["plot"], "genre": m["genre"], "rating": m["rating"], "releasedate": m["releasedate"],
            "duration": m["duration"], "duration_secs": seconds(m["duration"]), "cast": m["cast"], "director": m["director"]}
    movie_data = {"stream_id": m["stream_id"], "name": m["name"], "category_id": m["category_id"],
                  "container_extension": m["container_extension"]}
    return 200, {"info": info, "movie_data": movie_data}


def series_info(data, q, host, now):
    s = next((s for s in data["series"] if str(s["series_id"]) == q.get("series_id")), None)
    if s is None:
        return 404, {"seasons": [], "info": {}, "episodes": {}}
    seasons = [{"season_number": int(k), "name": "Temporada %s" % k, "episode_count": len(eps),
                "cover": image_url(host, s["cover"])} for k, eps in s["seasons"].items()]
    episodes = {k: [{"id": e["id"], "episode_num": n, "title": e["title"], "container_extension": e["container_extension"],
                     "season": int(k), "info": {"duration": e["duration"], "duration_secs": seconds(e["duration"]),
                                                "movie_image": image_url(host, "episode.png")}}
                    for n, e in enumerate(eps, 1)]
                for k, eps in s["seasons"].items()}
    return 200, {"seasons": seasons, "info": series_fields(s, host), "episodes": episodes}


def short_epg(data, q, host, now):
    """The programmes of the channel's daily schedule that have not ended yet, from the one on now."""
    stream = next((s for s in data["live_streams"] if str(s["stream_id"]) == q.get("stream_id")), None)
    if stream is None:
        return 404, {"epg_listings": []}
    schedule = data["epg"].get(stream["epg_channel_id"], [])
    midnight = datetime.fromtimestamp(now).replace(hour=0, minute=0, second=0, microsecond=0)
    starts = sorted((midnight + timedelta(days=day, hours=int(hhmm[:2]), minutes=int(hhmm[3:])), title, text)
                    for day in (-1, 0, 1) for hhmm, title, text in schedule)
    shows = [(start, end, title, text) for (start, title, text), (end, _, _) in zip(starts, starts[1:])
             if end.timestamp() > now]
    listings = [{"id": "%d%d" % (stream["stream_id"], start.timestamp()), "epg_id": stream["epg_channel_id"],
                 "title": b64(title), "lang": "pt", "start": start.strftime("%Y-%m-%d %H:%M:%S"),
                 "end": end.strftime("%Y-%m-%d %H:%M:%S"), "description": b64(text),
                 "channel_id": stream["epg_channel_id"], "start_timestamp": str(int(start.timestamp())),
                 "stop_timestamp": str(int(end.timestamp()))}
                for start, end, title, text in shows[:int(q.get("limit") or 4)]]
    return 200, {"epg_listings": listings}


ACTIONS = {
    "get_live_categories": lambda data, q, host, now: (200, data["live_categories"]),
    "get_vod_categories": lambda data, q, host, now: (200, data["vod_categories"]),
    "get_series_categories": lambda data, q, host, now: (200, data["series_categories"]),
    "get_live_streams": live_streams,
    "get_vod_streams": vod_streams,
    "get_series": series,
    "get_vod_info": vod_info,
    "get_series_info": series_info,
    "get_short_epg": short_epg,
}


def active_account(data, username, password, now):
    account = next((a for a in data["accounts"] if a["username"] == username and a["password"] == password), None)
    return account, account is not None and user_info(account, now)["status"] == "Active"


def stream(data, kind, username, password, item, segment, ext, now):
    account, active = active_account(data, username, password, now)
    if not active:
        return 401 if account is None else 403, {"error": "acesso negado"}
    if kind == "live":
        if not any(str(s["stream_id"]) == item for s in data["live_streams"]) or ext not in ("m3u8", "ts"):
            return 404, {"error": "canal não encontrado"}
        if ext == "ts":
            return 200, ("video/mp2t", TS_BYTES)
        first = now // SEGMENT
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT, "#EXT-X-MEDIA-SEQUENCE:%d" % first]
        for n in range(first, first + 3):
            lines += ["#EXTINF:%d.0," % SEGMENT, "%s_%d.ts" % (item, n)]
        return 200, ("application/vnd.apple.mpegurl", ("\n".join(lines) + "\n").encode("ascii"))
    if kind == "movie":
        files = {str(m["stream_id"]): m["container_extension"] for m in data["vod_streams"]}
    else:
        files = {e["id"]: e["container_extension"] for s in data["series"] for eps in s["seasons"].values() for e in eps}
    if segment is not None or files.get(item) != ext:
        return 404, {"error": "arquivo não encontrado"}
    return 200, (FILE_TYPES.get(ext, "application/octet-stream"), FILE_BYTES)


def route(path, q, host):
    data = load("xtream.json")
    now = int(time.time())
    if path == "/player_api.php":
        account, active = active_account(data, q.get("username"), q.get("password"), now)
        if account is None:
            return 401, {"user_info": {"auth": 0}}
        action = q.get("action")
        if not action:
            return 200, {"user_info": user_info(account, now), "server_info": server_info(data, now)}
        if not active:
            return 403, {"user_info": user_info(account, now)}
        if action not in ACTIONS:
            return 400, {"error": "ação desconhecida"}
        return ACTIONS[action](data, q, host, now)
    m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)(?:_(\d+))?\.(\w+)", path)
    if m:
        kind, username, password, item, segment, ext = m.groups()
        return stream(data, kind, unquote(username), unquote(password), item, segment, ext, now)
    return 404, {"error": "não encontrado"}


if __name__ == "__main__":
    serve(8781, route)
