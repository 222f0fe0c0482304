#!/usr/bin/env python3
"""Stand-in for the notes service (the app calls it 光语 / Guangyu Reader API).

The real server belongs to the app's maker and cannot be had; this small replacement speaks the
client's protocol (sync/ReaderClient.kt, shared analysis note.md section 3) and really stores what
clients send, per token: each token is one account. Nothing is canned.

    python3 stubs/guangyu/server.py --port 8765 --token secret [--token other] [--rate-limit N]

prints "PORT <n>" once listening on 127.0.0.1 (--port 0 picks a free port). Point the app's
NoteStore "endpoint" pref at http://127.0.0.1:<n>. Only listed tokens are accepted (others: 401).
--rate-limit N allows N requests per token per --rate-window seconds, then answers 429 with
Retry-After. Feedback (favourites, insights, inspirations) is written by other users on the real
service; here it is added with POST /stand-in/feedback {token, highlight_uid, favorite, lights}.
POST /stand-in/refuse {path} makes the next call to that API path answer 422, as the real service does
for a body it will not take.

Routes live in ROUTES (exact paths) and PREFIX_ROUTES (paths with a parameter), so more endpoints
(co-reading, /dav) can be added as further handler functions.
"""
import argparse
import base64
import hashlib
import json
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

LOCK = threading.Lock()
ACCOUNTS = {}
ARGS = None
MAX_BODY = 2 * 1024 * 1024
META_FIELDS = ["title", "author", "language", "publisher", "identifier", "description", "published_date"]


class ApiError(Exception):
    def __init__(self, status, msg, data=None, headers=None):
        super().__init__(msg)
        self.status, self.msg, self.data, self.headers = status, msg, data, headers or {}


class Account:
    def __init__(self):
        self.uid = str(uuid.uuid4())
        self.epoch = str(uuid.uuid4())
        self.books = {}        # sha -> {book_id, metadata, metadata_etag, available}
        self.highlights = {}   # uid -> row (pull form) + _mutations
        self.progress = {}     # sha -> device_uid -> state
        self.records = {}      # segment key -> record
        self.feedback = {}     # highlight_uid -> {favorite, lights, version, note_id}
        self.changes = []      # change feed rows
        self.sequence = 0
        self.version = 0
        self.hits = []         # request times for the rate limit

    def change(self, kind, operation, sha, entity_uid, device_uid, value):
        self.sequence += 1
        self.changes.append({"sequence": str(self.sequence), "kind": kind, "operation": operation,
                             "file_sha256": sha, "entity_uid": entity_uid, "device_uid": device_uid,
                             "value": value})

    def next_version(self):
        self.version += 1
        return self.version


def account_for(token):
    if not token or token not in ARGS.token:
        raise ApiError(401, "invalid_token")
    return ACCOUNTS.setdefault(token, Account())


def etag(metadata):
    return hashlib.sha256(json.dumps(metadata, sort_keys=True, ensure_ascii=False).encode()).hexdigest()[:32]


def identity(acct, body, query):
    return {"protocol_version": 1, "account_uid": acct.uid,
            "capabilities": ["change_feed_v1", "highlight_pull_v1", "reading_progress_v1", "highlight_feedback_v1"]}


def register_book(acct, body, query):
    sha = body["file_sha256"]
    book = acct.books.get(sha)
    if book is None:
        metadata = {f: body.get(f) for f in META_FIELDS}
        book = {"book_id": str(len(acct.books) + 1), "metadata": metadata, "metadata_etag": etag(metadata),
                "available": True, "register": body}
        acct.books[sha] = book
        acct.change("book", "upsert", sha, sha, None, {"available": True})
    return {"book_id": book["book_id"], "metadata_etag": book["metadata_etag"]}


def patch_metadata(acct, body, query):
    book = acct.books.get(body.get("file_sha256"))
    if book is None:
        raise ApiError(422, "book_not_registered", headers={}, data=None)
    expected_etag = body.get("expected_metadata_etag")
    expected = body.get("expected_metadata")
    if (expected_etag is not None and expected_etag != book["metadata_etag"]) or \
            (expected is not None and {f: expected.get(f) for f in META_FIELDS} != book["metadata"]):
        raise ApiError(409, "book_metadata_conflict",
                       data={"metadata": book["metadata"], "metadata_etag": book["metadata_etag"]})
    for field, value in body.get("changes", {}).items():
        if field in META_FIELDS:
            book["metadata"][field] = value
    book["metadata_etag"] = etag(book["metadata"])
    return {"metadata_etag": book["metadata_etag"]}


