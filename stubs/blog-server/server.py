#!/usr/bin/env python3
# Stand-in for the blog's web API (https://blog.example/apixyzv1/...),
# used by the tests and the start command. Serves posts.json over https and http.
import argparse
import html
import json
import math
import os
import re
import ssl
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SITE = "https://blog.example"
LIST_FIELDS = ("title", "thumbnail", "custom_fields", "date")


def make_png(size=64, rgb=(96, 125, 160)):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\x00" + bytes(rgb) * size
    head = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", head)
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def slugify(text):
    text = re.sub(r"&[^;\s]*;", " ", text.lower())
    return re.sub(r"[^a-z0-9]+", "-", text).strip("-")


class Blog:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.authors = {str(a["id"]): a for a in data["authors"]}
        self.categories = {str(k): v for k, v in data["categories"].items()}
        self.posts = sorted(data["posts"], key=lambda p: p["date"], reverse=True)
        self.by_id = {str(p["id"]): p for p in self.posts}

    def summary(self, post, include):
        out = {"id": post["id"], "title": post["title"], "date": post["date"],
               "custom_fields": {"views": [str(post["views"])]}}
        if post.get("thumbnail"):
            out["thumbnail"] = post["thumbnail"]
        if include is not None:
            out = {k: v for k, v in out.items() if k == "id" or k in include}
        return out

    def page(self, posts, q):
        count = max(1, int(q.get("count") or 10))
        number = max(1, int(q.get("page") or 1))
        include = None
        if q.get("include"):
            include = set(q["include"].split(","))
        chunk = posts[(number - 1) * count:number * count]
        return {"status": "ok", "count": len(chunk), "count_total": len(posts),
                "pages": math.ceil(len(posts) / count),
                "posts": [self.summary(p, include) for p in chunk]}

    def in_cats(self, posts, cats):
        wanted = {c.strip() for c in cats.split(",") if c.strip()}
        if not wanted:
            return posts
        return [p for p in posts if wanted & {str(c) for c in p["categories"]}]

    def recent(self, q):
        return self.page(self.in_cats(self.posts, q.get("cat", "")), q)

    def search(self, q):
        term = q.get("search", "").lower()
        found = [p for p in self.in_cats(self.posts, q.get("cat", ""))
                 if term in p["title"].lower() or term in p["content"].lower()]
        return self.page(found, q)

    def category(self, q):
        return self.page(self.in_cats(self.posts, q["id"]) if q.get("id") else [], q)

    def author_posts(self, q):
        ids = [k for k, a in self.authors.items() if a["slug"] == q.get("slug")]
        return self.page([p for p in self.posts if str(p["author"]) in ids], q)

    def post(self, q):
        p = self.by_id.get(q.get("id", ""))
        if p is None:
            return None
        a = self.authors[str(p["author"])]
        out = {"id": p["id"], "title": p["title"], "content": p["content"],
               "url": "%s/%s/" % (SITE, slugify(p["title"])), "date": p["date"],
               "custom_fields": {"views": [str(p["views"])]},
               "author": {k: a[k] for k in ("id", "slug", "name", "first_name", "last_name", "description")},
               "comment_count": len(p["comments"]),
               "categories": [{"id": c, "title": self.categories.get(str(c), "")} for c in p["categories"]],
               "comments": p["comments"]}
        if p.get("thumbnail"):
            out["thumbnail"] = p["thumbnail"]
        if "comments" in q.get("exclude", "").split(","):
            del out["comments"]
        return {"status": "ok", "post": out}

    def avatar(self, q):
        a = self.authors.get(q.get("id", ""))
        if a is None:
            return None
        return {"status": "ok", "url": "%s/avatars/%s.png" % (SITE, a["slug"])}


class Handler(BaseHTTPRequestHandler):
    blog = None
    png = make_png()
    routes = {"get_recent_posts": Blog.recent, "get_search_results": Blog.search,
              "get_category_posts": Blog.category, "get_author_posts": Blog.author_posts,
              "get_post": Blog.post, "blog/get_avatar_url": Blog.avatar}

    def log_message(self, *args):
        pass

    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send(status, "application/json; charset=utf-8", body)

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        if path.lower().endswith((".png", ".jpg", ".gif")):
            return self.send(200, "image/png", self.png)
        if path.startswith("/apixyzv1/"):
            q = {k: v[-1] for k, v in parse_qs(url.query).items()}
            route = self.routes.get(path[len("/apixyzv1/"):].strip("/"))
            try:
                result = route(self.blog, q) if route else None
            except ValueError:
                result = None
            if result is None:
                return self.send_json(404, {"status": "error", "error": "Not found."})
            return self.send_json(200, result)
        words = [w for w in re.split(r"[-_/]+", path) if w]
        title = html.escape(" ".join(words).capitalize() or "Blog")
        page = "<html><head><title>%s</title></head><body><h1>%s</h1></body></html>" % (title, title)
        self.send(200, "text/html; charset=utf-8", page.encode("utf-8"))

    do_HEAD = do_GET


def watch_parent():
    parent = os.getppid()
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in blog API server")
    ap.add_argument("data", nargs="?", default=os.environ.get("BLOG_DATA") or os.path.join(here, "posts.json"))
    ap.add_argument("--cert", default=os.path.join("target", "blog.pem"))
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    Handler.blog = Blog(args.data)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert)
    secure = ThreadingHTTPServer((args.host, args.https_port), Handler)
    secure.socket = context.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    plain = ThreadingHTTPServer((args.host, args.http_port), Handler)
    for server in (secure, plain):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("blog stub on https %d, http %d" % (args.https_port, args.http_port), file=sys.stderr)
    watch_parent()


if __name__ == "__main__":
    main()
