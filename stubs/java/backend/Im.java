// Stand-in for the app's backend's link to its IM service: provisions IM accounts and mirrors discussion groups into the IM stand-in.
package backend;

import static backend.State.s;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The IM stand-in (com.hyphenate.chat.EMServer) lives inside the Robolectric sandbox under another class loader. It puts
 * its Class in the JVM-wide system property "im.server.class" and, once loaded, runs the Runnable this class leaves in
 * "im.server.ready". Its static methods are called by reflection with String arguments; with no IM registered
 * (standalone backend) every call is skipped and returns null.
 */
final class Im {
    static final String SERVER = "im.server.class";

    static void install(State st) {
        System.getProperties().put("im.server.ready", (Runnable) () -> accounts(st));
        accounts(st);
    }

    /** Every user's IM account (already taken names are left as they are). */
    static void accounts(State st) {
        for (JsonObject u : new ArrayList<>(st.users)) {
            if (!s(u, "im_user_id").isEmpty()) call("createAccount", s(u, "im_user_id"), s(u, "im_password"));
        }
    }

    static Object call(String method, Object... args) {
        Object c = System.getProperties().get(SERVER);
        if (!(c instanceof Class)) return null;
        for (Method m : ((Class<?>) c).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new IllegalStateException(method, e);
                }
            }
        }
        return null;
    }

    static String[] array(List<String> l) {
        return l.toArray(new String[0]);
    }
}