def pull_row(row):
    return {k: v for k, v in row.items() if not k.startswith("_")}


def sync_highlights(acct, body, query):
    results = []
    for h in body.get("highlights", []):
        uid = h["highlight_uid"]
        current = acct.highlights.get(uid)
        result = {"highlight_uid": uid, "client_revision": h.get("client_revision")}
        if current is not None and h.get("mutation_uid") in current["_mutations"]:
            result.update(status="duplicate")
        elif current is not None and h.get("base_version") != current["server_version"]:
            result.update(status="conflict", reason="base_version_mismatch", current=pull_row(current))
            results.append(result)
            continue
        elif current is None and h.get("operation") == "delete":
            result.update(status="applied", server_version=acct.next_version(), delete_retained=False)
            results.append(result)
            continue
        else:
            number = current["highlight_number"] if current else 1 + max(
                [r["highlight_number"] for r in acct.highlights.values() if r["file_sha256"] == h["file_sha256"]],
                default=0)
            row = {k: v for k, v in h.items() if k not in ("base_version", "mutation_uid", "client_revision")}
            row.update(server_version=acct.next_version(), highlight_number=number,
                       _mutations=(current["_mutations"] if current else []) + [h.get("mutation_uid")])
            acct.highlights[uid] = row
            acct.change("highlight", row["operation"], row["file_sha256"], uid, None, pull_row(row))
            result.update(status="applied")
        row = acct.highlights[uid]
        numbers = [r["highlight_number"] for r in acct.highlights.values() if r["file_sha256"] == row["file_sha256"]]
        result.update(server_version=row["server_version"], highlight_number=row["highlight_number"],
                      highlight_number_max=max(numbers), current=pull_row(row))
        results.append(result)
    return {"results": results}


def pull_highlights(acct, body, query):
    sha, after, limit = body["file_sha256"], body.get("after_uid"), min(int(body.get("limit", 50)), 50)
    rows = sorted((r for u, r in acct.highlights.items() if r["file_sha256"] == sha and (after is None or u > after)),
                  key=lambda r: r["highlight_uid"])
    page = rows[:limit]
    more = len(rows) > limit
    return {"highlights": [pull_row(r) for r in page], "next_cursor": page[-1]["highlight_uid"] if more else None}


def sync_records(acct, body, query):
    results = []
    for record in body.get("records", []):
        key = record.get("segment_uid") or json.dumps(record, sort_keys=True)
        status = "duplicate" if acct.records.get(key) == record else "applied"
        acct.records[key] = record
        results.append({"segment_uid": record.get("segment_uid"), "client_revision": record.get("client_revision"),
                        "status": status})
    return {"results": results}


def sync_progress(acct, body, query):
    results = []
    for state in body.get("progress", []):
        sha = state["file_sha256"]
        result = {"file_sha256": sha, "client_revision": state["client_revision"]}
        if sha not in acct.books:
            result.update(status="missing_book", accepted_revision=state["client_revision"], current=None)
        elif not acct.books[sha]["available"]:
            result.update(status="book_unavailable", accepted_revision=state["client_revision"], current=None)
        else:
            states = acct.progress.setdefault(sha, {})
            stored = states.get(body["device_uid"])
            incoming = dict(state, device_uid=body["device_uid"], device_name=body.get("device_name"))
            if stored is None or stored["client_revision"] < state["client_revision"]:
                states[body["device_uid"]] = incoming
                acct.change("progress", "upsert", sha, body["device_uid"], body["device_uid"], incoming)
                status = "applied"
            else:
                status = "duplicate" if stored == incoming else "stale"
            current = states[body["device_uid"]]
            result.update(status=status, accepted_revision=current["client_revision"], current=current)
        results.append(result)
    return {"results": results}


