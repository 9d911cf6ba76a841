// Le pilote livré du Tripper Dash : le lien natif (link/ElleNor) parle à l'écran. Ce paquet porte
// le manifeste du pilote et ses réglages ; un pilote installé du catalogue, sous le même id, le remplace.
globalThis.ellenorModule = { onEvent() { return []; } };
