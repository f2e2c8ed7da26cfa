// The phone page in jsdom, against a fake host answering its fetches.
const {test} = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const {JSDOM} = require("jsdom");

const assets = __dirname + "/../../main/assets/";

test("phone joins, answers options and the map, and is removed", async () => {
  const calls = [], host = {g: {s: "lobby"}, p: null, kicked: false};
  const reply = (url, body) => {
    if (url === "/tok/join") return body.get("name").trim() ? {ok: true, id: "p1"} : {ok: false};
    if (url.startsWith("/tok/s?")) return host.kicked ? {kicked: true} : {g: host.g, p: host.p};
    if (url.startsWith("/tok/harita")) return fs.readFileSync(assets + url.slice(5), "utf8");
    return {ok: true};
  };
  const dom = new JSDOM(fs.readFileSync(assets + "phone.html", "utf8").replace("__LANG__", "en"), {
    url: "http://127.0.0.1:8790/tok", runScripts: "dangerously",
    beforeParse(w) {
      w.SVGElement.prototype.getBBox = () => ({x: 0, y: 0, width: 10, height: 10});  // jsdom lays out nothing
      w.fetch = async (url, options = {}) => {
        calls.push([url, String(options.body || "")]);
        const r = reply(url, options.body);
        return {json: async () => typeof r === "string" ? JSON.parse(r) : r, text: async () => r};
      };
    }
  });
  const w = dom.window, $ = id => w.document.getElementById(id), settle = () => new Promise(r => setTimeout(r, 20));

  $("go").click();
  await settle();
  assert.strictEqual($("msg").textContent, "Please enter your name");
  assert.strictEqual(calls.length, 1);

  $("name").value = "Ann";
  $("go").click();
  await settle();
  assert.strictEqual(w.localStorage.getItem("id"), "p1");
  assert.ok($("join").hidden);

  host.g = {s: "q", q: 0, t: "Q?", o: ["a", "b", "c", "d"]};
  await w.poll();
  const options = $("play").querySelectorAll("button");
  assert.deepStrictEqual([...options].map(b => b.textContent), ["a", "b", "c", "d"]);
  options[2].click();
  await settle();
  assert.deepStrictEqual(calls.filter(c => c[0] === "/tok/a").pop(), ["/tok/a", "id=p1&c=2&q=0"]);
  assert.match($("play").textContent, /Answer sent/);

  host.g = {s: "q", q: 1, t: "Where?", map: 1};
  await w.poll();
  const labels = [...$("play").querySelectorAll("text")].map(t => t.textContent);
  assert.ok(labels.includes("Aegean"));
  $("play").querySelector("#ege").dispatchEvent(new w.MouseEvent("click"));
  await settle();
  assert.deepStrictEqual(calls.filter(c => c[0] === "/tok/a").pop(), ["/tok/a", "id=p1&c=ege&q=1"]);

  host.kicked = true;
  await w.poll();
  assert.ok(!$("join").hidden);
  assert.strictEqual($("msg").textContent, "You were removed");
  assert.strictEqual(w.localStorage.getItem("id"), null);
  w.close();
});