def pull_progress(acct, body, query):
    sha, after, limit = body["file_sha256"], body.get("after_device_uid"), min(int(body.get("limit", 50)), 50)
    states = sorted((s for d, s in acct.progress.get(sha, {}).items() if after is None or d > after),
                    key=lambda s: s["device_uid"])
    page = states[:limit]
    more = len(states) > limit
    return {"file_sha256": sha, "progress": page, "has_more": more,
            "next_device_uid": page[-1]["device_uid"] if more else None}


def pull_changes(acct, body, query):
    cursor, limit = body.get("cursor"), min(int(body.get("limit", 50)), 50)
    if cursor is None:
        after = 0
    elif not (cursor.startswith(acct.epoch + ":") and cursor.split(":")[1].isdigit()):
        raise ApiError(410, "cursor_expired")
    else:
        after = int(cursor.split(":")[1])
    rows = [c for c in acct.changes if int(c["sequence"]) > after]
    page = rows[:limit]
    more = len(rows) > limit
    through = acct.sequence
    mark = acct.epoch + ":" + (page[-1]["sequence"] if more else str(through))
    return {"protocol_version": 1, "account_uid": acct.uid, "epoch": acct.epoch, "through": str(through),
            "changes": page, "has_more": more, "next_cursor": mark if more else None,
            "checkpoint": None if more else mark}


def feedback_version(fb):
    return hashlib.sha256(json.dumps([fb["favorite"], fb["lights"]], sort_keys=True).encode()).hexdigest()


def feedback_check(acct, body, query):
    results = []
    for item in body.get("highlights", [])[:50]:
        uid = item["highlight_uid"]
        fb = acct.feedback.get(uid)
        row = acct.highlights.get(uid)
        result = {"highlight_uid": uid, "file_sha256": item["file_sha256"]}
        if fb is None or row is None or row["file_sha256"] != item["file_sha256"]:
            result.update(status="unavailable", feedback_version=None)
        else:
            version = feedback_version(fb)
            result.update(status="unchanged" if item.get("known_version") == version else "changed",
                          feedback_version=version)
        results.append(result)
    return {"results": results}


def feedback_page(acct, body, query):
    uid = body["highlight_uid"]
    fb = acct.feedback.get(uid)
    base = {"highlight_uid": uid, "file_sha256": body["file_sha256"]}
    if fb is None or feedback_version(fb) != body.get("expected_version"):
        return dict(base, status="unavailable")
    after = int(body["after_id"]) if body.get("after_id") is not None else 0
    lights = [l for l in fb["lights"] if int(l["id"]) > after]
    page = lights[:20]
    return dict(base, status="page", feedback_version=feedback_version(fb), note_id=fb["note_id"],
                favorite=fb["favorite"], insight_count=sum(1 for l in fb["lights"] if l["type"] == 1),
                inspire_count=sum(1 for l in fb["lights"] if l["type"] == 2), lights=page,
                next_cursor=page[-1]["id"] if len(lights) > 20 else None)


def add_feedback(body):
    """What other users do on the real service: favourite a highlight, write insights (type 1) or inspirations (type 2)."""
    acct = account_for(body.get("token"))
    uid = body["highlight_uid"]
    row = acct.highlights.get(uid)
    if row is None:
        raise ApiError(404, "highlight_not_found")
    fb = acct.feedback.setdefault(uid, {"favorite": False, "lights": [], "note_id": str(len(acct.feedback) + 1)})
    fb["favorite"] = bool(body.get("favorite", fb["favorite"]))
    for light in body.get("lights", []):
        fb["lights"].append({"id": str(len(fb["lights"]) + 1), "type": int(light["type"]), "text": light["text"],
                             "media_count": 0, "created_at_ms": int(time.time() * 1000)})
    acct.change("feedback", "upsert", row["file_sha256"], uid, None,
                {"highlight_uid": uid, "file_sha256": row["file_sha256"], "available": True,
                 "feedback_version": feedback_version(fb)})
    return {"feedback_version": feedback_version(fb)}


