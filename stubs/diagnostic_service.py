"""Stand-in for the diagnostic service that ApiClient posts to.

Serves POST /api/android-diagnostic/submit on 127.0.0.1 (port as the first argument, default 8080)
and computes its verdict from the posted payload's props and device.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def diagnose(payload):
    props = payload.get("props") or {}
    device = payload.get("device") or {}
    sim_state = props.get("gsm.sim.state", "")
    carrier_keys = ("ro.csc.sales_code", "ro.boot.carrierid", "ro.carrier", "gsm.sim.operator.alpha")
    carrier = next((props[k] for k in carrier_keys if str(props.get(k, "")).strip()), "")
    if "NETWORK_LOCKED" in sim_state:
        lock_result, method, confidence = "network_locked", "gsm.sim.state", 95
    else:
        key = next((k for k in ("ssu.status", "sys.vzw_sim_state") if k in props), None)
        lock_result, method, confidence = (props[key], key, 80) if key else ("", "none", 0)
    summary = "Lock result %s by %s for %s %s." % (
        lock_result or "unknown", method, device.get("manufacturer"), device.get("model"))
    return {"lock_result": lock_result, "method_used": method, "confidence": confidence,
            "sim_state": sim_state, "carrier_profile": carrier, "summary": summary}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            payload = json.loads(body)
        except ValueError as error:
            return self.reply(400, {"ok": False, "message": "Payload is not JSON: %s" % error})
        self.reply(200, {"ok": True, "diagnostic": diagnose(payload)})

    def reply(self, code, answer):
        data = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
