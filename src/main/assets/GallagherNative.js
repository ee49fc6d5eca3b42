// The page-side half of the GallagherNative bridge, injected by the app after every page load.
// It replaces the injected native object with a writable JavaScript object of the same name that
// forwards the readiness calls and __postMessage to it, and gives one promise-returning wrapper per
// native method: GallagherNative.<method>(args) posts {method, promiseId, ...args}. The app answers
// through __resolvePromise and calls the page's handlers (GallagherNative.onXxx) that the web app sets.
// Injecting it again into the same page keeps the object and only signals the scripts loaded again.
(function (w) {
    var G = w.GallagherNative;
    if (!G) return;
    if (!G.__native) {
        var N = G, pending = {}, delegates = {}, nextId = 1;
        G = w.GallagherNative = {
            __native: N,
            __lastNotificationsEnabled: null,
            __lastCriticalAlertsEnabled: null,
            webAppReady: function (processBufferedItems) {
                if (arguments.length) N.webAppReady(!!processBufferedItems); else N.webAppReady();
            },
            webAppScriptsLoaded: function () { N.webAppScriptsLoaded(); },
            webAppNotReady: function () { N.webAppNotReady(); },
            __postMessage: function (json) { N.__postMessage(json); },
            __check: function (name, type) { return typeof G[name] === type; },
            __checkObj: function (obj, name, type) { return obj != null && typeof obj[name] === type; },
            __resolvePromise: function (id, value, error) {
                var p = pending[id];
                if (!p) return;
                delete pending[id];
                if (arguments.length > 2 && error != null) p.reject(error); else p.resolve(value);
            },
            __raiseOnNativeReady: function () {
                if (G.__check("onNativeReady", "function")) G.onNativeReady();
            },
            // The web app answers a card's key request through GallagherNative.getDiversifiedKeys(request),
            // which returns a promise of the keys response.
            __readCard_getDiversifiedKeysCallbackThunk: function (request) {
                var keys = G.__check("getDiversifiedKeys", "function") ? G.getDiversifiedKeys(request) : Promise.reject();
                Promise.resolve(keys).then(function (response) {
                    G.__readCard_getDiversifiedKeysSucceeded({response: response});
                }, function () {
                    G.__readCard_getDiversifiedKeysFailed({});
                });
            },
            // The web app picks the second factor through GallagherNative.selectAuthenticationType(types),
            // which returns a promise of one of the types.
            __registerCredential_onAuthenticationTypeSelectorThunk: function (types) {
                var type = G.__check("selectAuthenticationType", "function") ? G.selectAuthenticationType(types) : Promise.reject();
                Promise.resolve(type).then(function (authenticationType) {
                    G.__registerCredential_selectSecondFactor({succeeded: true, authenticationType: authenticationType});
                }, function () {
                    G.__registerCredential_selectSecondFactor({succeeded: false});
                });
            },
            // The web app prompts for the code (GallagherNative.onSmsVerificationCodePrompt) and sends it
            // with GallagherNative.__registerCredential_verifySmsCode({verificationCode}).
            __registerCredential_onSmsVerificationCodePromptThunk: function () {
                if (G.__check("onSmsVerificationCodePrompt", "function")) G.onSmsVerificationCodePrompt();
            },
            __onReaderAccessStarted: function (delegateId, reader) {
                var d = delegates[delegateId];
                if (G.__checkObj(d, "onAccessStarted", "function")) d.onAccessStarted(reader);
            },
            __onReaderAccessCompleted: function (delegateId, reader, result, error) {
                var d = delegates[delegateId];
                delete delegates[delegateId];
                if (G.__checkObj(d, "onAccessCompleted", "function")) d.onAccessCompleted(reader, result, error);
            }
        };
        var post = function (method, args, answered) {
            var id = String(nextId++), message = {method: method, promiseId: id}, k;
            for (k in args || {}) message[k] = args[k];
            var promise = answered ? new Promise(function (resolve, reject) {
                pending[id] = {resolve: resolve, reject: reject};
            }) : Promise.resolve();
            N.__postMessage(JSON.stringify(message));
            return promise;
        };
        var answered = ["getPersistentUrl", "getDeviceId", "getVersionInfo", "queryRecoveryAction",
            "localCacheGetActiveVersion", "localCacheActivateVersion", "localCachePurge",
            "queryCardReadingCapabilities", "readCard", "encodeCardAddSiteGroup", "isScanning",
            "isAutomaticAccessEnabled", "requestReaderAction", "enumerateReaderActions", "getNotificationToken",
            "areNotificationsEnabled", "getCredentials", "registerCredential", "deleteCredential",
            "authenticateCredential", "__registerCredential_verifySmsCode"];
        var unanswered = ["logVerbose", "logInfo", "logWarn", "logError", "setPersistentUrl", "setUnsafeAreaColor",
            "setNativeScrollEnabled", "openExternalLink", "openThirdPartyApp", "goOffline", "attemptRecovery",
            "enableDebugBar", "shareLogFiles", "localCacheRestart", "localCacheCheckForUpdates", "stopCard",
            "setScanning", "setAutomaticAccessEnabled", "setIsNfcPreferred", "setBluetoothBackgroundScanMode",
            "setBluetoothConnectionSensitivity", "uploadNotificationToken", "requestNotifications",
            "localNotificationTest", "__readCard_getDiversifiedKeysSucceeded", "__readCard_getDiversifiedKeysFailed",
            "__registerCredential_selectSecondFactor"];
        answered.forEach(function (m) { G[m] = function (args) { return post(m, args, true); }; });
        unanswered.forEach(function (m) { G[m] = function (args) { return post(m, args, false); }; });
        // requestAccess({reader, delegate}): the delegate's onAccessStarted/onAccessCompleted get the results.
        G.requestAccess = function (args) {
            var delegateId = String(nextId++);
            delegates[delegateId] = args.delegate;
            return post("requestAccess", {reader: args.reader, delegateId: delegateId}, false);
        };
    }
    G.__native.webAppScriptsLoaded();
})(window);