# Co-reading (note.md section 3). Groups are formed by other users on the real service; here a member
# creates one with POST /stand-in/co-reading/create {group_name, name, file_sha256, format, title, author,
# char_count, chapter_count} and others join with POST /stand-in/co-reading/join {group_uid, name} (Token
# auth, like every API call). Peer highlights and progress are the members' own synced rows.
GROUPS = {}            # group_uid -> {name, owner, sha, format, book, members: {account uid -> member}}
REFUSE = set()         # API paths whose next call answers 422 (POST /stand-in/refuse)
DAV_PROFILES = {}      # account uid -> {root, endpoint, verified_at}
DAV_FILES = {}         # account uid -> {path -> bytes}; the /dav book source, Basic auth shuhe:<token>
PEER_UIDS = {}         # (account uid, highlight_uid) -> numeric co-reading uid
COLORS = ["yellow", "green", "blue", "pink", "red", "purple"]
STYLES = ["solid", "wavy", "dashed", "dotted"]


def iso(ms):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ms / 1000)) if ms else None


def member_group(acct, uid):
    group = GROUPS.get(uid)
    if group is None or acct.uid not in group["members"]:
        raise ApiError(403, "not_member")
    return group


def member_progress(group):
    rows = []
    for uid, member in group["members"].items():
        states = member["account"].progress.get(group["sha"], {}).values()
        state = max(states, key=lambda s: s.get("observed_at_ms", 0), default=None)
        rows.append({"uid": uid, "name": member["name"], "avatar": None, "role": 1 if uid == group["owner"] else 2,
                     "progress_ppm": state["progress_ppm"] if state else 0,
                     "progress_spine": state["spine"] if state else None,
                     "progress_offset": state["offset"] if state else None,
                     "last_read_at": iso(state.get("observed_at_ms")) if state else None,
                     "joined_at": member["joined_at"]})
    return rows


def group_json(acct, uid, group):
    rows = member_progress(group)
    return {"group_uid": uid, "group_name": group["name"], "owner_user_id": group["owner"],
            "member_count": len(group["members"]), "my_role": 1 if acct.uid == group["owner"] else 2,
            "aggregate_progress_ppm": sum(r["progress_ppm"] for r in rows) // max(len(rows), 1),
            "file": {"sha256": group["sha"], "format": group["format"]}}


def deliver(acct, group):
    """The service copies the group's book from a member's /dav into the reader's own /dav (needs its profile)."""
    name = "books/%s.%s" % (group["sha"], group["format"])
    source = next((files[path] for files in DAV_FILES.values() for path in files
                   if path.split("/", 1)[-1] == name), None)
    profile = DAV_PROFILES.get(acct.uid)
    if source is None or profile is None:
        return 2
    DAV_FILES.setdefault(acct.uid, {})["%s/%s" % (profile["root"], name)] = source
    return 3


def co_reading_create(acct, body, query, rest):
    uid = "g" + uuid.uuid4().hex[:16]
    book = {"book_id": str(len(GROUPS) + 1), "sha256": body["file_sha256"], "format": body["format"],
            "title": body.get("title"), "author": body.get("author"), "cover_url": None}
    GROUPS[uid] = {"name": body["group_name"], "owner": acct.uid, "sha": body["file_sha256"],
                   "format": body["format"], "book": book, "members": {},
                   "counts": {"char_count": body.get("char_count", 0), "chapter_count": body.get("chapter_count", 0)}}
    return co_reading_join(acct, dict(body, group_uid=uid), query, rest)


def co_reading_join(acct, body, query, rest):
    group = GROUPS.get(body["group_uid"])
    if group is None:
        raise ApiError(404, "group_not_found")
    group["members"][acct.uid] = {"account": acct, "name": body.get("name") or acct.uid[:8],
                                  "joined_at": iso(int(time.time() * 1000))}
    return {"group_uid": body["group_uid"]}


def co_reading_inbox(acct, body, query):
    items = []
    for uid, group in GROUPS.items():
        if acct.uid not in group["members"]:
            continue
        state = deliver(acct, group)
        items.append({"group": group_json(acct, uid, group),
                      "file": dict({"reader_file_id": uid, "sha256": group["sha"], "format": group["format"]},
                                   **group["counts"]),
                      "book": group["book"],
                      "delivery": {"file_state": state, "state": "ready" if state == 3 else "pending_dav",
                                   "attempt_count": 0, "last_error": None},
                      "install_required": state != 3})
    return {"items": items}


def co_reading_by_book(acct, body, query):
    sha = parse_qs(query).get("file_sha256", [""])[0]
    return {"groups": [group_json(acct, uid, g) for uid, g in GROUPS.items()
                       if g["sha"] == sha and acct.uid in g["members"]]}


