// Chrono : un appui (écran ou bouton du guidon) lance ou arrête, « Zéro » remet à zéro.
let total = 0, since = null;

function elapsed() { return total + (since === null ? 0 : Date.now() - since); }

function clock(ms) {
  const s = Math.floor(ms / 1000);
  const two = n => String(n).padStart(2, '0');
  return Math.floor(s / 3600) + ':' + two(Math.floor(s / 60) % 60) + ':' + two(s % 60);
}

function show() {
  return [
    { type: 'ui', op: 'class', id: 'go', name: 'on', on: since !== null },
    { type: 'ui', op: 'text', id: 'time', text: clock(elapsed()) },
    { type: 'ui', op: 'text', id: 'go', text: since === null ? 'Départ' : 'Arrêt' },
  ];
}

function toggle() {
  if (since === null) {
    since = Date.now();
    return [{ type: 'timer', id: 'tick', ms: 1000, repeat: true }, ...show()];
  }
  total = elapsed();
  since = null;
  return [{ type: 'timer', id: 'tick', cancel: true }, ...show()];
}

globalThis.ellenorModule = {
  onEvent(events) {
    const out = [];
    for (const e of events) {
      if (e.type === 'start' || e.type === 'display' || e.type === 'timer') out.push(...show());
      else if (e.type === 'button' || (e.type === 'tap' && e.id === 'go')) out.push(...toggle());
      else if (e.type === 'tap' && e.id === 'reset') { total = 0; if (since !== null) since = Date.now(); out.push(...show()); }
    }
    return out;
  }
};
