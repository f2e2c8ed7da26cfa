// The TV page in jsdom, with a fake window.TV that records calls and hands out queued events.
const {test} = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const {JSDOM} = require("jsdom");

const page = fs.readFileSync(__dirname + "/../../main/assets/game.html", "utf8");

function load(started) {
  const calls = [], events = [], saved = {};
  const dom = new JSDOM(page, {runScripts: "dangerously", beforeParse(w) {
    w.TV = {
      get: k => saved[k] || "", set: (k, v) => { saved[k] = v; }, lang: () => "en",
      buzzerStart: lang => { calls.push(["start", lang]); return started; },
      buzzerPoll: () => JSON.stringify(events.splice(0)),
      buzzerState: (g, board) => calls.push(["state", JSON.parse(g), JSON.parse(board)]),
      buzzerKick: id => calls.push(["kick", id]), buzzerStop: () => calls.push(["stop"]),
      exit: () => calls.push(["exit"]), showAd: () => calls.push(["ad"])
    };
  }});
  return {w: dom.window, calls, events, saved, last: () => calls.filter(c => c[0] === "state").pop()};
}

test("TV lobby, round, kick, language and exit", () => {
  const {w, calls, events, saved, last} = load('{"url":"http://192.168.50.2:8790/tok","qr":"data:image/png;base64,AA"}');
  const main = w.document.getElementById("main");
  assert.strictEqual(main.querySelector("img").src, "data:image/png;base64,AA");
  events.push({t: "join", id: "p1", name: "Ann"});
  w.poll();
  assert.deepStrictEqual([...main.querySelectorAll("button")].map(b => b.textContent), ["Ann"]);

  w.tvKey("ok");
  assert.deepStrictEqual(last()[1], {s: "q", q: 0, t: "Which planet is called the red planet?",
                                     o: ["Mars", "Venus", "Jupiter", "Saturn"]});
  w.tvKey("a1");
  events.push({t: "ans", id: "p1", c: "0", q: "0", ts: 5}, {t: "ans", id: "p1", c: "1", q: "0", ts: 6});
  w.poll();
  assert.deepStrictEqual(last()[1], {s: "r", q: 0, a: 0});
  assert.deepStrictEqual([last()[2].p1.score, last()[2].TV.score], [150, 0]);

  w.tvKey("back");
  assert.strictEqual(last()[1].s, "lobby");
  main.querySelector("button").click();
  assert.deepStrictEqual(calls.filter(c => c[0] === "kick"), [["kick", "p1"]]);
  w.tvKey("menu");
  assert.strictEqual(saved.lang, "tr");
  assert.deepStrictEqual(calls.filter(c => c[0] === "start").pop(), ["start", "tr"]);
  w.tvKey("back");
  assert.deepStrictEqual(calls.slice(-2), [["stop"], ["exit"]]);
  w.close();

  const offline = load("");
  assert.match(offline.w.document.body.textContent, /No network/);
  offline.w.close();
});
