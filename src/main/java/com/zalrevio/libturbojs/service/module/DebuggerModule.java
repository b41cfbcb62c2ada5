/*
 * Serves Chrome DevTools for one runtime over a local socket whose address is built from the
 * runtime id. onCreate starts a Stetho LocalSocketServer whose lazily built handler detects each
 * connection's protocol. Dumpapp traffic goes to the default dumper plugins, and other connections
 * reach a small HTTP server that hosts the /inspector WebSocket and the discovery handler. The
 * default inspector domains are kept except Runtime and Debugger, which are replaced by versions
 * given this service and runtime id.
 */
package com.zalrevio.libturbojs.service.module;

import android.content.Context;

import com.eclipsesource.v8.V8;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.common.LogRedirector;
import com.facebook.stetho.dumpapp.DumpappSocketLikeHandler;
import com.facebook.stetho.dumpapp.Dumper;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.facebook.stetho.inspector.ChromeDevtoolsServer;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.module.Debugger;
import com.facebook.stetho.server.AddressNameHelper;
import com.facebook.stetho.server.LazySocketHandler;
import com.facebook.stetho.server.LocalSocketServer;
import com.facebook.stetho.server.ProtocolDetectingSocketHandler;
import com.facebook.stetho.server.ServerManager;
import com.facebook.stetho.server.SocketHandler;
import com.facebook.stetho.server.SocketHandlerFactory;
import com.facebook.stetho.server.http.ExactPathMatcher;
import com.facebook.stetho.server.http.HandlerRegistry;
import com.facebook.stetho.server.http.LightHttpServer;
import com.facebook.stetho.websocket.WebSocketHandler;
import com.zalrevio.libturbojs.service.TurboService;
import com.zalrevio.libturbojs.service.debug.ChromeDiscoveryHandler;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DebuggerModule extends BaseModule {
    static {
        LogRedirector.setLogger(new LogRedirector.Logger() {
            @Override
            public void log(int priority, String tag, String msg) {
                Timber.log(priority, "tag: %s, message: %s", tag, msg);
            }

            @Override
            public boolean isLoggable(String tag, int level) {
                return true;
            }
        });
    }

    private LocalSocketServer localSocketServer;

    public DebuggerModule(TurboService service, String runtimeId) {
        super(service, runtimeId);
    }

    @Override
    public void onCreate(Context context, V8 runtime) {
        // The address suffix _devtools_remote follows the naming Chrome uses to discover
        // debuggable sockets.
        LocalSocketServer localSocketServer = new LocalSocketServer(
                "main",
                AddressNameHelper.createCustomAddress(runtimeId + "_devtools_remote"),
                new LazySocketHandler(new SocketHandlerFactoryImpl())
        );
        this.localSocketServer = localSocketServer;
        // ServerManager runs the accept loop on its own thread, so onCreate returns without
        // blocking the executor.
        new ServerManager(localSocketServer).start();
    }

    @Override
    public void onDestroy(Context context, V8 runtime) {
        // Clearing the field makes a second onDestroy do nothing.
        if (null != localSocketServer) {
            localSocketServer.stop();
            localSocketServer = null;
        }
    }

    private class SocketHandlerFactoryImpl implements SocketHandlerFactory {
        /**
         * Holds the application context, read when this factory is built inside onCreate.
         */
        private final Context context = service.getApplication();

        /**
         * LazySocketHandler calls this on first use, so the plugin and module providers are not
         * queried until a client connects.
         */
        @Override
        public SocketHandler create() {
            ProtocolDetectingSocketHandler detectingSocketHandler = new ProtocolDetectingSocketHandler(context);

            Iterable<DumperPlugin> defaultDumperPlugins = Stetho.defaultDumperPluginsProvider(context).get();
            // If the provider yields null, dumpapp is not offered on this socket.
            if (null != defaultDumperPlugins) {
                detectingSocketHandler.addHandler(
                        new ProtocolDetectingSocketHandler.ExactMagicMatcher(DumpappSocketLikeHandler.PROTOCOL_MAGIC),
                        new DumpappSocketLikeHandler(new Dumper(defaultDumperPlugins)));
            }

            Iterable<ChromeDevtoolsDomain> modules = Stetho.defaultInspectorModulesProvider(context).get();
            // Without inspector modules, no HTTP handler is added and only dumpapp connections are
            // recognized.
            if (null != modules) {
                List<ChromeDevtoolsDomain> _modules = new ArrayList<>();
                for (ChromeDevtoolsDomain module : modules) {
                    // Stetho's own Runtime and Debugger domains are left out, so the replacements
                    // added below are the only handlers for those domains.
                    if (!(module instanceof com.facebook.stetho.inspector.protocol.module.Runtime)
                            && !(module instanceof Debugger)) {
                        _modules.add(module);
                    }
                }
                // The replacement domains are given the service and runtime id, which ties
                // inspector commands to this runtime.
                _modules.add(new com.zalrevio.libturbojs.service.debug.Runtime(service, runtimeId));
                _modules.add(new com.zalrevio.libturbojs.service.debug.Debugger(service, runtimeId));

                // The anonymous registry registers its routes in an instance initializer, so this
                // inside it refers to the registry itself.
                final LightHttpServer server = new LightHttpServer(new HandlerRegistry() {
                    {
                        register(new ExactPathMatcher("/inspector"),
                                new WebSocketHandler(new ChromeDevtoolsServer(_modules)));
                        // The discovery handler receives the /inspector path and the runtime id
                        // and registers itself on the same registry.
                        new ChromeDiscoveryHandler(context, "/inspector", runtimeId).register(this);
                    }
                });
                // This matcher is added after the dumpapp one, so the dumpapp magic is tested
                // first and every other connection falls through to HTTP.
                detectingSocketHandler.addHandler(new ProtocolDetectingSocketHandler.AlwaysMatchMatcher(), server::serve);
            }

            return detectingSocketHandler;
        }
    }
}