def co_reading_group(acct, body, query, rest):
    uid, _, action = rest.partition("/")
    group = member_group(acct, uid)
    if action == "progress":
        rows = member_progress(group)
        return {"members": rows, "aggregate_progress_ppm": sum(r["progress_ppm"] for r in rows) // max(len(rows), 1)}
    if action != "highlights":
        raise ApiError(404, "not_found")
    args = parse_qs(query)
    limit, cursor = min(int(args.get("limit", ["50"])[0]), 50), args.get("cursor", [None])[0]
    rows = []
    for member_uid, member in group["members"].items():
        if member_uid == acct.uid:
            continue
        peer = member["account"]
        for h in peer.highlights.values():
            if h["file_sha256"] != group["sha"] or h.get("operation") == "delete":
                continue
            number = PEER_UIDS.setdefault((member_uid, h["highlight_uid"]), len(PEER_UIDS) + 1)
            fb = peer.feedback.get(h["highlight_uid"])
            rows.append({"uid": str(number), "note_uid": h["highlight_uid"],
                         "author": {"uid": member_uid, "name": member["name"], "avatar": None},
                         "chapter_id": None, "spine": h["spine"], "start": h["start"], "end": h["end"],
                         "color": COLORS.index(h.get("color", "yellow")) + 1 if h.get("color") in COLORS else 1,
                         "style": STYLES.index(h.get("style", "solid")) + 1 if h.get("style") in STYLES else 1,
                         "text": h.get("text", ""), "annotation": h.get("annotation"),
                         "lights": fb["lights"] if fb else []})
    rows = sorted((r for r in rows if cursor is None or int(r["uid"]) < int(cursor)), key=lambda r: -int(r["uid"]))
    page = rows[:limit]
    return {"items": page, "next_cursor": page[-1]["uid"] if len(rows) > limit else None}


def co_reading_leave(acct, body, query, rest):
    uid, _, action = rest.partition("/")
    if action != "leave":
        raise ApiError(404, "not_found")
    group = member_group(acct, uid)
    del group["members"][acct.uid]
    if not group["members"]:
        del GROUPS[uid]
    return {}


def dav_profile(acct, body, query):
    return DAV_PROFILES.get(acct.uid)


def put_dav_profile(acct, body, query):
    DAV_PROFILES[acct.uid] = {"root": body["root"].strip("/"), "endpoint": body["endpoint"],
                              "verified_at": iso(int(time.time() * 1000))}
    return DAV_PROFILES[acct.uid]


def delete_dav_profile(acct, body, query):
    DAV_PROFILES.pop(acct.uid, None)
    return {}


def handle_dav(handler):
    """The notes service's WebDAV book source: GET, PUT and MKCOL under /dav, per token (Basic shuhe:<token>)."""
    auth = handler.headers.get("Authorization", "")
    try:
        user, _, token = base64.b64decode(auth[len("Basic "):]).decode().partition(":")
    except ValueError:
        user, token = "", None
    length = int(handler.headers.get("Content-Length") or 0)
    raw = handler.rfile.read(length) if length else b""
    path = unquote(handler.path.partition("?")[0])[len("/dav"):].strip("/")
    with LOCK:
        if not auth.startswith("Basic ") or user != "shuhe" or token not in ARGS.token:
            status, data = 401, b""
        else:
            files = DAV_FILES.setdefault(account_for(token).uid, {})
            if handler.command == "PUT":
                status, data = (204 if path in files else 201), b""
                files[path] = raw
            elif handler.command == "MKCOL":
                status, data = 201, b""
            elif handler.command == "GET" and path in files:
                status, data = 200, files[path]
            else:
                status, data = (404 if handler.command == "GET" else 405), b""
    handler.send_response(status)
    handler.send_header("Content-Length", str(len(data)))
    handler.send_header("Connection", "close")
    handler.end_headers()
    handler.wfile.write(data)
    handler.close_connection = True


ROUTES = {
    ("GET", "/app/reader/identity"): identity,
    ("POST", "/app/reader/books/register"): register_book,
    ("PATCH", "/app/reader/books/metadata"): patch_metadata,
    ("POST", "/app/reader/highlights/sync"): sync_highlights,
    ("POST", "/app/reader/highlights/pull"): pull_highlights,
    ("POST", "/app/reader/reading-records/sync"): sync_records,
    ("POST", "/app/reader/progress/sync"): sync_progress,
    ("POST", "/app/reader/progress/pull"): pull_progress,
    ("POST", "/app/reader/changes/pull"): pull_changes,
    ("POST", "/app/reader/highlights/feedback/check"): feedback_check,
    ("POST", "/app/reader/highlights/feedback"): feedback_page,
    ("GET", "/app/reader/co-reading/inbox"): co_reading_inbox,
    ("GET", "/app/reader/co-reading/by-book"): co_reading_by_book,
    ("GET", "/app/reader/dav-profile"): dav_profile,
    ("PUT", "/app/reader/dav-profile"): put_dav_profile,
    ("DELETE", "/app/reader/dav-profile"): delete_dav_profile,
    # For tests: the reading records the account holds (the real service shows them on its site).
    ("GET", "/stand-in/reading-records"): lambda acct, body, query: {"records": list(acct.records.values())},
}
# (method, path prefix) -> handler(acct, body, query, rest_of_path); for routes such as /app/reader/co-reading/{uid}/...
PREFIX_ROUTES = {
    ("POST", "/stand-in/co-reading/create"): co_reading_create,
    ("POST", "/stand-in/co-reading/join"): co_reading_join,
    ("POST", "/app/reader/co-reading/"): co_reading_leave,
    ("GET", "/app/reader/co-reading/"): co_reading_group,
}


def rate_limited(acct):
    if not ARGS.rate_limit:
        return
    now = time.time()
    acct.hits = [t for t in acct.hits if t > now - ARGS.rate_window]
    if len(acct.hits) >= ARGS.rate_limit:
        wait = int(acct.hits[0] + ARGS.rate_window - now) + 1
        raise ApiError(429, "rate_limited", headers={"Retry-After": str(wait)})
    acct.hits.append(now)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if ARGS.verbose:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def reply(self, status, payload, headers=None):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)
        self.close_connection = True

    def handle_any(self):
        if self.path == "/dav" or self.path.startswith("/dav/"):
            return handle_dav(self)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            if length > MAX_BODY:
                raise ApiError(413, "body_too_large")
            raw = self.rfile.read(length) if length else b""
            body = json.loads(raw) if raw else {}
            path, _, query = self.path.partition("?")
            if (self.command, path) == ("POST", "/stand-in/feedback"):
                with LOCK:
                    return self.reply(200, {"code": 0, "data": add_feedback(body)})
            if (self.command, path) == ("POST", "/stand-in/refuse"):
                REFUSE.add(body["path"])
                return self.reply(200, {"code": 0, "data": {}})
            if path in REFUSE:
                REFUSE.discard(path)
                return self.reply(422, {"code": 422, "msg": "invalid_request", "errors": {"request": "refused"}})
            auth = self.headers.get("Authorization", "")
            token = auth[len("Token "):] if auth.startswith("Token ") else None
            with LOCK:
                acct = account_for(token)
                rate_limited(acct)
                handler = ROUTES.get((self.command, path))
                if handler is not None:
                    data = handler(acct, body, query)
                else:
                    match = next(((p, h) for (m, p), h in PREFIX_ROUTES.items()
                                  if m == self.command and path.startswith(p)), None)
                    if match is None:
                        raise ApiError(404, "not_found")
                    data = match[1](acct, body, query, path[len(match[0]):])
            self.reply(200, {"code": 0, "data": data})
        except ApiError as e:
            payload = {"code": e.status, "msg": e.msg}
            if e.data is not None:
                payload["data"] = e.data
            self.reply(e.status, payload, e.headers)
        except (KeyError, ValueError, TypeError, AttributeError) as e:
            self.reply(422, {"code": 422, "msg": "invalid_request", "errors": {str(e): "invalid"}})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any


def main():
    global ARGS
    parser = argparse.ArgumentParser(description="Stand-in for the notes (光语) reader sync service")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--token", action="append", default=[], help="accepted token (one account each)")
    parser.add_argument("--rate-limit", type=int, default=0, help="requests per token per window; 0 = none")
    parser.add_argument("--rate-window", type=int, default=60, help="rate-limit window in seconds")
    parser.add_argument("--verbose", action="store_true")
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
