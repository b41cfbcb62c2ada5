// TurboJS runtime: workers of micro-apps (one scope each, by programId/uid), timers, http and the Cordova bridge.
(function (G) {
    var workers = {}, seq = 0, current = null;
    var timers = {}, requests = {};
    var slice = Array.prototype.slice;

    function text(v) {
        return typeof v === 'string' ? v : JSON.stringify(v);
    }

    function alive(w) {
        return !w || workers[w.uid] === w;
    }

    // Runs fn for worker w (null: the runtime itself); calls of a terminated worker are dropped.
    function run(w, fn, args) {
        if (typeof fn !== 'function' || !alive(w)) return;
        var prev = current;
        current = w;
        try {
            fn.apply(w, args || []);
        } catch (e) {
            console.log('[' + (w ? w.programId : 'runtime') + '] ' + e);
        } finally {
            current = prev;
        }
    }

    // Wraps fn so that it later runs for the worker that is current now.
    function bound(fn) {
        var w = current;
        return fn && function () {
            run(w, fn, slice.call(arguments));
        };
    }

    ['info', 'warn', 'error', 'debug'].forEach(function (k) {
        if (!console[k]) console[k] = console.log;
    });

    // ---- timers (TimerModule: __native__set/clear*, fires callback([timerId])) ----
    function addTimer(fn, delay, repeat) {
        var id = 't' + (++seq);
        timers[id] = {owner: current, fn: bound(fn), args: slice.call(arguments, 3), repeat: repeat};
        (repeat ? __native__setInterval : __native__setTimeout)(id, Math.max(0, delay | 0));
        return id;
    }

    G.setTimeout = function (fn, delay) {
        return addTimer.apply(null, [fn, delay, false].concat(slice.call(arguments, 2)));
    };
    G.setInterval = function (fn, delay) {
        return addTimer.apply(null, [fn, delay, true].concat(slice.call(arguments, 2)));
    };
    G.clearTimeout = G.clearInterval = function (id) {
        var t = timers[id];
        if (t) {
            delete timers[id];
            (t.repeat ? __native__clearInterval : __native__clearTimeout)(id);
        }
    };

    G.callback = function (ids) {
        var t = timers[ids[0]];
        if (!t) return;
        if (!t.repeat) delete timers[ids[0]];
        if (t.fn) t.fn.apply(null, t.args);
    };

    // ---- http (HttpModule: __native__request(json), answers requestCallback(result)) ----
    // options: url, method, headers, body, success(result), fail(result)
    G.request = function (options) {
        var id = 'r' + (++seq);
        requests[id] = {success: bound(options.success), fail: bound(options.fail)};
        __native__request(JSON.stringify({
            requestId: id, url: options.url, method: options.method || 'get',
            headers: options.headers, body: options.body
        }));
        return id;
    };

    G.requestCallback = function (result) {
        var r = requests[result.requestId];
        if (!r) return;
        delete requests[result.requestId];
        var fn = result.type === 'success' ? r.success : r.fail;
        if (fn) fn(result);
    };

    // ---- Cordova bridge (CordovaModule: _cordovaNative, eval bridge mode 3) ----
    var modules = {}, factories = {};
    var cordova = G.cordova = {
        callbackId: Math.floor(Math.random() * 1000000000),
        callbacks: {},
        define: function (id, factory) {
            factories[id] = factory;
        },
        require: function (id) {
            if (!modules[id]) {
                var m = modules[id] = {exports: {}};
                factories[id](cordova.require, m.exports, m);
            }
            return modules[id].exports;
        },
        exec: function (success, fail, service, action, args) {
            var id = service + cordova.callbackId++;
            if (success || fail) cordova.callbacks[id] = {success: bound(success), fail: bound(fail)};
            var msgs = _cordovaNative.exec(bridgeSecret, service, action, id, JSON.stringify(args || []));
            if (msgs) processMessages(msgs);
        },
        // status 1 = OK; a kept callback stays registered
        callbackFromNative: function (id, isSuccess, status, args, keepCallback) {
            var cb = cordova.callbacks[id];
            if (!cb) return;
            if (!keepCallback) delete cordova.callbacks[id];
            if (isSuccess && status === 1) {
                if (cb.success) cb.success.apply(null, args);
            } else if (!isSuccess) {
                if (cb.fail) cb.fail.apply(null, args);
            }
        }
    };
    var bridgeSecret = +_cordovaNative.promptOnJsPrompt('https://localhost/', '', 'gap_init:3');

    // Messages packed by NativeToJsMessageQueue.popAndEncode: "<len> <msg>"..., "*" = more waiting.
    function processMessages(batch) {
        while (batch) {
            if (batch === '*') {
                batch = _cordovaNative.retrieveJsMessages(bridgeSecret, false);
                continue;
            }
            var sp = batch.indexOf(' '), len = +batch.slice(0, sp);
            processMessage(batch.substr(sp + 1, len));
            batch = batch.slice(sp + len + 1);
        }
    }

    function processMessage(msg) {
        var kind = msg.charAt(0);
        if (kind === 'J') {
            (0, eval)(msg.slice(1));
        } else if (kind === 'S' || kind === 'F') {
            var sp1 = msg.indexOf(' ', 2), sp2 = msg.indexOf(' ', sp1 + 1);
            var payload = msg.slice(sp2 + 1), p = payload.charAt(0), value;
            if (p === 's' || p === 'S' || p === 'A') value = payload.slice(1);
            else if (p === 't') value = true;
            else if (p === 'f') value = false;
            else if (p === 'N') value = null;
            else if (p === 'n') value = +payload.slice(1);
            else value = JSON.parse(payload);
            cordova.callbackFromNative(msg.slice(sp1 + 1, sp2), kind === 'S', +msg.slice(2, sp1), [value], msg.charAt(1) === '1');
        }
    }

    __native__loadPluginList();
    cordova.require('cordova/plugin_list').forEach(function (p) {
        __native__loadPlugin(p.file);
        (p.clobbers || []).forEach(function (path) {
            var keys = path.replace(/^window\./, '').split('.'), o = G;
            for (var i = 0; i < keys.length - 1; i++) o = o[keys[i]] || (o[keys[i]] = {});
            o[keys[keys.length - 1]] = cordova.require(p.id);
        });
    });

    // ---- workers ----
    var FILE_ACTIONS = ['getPathWithProgramId', 'getAllFilePaths', 'exists', 'type', 'mkdirs', 'zipFile',
        'unZipFile', 'createFile', 'deleteFile', 'copyFile', 'md5', 'readFile', 'appendContent', 'lzmaFile',
        'unLzmaFile', 'contentsOfDirectory'];

    // MAppFile plugin bound to the worker's programId: MAppFile.exists({path: ...}, success, fail)
    function appFile(programId) {
        var f = {};
        FILE_ACTIONS.forEach(function (action) {
            f[action] = function (options, success, fail) {
                var o = {};
                for (var k in options) o[k] = options[k];
                o.programId = programId;
                cordova.exec(success, fail, 'MAppFile', action, [o]);
            };
        });
        return f;
    }

    function workerConsole(programId) {
        var c = {};
        ['log', 'info', 'warn', 'error', 'debug'].forEach(function (k) {
            c[k] = function () {
                console.log('[' + programId + '] ' + slice.call(arguments).map(text).join(' '));
            };
        });
        return c;
    }

    // TurboServiceJSBridge is bound by TurboMessenger after this script has run.
    function send(type, data) {
        TurboServiceJSBridge[type](JSON.stringify(data));
    }

    function terminate(w) {
        if (workers[w.uid] !== w) return;
        delete workers[w.uid];
        for (var id in timers) if (timers[id].owner === w) G.clearTimeout(id);
        TurboServiceJSBridge.workerUninstall(w.programId);
    }

    // The worker's handle: onmessage(msg), onAppEvent(type, data); messages are {programId, uid, args}.
    function Worker(programId, uid) {
        this.programId = programId;
        this.uid = uid;
    }

    Worker.prototype = {
        postMessage: function (args) {
            send('postMessage', {programId: this.programId, uid: this.uid, args: args});
        },
        postAppMessage: function (args) {
            send('postAppMessage', {programId: this.programId, uid: this.uid, args: args});
        },
        evaluateJavascript: function (script) {
            send('evaluateJavascript', {programId: this.programId, uid: this.uid, script: script});
        },
        // App channels handled by ChannelCallbacks (e.g. "alert", "showProgress") through TurboJsChannel.
        channel: function (action, args, success, fail) {
            cordova.exec(success, fail, 'TurboJsChannel', action, [args]);
        },
        terminate: function () {
            terminate(this);
        }
    };

    G.infiniteLoopDetector = {
        wrap: function (source) {
            return source.value;
        }
    };

    G.load = function (programId, uid, fn) {
        var w = new Worker(programId, uid || programId + '_' + (++seq) + '_' + new Date().getTime());
        workers[w.uid] = w;
        var prev = current;
        current = w;
        try {
            fn.call(w, w, workerConsole(programId), appFile(programId));
        } catch (e) {
            delete workers[w.uid];
            throw e;
        } finally {
            current = prev;
        }
        return w.uid;
    };

    function find(uid, programId) {
        if (uid && workers[uid]) return workers[uid];
        var found = null;
        for (var k in workers) if (workers[k].programId === programId) found = workers[k];
        return found;
    }

    G.getUidByProgramId = function (programId) {
        var w = find(null, programId);
        return w ? w.uid : '';
    };

    // msg: {programId, uid, args}; args "CALLTERMINATE" ends the worker (reported as uninstalled).
    G.appWorkerOnMessage = function (msg) {
        var w = find(msg.uid, msg.programId);
        if (msg.args === 'CALLTERMINATE') {
            if (w) terminate(w);
            else TurboServiceJSBridge.workerUninstall(msg.programId);
        } else if (w) {
            run(w, w.onmessage, [msg]);
        }
    };

    // msg: {type, data, target?: [programId...]}
    G.postAppEvent = function (msg) {
        for (var k in workers) {
            var w = workers[k];
            if (!msg.target || msg.target.indexOf(w.programId) >= 0) run(w, w.onAppEvent, [msg.type, msg.data]);
        }
    };

    // The runtime is being shut down: end all its workers.
    G.destroy = function () {
        for (var k in workers) terminate(workers[k]);
    };

    G.getGlobal = function () {
        return G;
    };
})(this);
