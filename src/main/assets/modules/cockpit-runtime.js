// Le runtime d'un affichage de cockpit, injecté par ModuleCockpit dans la page servie : il applique
// les ordres de la logique (__dlui.apply) et rend au téléphone les appuis et le rectangle de la carte.
(function () {
  const app = document.getElementById('dl-app');
  // The element with id "map" is where the guidance image goes on the bike display.
  function map() {
    const m = document.getElementById('map');
    const r = m ? m.getBoundingClientRect() : null;
    if (r) ElleNorUi.map(Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height));
    else ElleNorUi.map(0, 0, 0, 0);
  }
  // A tap is reported with the id of the nearest element that has one.
  app.addEventListener('click', function (e) {
    const t = e.target.closest('[id]');
    if (t && t !== app) ElleNorUi.tap(t.id);
  });
  window.addEventListener('resize', map);
  window.__dlui = {
    apply: function (op) {
      if (op.op === 'html') { app.innerHTML = op.html; map(); return; }
      const el = document.getElementById(op.id);
      if (!el) return;
      if (op.op === 'text') el.textContent = op.text;
      else if (op.op === 'class') el.classList.toggle(op.name, op.on);
      else if (op.op === 'style') el.style.setProperty(op.prop, op.value);
      map();
    }
  };
})();
