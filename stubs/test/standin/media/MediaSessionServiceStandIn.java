// Stand-in for the system's media session service ("media_session", ISessionManager), which
// Robolectric answers with a do-nothing proxy, so that what a session's controllers ask (transport
// controls, custom actions, commands, media buttons) never reaches the session. This one gives
// each new session a controller that hands those requests on to the session's callback, as the
// system service does; what the session publishes it leaves to the session itself. Runs and tests
// call install(context) before the first session is made.
package standin.media;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaSessionServiceStandIn implements InvocationHandler {
    private final Binder binder = new Binder();
    private final ISessionCallback callback;
    private ISessionController controller;

    private MediaSessionServiceStandIn(ISessionCallback callback) {
        this.callback = callback;
    }

    /** Becomes the service behind the context's MediaSessionManager. */
    public static void install(Context context) {
        ReflectionHelpers.setField(context.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService", proxy(ISessionManager.class, null));
    }

    private static <T extends IInterface> T proxy(Class<T> type, ISessionCallback callback) {
        MediaSessionServiceStandIn handler = new MediaSessionServiceStandIn(callback);
        T proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
        handler.binder.attachInterface(proxy, type.getName());
        return proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("asBinder")) return binder;
        if (method.getDeclaringClass() == Object.class) return name.equals("equals") ? self == args[0] : method.invoke(this, args);
        if (name.equals("createSession")) return proxy(ISession.class, (ISessionCallback) args[1]);
        if (name.equals("getController")) {
            if (controller == null) controller = proxy(ISessionController.class, callback);
            return controller;
        }
        if (name.equals("getBinderForSetQueue")) return new Binder();
        if (method.getDeclaringClass() == ISessionController.class && args != null && args[0] instanceof String) {
            // A request from a controller: the session's callback "on<Request>" gets the caller's
            // package, pid and uid before the request's own arguments.
            String base = name.startsWith("send") ? name.substring(4) : name;
            String target = name.equals("skipToQueueItem") ? "onSkipToTrack"
                    : name.equals("sendMediaButton") ? "onMediaButtonFromController"
                    : "on" + Character.toUpperCase(base.charAt(0)) + base.substring(1);
            List<Object> passed = new ArrayList<>(Arrays.asList(args[0], Process.myPid(), Process.myUid()));
            passed.addAll(Arrays.asList(args).subList(1, args.length));
            if (name.equals("sendMediaButton")) {
                passed.set(3, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
            }
            for (Method m : ISessionCallback.class.getMethods()) {
                if (m.getName().equals(target) && m.getParameterCount() == passed.size()) {
                    m.invoke(callback, passed.toArray());
                    return method.getReturnType() == boolean.class ? true : null;
                }
            }
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return type == long.class ? (Object) 0L : null;
    }
}
