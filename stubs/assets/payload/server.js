// Stand-in for the app's own JS server payload, which this repository does not hold. It is run by
// the real Bun from the npm registry and does only what the Java side reads and calls.
import { createInterface } from "node:readline";
import { readFileSync, unlinkSync } from "node:fs";
import { join } from "node:path";

const token = crypto.randomUUID();
const session = crypto.randomUUID();
const exportsDir = join(process.env.CODA_MOBILE_DATA_DIR ?? ".", "exports");

// Control lines go to stdout as one JSON object each.
const send = (message) => console.log(JSON.stringify(message));

// Lifecycle lines arrive on stdin, one JSON object each.
createInterface({ input: process.stdin }).on("line", (line) => console.log("lifecycle " + line));

const html = (body) => new Response("<!doctype html><meta charset=utf-8>" + body,
  { headers: { "content-type": "text/html; charset=utf-8" } });

const probePage = `<title>probe</title><script>
var missing = ["Promise", "Map", "Symbol", "JSON"].filter(function (name) { return typeof window[name] === "undefined"; });
window.codaBrowserProbe = { supported: missing.length === 0, reason: "missing " + missing.join(", ") };
</script>`;

const appPage = `<title>Coda Bot</title><h1>Coda Bot</h1>
<p><a href="coda://restart">Restart</a> <a href="coda://exit">Exit</a></p>`;

const server = Bun.serve({
  hostname: "127.0.0.1",
  port: 0,
  fetch(request) {
    const url = new URL(request.url);
    if (url.searchParams.has("token")) {
      if (url.searchParams.get("token") !== token) return new Response("Forbidden", { status: 403 });
      url.searchParams.delete("token");
      return new Response(null, {
        status: 302,
        headers: {
          location: url.pathname + url.search,
          "set-cookie": `coda_session=${session}; Path=/; HttpOnly; SameSite=Strict`,
        },
      });
    }
    if (!(request.headers.get("cookie") ?? "").split(/;\s*/).includes("coda_session=" + session)) {
      return new Response("Forbidden", { status: 403 });
    }
    if (url.pathname === "/" && request.method === "GET") {
      return html(url.searchParams.get("probe") === "1" ? probePage : appPage);
    }
    const exported = /^\/exports\/([A-Za-z0-9_-]+)$/.exec(url.pathname);
    if (exported) {
      const file = join(exportsDir, exported[1]);
      try {
        if (request.method === "GET") return new Response(readFileSync(file));
        if (request.method === "DELETE") {
          unlinkSync(file);
          return new Response(null, { status: 204 });
        }
      } catch {
        return new Response("Not found", { status: 404 });
      }
    }
    // A background task count, as the app's own server reports its running tasks.
    if (url.pathname === "/tasks" && request.method === "POST") {
      send({ type: "tasks", count: Number(url.searchParams.get("count") ?? 0) });
      return new Response(null, { status: 204 });
    }
    return new Response("Not found", { status: 404 });
  },
});

send({ type: "ready", url: `http://127.0.0.1:${server.port}/?token=${token}` });
