#!/usr/bin/env python3
"""Stand-in for the restaurant's delivery server (the `api.php?route=...` API of DriverApi.kt).

A small working server for the routes the app calls, on its own state: stubs/state/state.json,
copied from stubs/seed.json on first start, re-read on each request and written back on each
change, so that editing it acts as a change made by the store. HTTPS on localhost with a
self-signed certificate made at first start (openssl), and a PKCS12 trust store beside it
(stubs/state/truststore.p12, password "changeit") for the app's JVM (javax.net.ssl.trustStore).

    python3 stubs/delivery_server.py [--port 8443]
"""
import argparse
import json
import re
import secrets
import shutil
import ssl
import subprocess
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
STATE_DIR = HERE / "state"
STATE = STATE_DIR / "state.json"
LOCK = threading.Lock()
DRIVER_FIELDS = ("id", "name", "email", "phone", "vehicle_type", "plate", "status", "last_lat", "last_lng",
                 "last_seen", "accuracy", "battery", "live_updated_at")
DELIVERY_HIDDEN = ("claim_code", "driver_id", "settlement_id")


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def public_driver(driver, state):
    data = {key: driver.get(key) for key in DRIVER_FIELDS}
    data["active_deliveries"] = sum(1 for d in state["deliveries"]
                                    if d["driver_id"] == driver["id"] and d["delivery_status"] == "in_route")
    return data


def public_delivery(delivery):
    return {key: value for key, value in delivery.items() if key not in DELIVERY_HIDDEN}


def open_settlement(state, driver):
    settlement = state["open_settlements"].get(str(driver["id"]))
    if settlement is None:
        return None
    done = [d for d in state["deliveries"] if d.get("settlement_id") == settlement["id"]]
    total = lambda method=None: round(sum(d["total_amount"] for d in done
                                          if method is None or d["payment_method"] == method), 2)
    return {"id": settlement["id"], "period_start": settlement["period_start"], "period_end": None,
            "deliveries_count": len(done), "gross_total": total(), "cash_total": total("cash"),
            "pix_total": total("pix"), "card_total": total("card")}


