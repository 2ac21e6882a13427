"""Stand-in for the panel (PanelApiService: GET /api.php?action=get_config|check_mac|get_tabs_visibility|
get_purchase_key&mac=) on http://127.0.0.1:8780/, answering from panel.json."""
import time

from common import image_url, load, serve

IMAGE_KEYS = ("app_logo", "app_background", "login_background", "splash_background", "events_url", "news_banner_url")


def config(data, host):
    c = dict(data["config"], ts=int(time.time()))
    for key in IMAGE_KEYS:
        c[key] = image_url(host, c.get(key))
    for key in ("global_notice", "maintenance"):
        c[key] = dict(c[key], image=image_url(host, c[key].get("image")))
    for key in ("novidades_banners", "news_sections"):
        c[key] = {name: dict(section, items=[dict(i, image_url=image_url(host, i["image_url"])) for i in section["items"]])
                  for name, section in c[key].items()}
    return c


def route(path, q, host):
    if path != "/api.php":
        return 404, {"success": False, "message": "Não encontrado."}
    data = load("panel.json")
    action = q.get("action", "")
    if action == "get_config":
        return 200, config(data, host)
    if action == "get_tabs_visibility":
        return 200, {"success": True, "tabs_visibility": data["config"]["tabs_visibility"], "ts": int(time.time())}
    if action == "check_mac":
        mac = q.get("mac", "").strip().upper()
        device = next((d for d in data["devices"] if d["mac"].upper() == mac), None)
        if device is None or not device["active"]:
            message = "Dispositivo não cadastrado." if device is None else "Dispositivo aguardando ativação."
            return 200, {"active": False, "message": message, "username": None, "password": None, "dns": None}
        return 200, {"active": True, "message": "Dispositivo ativo.", "username": device["username"],
                     "password": device["password"], "dns": device["dns"]}
    if action == "get_purchase_key":
        # Never hands out a key: the purchase check stays in force. Not a 2xx, since the app reads an
        # answered request with a blank key as "validation disabled".
        return 403, {"success": False, "status": "denied", "message": "Chave de compra não liberada para este aplicativo."}
    return 400, {"success": False, "message": "Ação desconhecida."}


if __name__ == "__main__":
    serve(8780, route)
