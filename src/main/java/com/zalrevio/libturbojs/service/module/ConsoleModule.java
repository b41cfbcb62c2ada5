/*
 * Installs a global console object whose log method writes its arguments to the debug log and
 * broadcasts them to the app under an action built from the runtime id.
 */
package com.zalrevio.libturbojs.service.module;

import android.content.Context;
import android.content.Intent;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.zalrevio.libturbojs.service.Constants;
import com.zalrevio.libturbojs.service.TurboService;

import timber.log.Timber;

public class ConsoleModule extends BaseModule {
    public ConsoleModule(TurboService service, String runtimeId) {
        super(service, runtimeId);
    }

    @Override
    public void onCreate(Context context, V8 runtime) {
        V8Object console = new V8Object(runtime);
        runtime.add("console", console.registerJavaMethod(
                (receiver, parameters) -> {
                    // All arguments arrive as one V8Array, and both the log and the broadcast use
                    // its string form.
                    Timber.d("Console[%s]: %s", runtimeId, parameters);
                    sendBroadcast(String.valueOf(parameters));
                }, "log"));
    }

    private void sendBroadcast(String text) {
        // The action comes from Constants with this runtime id, and the text travels as
        // EXTRA_TEXT.
        Intent intent = new Intent(Constants.getConsoleAction(runtimeId));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        service.sendBroadcast(intent);
    }

    @Override
    public void onDestroy(Context context, V8 runtime) {

    }
}