def handle(method, route, query, body, authorization):
    """Returns (reply, changed) for one request, on the state read from STATE."""
    state = json.loads(STATE.read_text(encoding="utf-8"))
    if method == "GET" and route == "system/status":
        return {"success": True, "system": "Sabor Delivery", "api_version": "1.4", "status": "ok",
                "server_time": now(), "capabilities": ["driver"]}, False, state
    if method == "POST" and route == "auth/login":
        driver = next((d for d in state["drivers"] if d["email"].lower() == str(body.get("email", "")).lower()
                       and d["password"] == body.get("password")), None)
        if driver is None:
            raise ApiError(401, "E-mail ou senha inválidos.")
        token = secrets.token_hex(24)
        state["tokens"][token] = driver["id"]
        return {"success": True, "access_token": token, "token_type": "Bearer", "expires_in_days": 30,
                "driver": public_driver(driver, state)}, True, state

    token = authorization[len("Bearer "):] if authorization.startswith("Bearer ") else ""
    driver_id = state["tokens"].get(token)
    driver = next((d for d in state["drivers"] if d["id"] == driver_id), None)
    if driver is None:
        raise ApiError(401, "Sessão inválida ou expirada.")
    mine = [d for d in state["deliveries"] if d["driver_id"] == driver["id"]]

    if method == "POST" and route == "auth/logout":
        del state["tokens"][token]
        return {"success": True}, True, state
    if method == "GET" and route == "driver/me":
        return {"success": True, "driver": public_driver(driver, state)}, False, state
    if method == "GET" and route == "driver/deliveries":
        by_route = lambda status: sorted((public_delivery(d) for d in mine if d["delivery_status"] == status),
                                         key=lambda d: d["route_order"])
        active, queued = by_route("in_route"), by_route("assigned")
        return {"success": True, "active": active, "queued": queued,
                "counts": {"active": len(active), "queued": len(queued)}}, False, state
    if method == "POST" and route == "driver/status":
        driver["status"] = "online" if body.get("online") else "offline"
        return {"success": True, "status": driver["status"], "server_time": now()}, True, state
    if method == "POST" and route == "driver/heartbeat":
        driver["last_seen"] = now()
        return {"success": True, "status": driver["status"], "server_time": now()}, True, state
    if method == "POST" and route == "driver/location":
        latitude, longitude = body.get("latitude"), body.get("longitude")
        if not isinstance(latitude, (int, float)) or not isinstance(longitude, (int, float)) \
                or not -90 <= latitude <= 90 or not -180 <= longitude <= 180:
            raise ApiError(422, "Coordenadas inválidas.")
        driver.update(last_lat=latitude, last_lng=longitude, accuracy=body.get("accuracy"),
                      battery=body.get("battery"), live_updated_at=now(), last_seen=now())
        return {"success": True, "received_at": now(), "latitude": latitude, "longitude": longitude,
                "stored_history": True, "stored_telemetry": body.get("battery") is not None}, True, state
    if method == "GET" and route == "driver/settlements/open":
        return {"success": True, "settlement": open_settlement(state, driver)}, False, state
    if method == "GET" and route == "driver/settlements/history":
        limit = int(query.get("limit", ["30"])[0])
        history = [s for s in state["closed_settlements"] if s["driver_id"] == driver["id"]]
        history.sort(key=lambda s: s["id"], reverse=True)
        return {"success": True, "history": [{k: v for k, v in s.items() if k != "driver_id"}
                                             for s in history[:limit]]}, False, state
    if method == "POST" and route == "driver/deliveries/claim":
        delivery = next((d for d in state["deliveries"] if d["order_id"] == body.get("order_id")
                         and d["claim_code"] == str(body.get("claim_code", "")).strip()
                         and d["driver_id"] is None), None)
        if delivery is None:
            raise ApiError(422, "Número do pedido ou senha inválidos.")
        delivery.update(driver_id=driver["id"], delivery_status="assigned", assigned_at=now(),
                        route_order=max((d["route_order"] for d in mine), default=0) + 1)
        return {"success": True, "delivery_id": delivery["delivery_id"], "order_id": delivery["order_id"],
                "status": "assigned"}, True, state
    action = re.fullmatch(r"driver/deliveries/(\d+)/(start|finish)", route)
    if method == "POST" and action:
        delivery = next((d for d in mine if d["delivery_id"] == int(action.group(1))), None)
        if delivery is None:
            raise ApiError(404, "Entrega não encontrada.")
        expected, status, stamp = (("assigned", "in_route", "started_at") if action.group(2) == "start"
                                   else ("in_route", "delivered", "finished_at"))
        if delivery["delivery_status"] != expected:
            raise ApiError(409, "A entrega não está em um estado que permita essa ação.")
        delivery.update(delivery_status=status, **{stamp: now()})
        if status == "delivered":
            settlement = state["open_settlements"].setdefault(
                str(driver["id"]), {"id": max([s["id"] for s in state["closed_settlements"]], default=0) + 1,
                                    "period_start": now()})
            delivery["settlement_id"] = settlement["id"]
        return {"success": True, "delivery_id": delivery["delivery_id"], "order_id": delivery["order_id"],
                "status": status}, True, state
    raise ApiError(404, "Rota desconhecida.")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.respond("GET")

    def do_POST(self):
        self.respond("POST")

    def respond(self, method):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            if url.path.rstrip("/").split("/")[-1] != "api.php":
                raise ApiError(404, "Endereço desconhecido.")
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            with LOCK:
                reply, changed, state = handle(method, query.get("route", [""])[0], query, body,
                                               self.headers.get("Authorization", ""))
                if changed:
                    STATE.write_text(json.dumps(state, ensure_ascii=False, indent=2), encoding="utf-8")
            code = 200
        except ApiError as error:
            code, reply = error.code, {"success": False, "error": str(error)}
        except (ValueError, AttributeError):
            code, reply = 400, {"success": False, "error": "Requisição inválida."}
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def ensure_files():
    STATE_DIR.mkdir(exist_ok=True)
    if not STATE.exists():
        shutil.copy(HERE / "seed.json", STATE)
    cert, key, trust = STATE_DIR / "cert.pem", STATE_DIR / "key.pem", STATE_DIR / "truststore.p12"
    if not cert.exists():
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-keyout", str(key), "-out", str(cert), "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost"], check=True, capture_output=True)
        trust.unlink(missing_ok=True)
    if not trust.exists():
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "delivery-stub", "-file", str(cert),
                        "-keystore", str(trust), "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8443)
    port = parser.parse_args().port
    cert, key = ensure_files()
    server = ThreadingHTTPServer(("localhost", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Delivery server on https://localhost:{port}/ (state: {STATE})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
