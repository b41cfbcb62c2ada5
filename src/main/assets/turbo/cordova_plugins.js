// Cordova plugin modules of the TurboJS runtime (loaded by CordovaModule's __native__loadPluginList); none so far.
cordova.define('cordova/plugin_list', function (require, exports, module) {
    module.exports = [];
});
