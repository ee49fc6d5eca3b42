// The stand-in web app (1.0.1): once the app has injected GallagherNative.js, it listens for the offline cache's
// events and tells the app it is ready.
(function wait() {
    if (!window.GallagherNative || !GallagherNative.__native) return setTimeout(wait, 50);
    GallagherNative.onLocalCacheEvent = function (event) { GallagherNative.logInfo({message: JSON.stringify(event)}); };
    GallagherNative.webAppReady(true);
})();
