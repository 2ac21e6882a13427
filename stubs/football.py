"""Stand-in for the football data source FutebolActivity reads (GET /jogos, /jogos?dia=amanha, /classification)
on http://127.0.0.1:8782, answering from football.json: fixture days count from today, the table is computed
from the played results."""
from datetime import datetime, timedelta

from common import image_url, load, serve

DAYS = {"hoje": 0, "amanha": 1}


def kickoff(game, now):
    """The game's start: today plus "dia" days at "hora", or "minutos_de_agora" minutes from now."""
    if "minutos_de_agora" in game:
        return now + timedelta(minutes=game["minutos_de_agora"])
    hour, minute = (int(x) for x in game["hora"].split(":"))
    return now.replace(hour=hour, minute=minute, second=0, microsecond=0) + timedelta(days=game["dia"])


def jogos(data, q, host, now):
    day = DAYS.get(q.get("dia", "hoje"))
    if day is None:
        return 400, {"jogos": [], "total": 0}
    wanted = (now + timedelta(days=day)).date()
    games = sorted((kickoff(g, now), g) for g in data["jogos"] if kickoff(g, now).date() == wanted)
    listed = [{"data": start.strftime("%Y-%m-%d"), "hora": start.strftime("%H:%M"), "liga": data["liga"],
               "timeCasa": g["casa"], "timeFora": g["fora"], "logoCasa": image_url(host, data["escudos"].get(g["casa"])),
               "logoFora": image_url(host, data["escudos"].get(g["fora"])), "canal": g["canal"],
               "logoCanal": image_url(host, data["logos_canais"].get(g["canal"], ""))}
              for start, g in games]
    return 200, {"jogos": listed, "total": len(listed)}


def classification(data, q, host, now):
    rows = {team: {"time": team, "pontos": 0, "jogos": 0, "vitorias": 0, "pro": 0, "contra": 0} for team in data["escudos"]}
    for g in data["jogos"]:
        if "placar" not in g:
            continue
        for team, scored, conceded in ((g["casa"], *g["placar"]), (g["fora"], *reversed(g["placar"]))):
            row = rows[team]
            row["jogos"] += 1
            row["pro"] += scored
            row["contra"] += conceded
            row["vitorias"] += scored > conceded
            row["pontos"] += 3 if scored > conceded else 1 if scored == conceded else 0
    table = sorted(rows.values(), key=lambda r: (-r["pontos"], -r["vitorias"], r["contra"] - r["pro"], -r["pro"], r["time"]))
    listed = [{"posicao": str(pos), "time": r["time"], "escudo": image_url(host, data["escudos"][r["time"]]),
               "jogos": str(r["jogos"]), "saldo": str(r["pro"] - r["contra"]), "pontos": str(r["pontos"]),
               "descricao": next((z[2] for z in data["zonas"] if z[0] <= pos <= z[1]), "")}
              for pos, r in enumerate(table, 1)]
    return 200, {"classificacao": listed, "atualizado_em": now.strftime("%d/%m/%Y %H:%M")}


def route(path, q, host):
    handler = {"/jogos": jogos, "/classification": classification}.get(path)
    if handler is None:
        return 404, {"error": "não encontrado"}
    return handler(load("football.json"), q, host, datetime.now())


if __name__ == "__main__":
    serve(8782, route)
