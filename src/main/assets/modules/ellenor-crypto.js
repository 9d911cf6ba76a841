// La cryptographie offerte aux modules (ElleNor.crypto). Le prélude de ModuleSandbox appelle
// __dlCrypto une fois, avec le tirage d'aléa de chaque lot, puis l'efface.
globalThis.__dlCrypto = function (random) {
  return Object.freeze({});
};
