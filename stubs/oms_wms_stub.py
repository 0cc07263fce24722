"""Stand-in for the OMS and WMS HTTP endpoints that service.MsgSendService posts to; nothing of it is the
real OMS or WMS. Start: python3 stubs/oms_wms_stub.py PORT. It listens on 127.0.0.1 and answers every POST,
whatever the path, with a reply worked out from the request."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PARAMETERS = ("flag", "method", "timestamp", "ver", "type", "charset", "sign", "content")


def error(code, msg, sub_msg):
    return {"error_response": {"code": code, "msg": msg, "sub_msg": sub_msg}}


def answer(body):
    try:
        sent = json.loads(body)
    except ValueError:
        sent = None
    if not isinstance(sent, list):
        # sendMsgToWms posts a map's toString form: {key=value, key=value}
        pairs = [pair.split("=", 1) for pair in body.strip().strip("{}").split(", ") if "=" in pair]
        return {"response": {"rsp": "succ", "data": dict(pairs)}}
    params = sent[0] if sent and isinstance(sent[0], dict) else {}
    for name in PARAMETERS:
        if params.get(name) in (None, ""):
            return error("e000001", "missing parameter", name)
    content = params["content"]
    if isinstance(content, str):  # json-lib sends content that looks like JSON as an object already
        try:
            content = json.loads(content)
        except ValueError:
            return error("e000002", "invalid content", params["method"])
    return {"response": {"rsp": "succ", "data": content}}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        reply = json.dumps(answer(body)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
