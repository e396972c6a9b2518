// Stand-in for the system's media session service ("media_session"), which Robolectric answers
// with a do-nothing proxy (and a MediaController shadow that asks no session). It keeps what each
// session publishes, answers its controllers with it and tells their callbacks of changes, and
// hands the controllers' requests (transport controls, commands, media buttons) to the session's
// callback. Call install(context) before the first session; the RealMediaController shadow (given
// to every test class in robolectric.properties) lets MediaController ask it.
package standin.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the session manager, each session and each session's controller through one proxy handler
 * type. createSession makes a Session record. A setX call on the session stores X and fires
 * onXChanged at the registered controller callbacks, and a getX call on the controller reads X
 * back. Other controller requests are passed by reflection to the session's callback. Unlike the
 * system service, the pid and uid handed to the session are this process's own, and any call it
 * does not recognise is answered false, 0 or null without effect.
 */
public final class MediaSessionServiceStandIn implements InvocationHandler {
    /** No shadow methods: MediaController asks its session through this service. */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    private static final class Session {
        ISessionCallback callback;
        ISessionController controller;
        final Map<String, Object> published = new HashMap<>();
        final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
    }

    private final Binder binder = new Binder();
    private final Session session;

    private MediaSessionServiceStandIn(Session session) {
        this.session = session;
    }

    /** Becomes the service behind the context's MediaSessionManager. */
    public static void install(Context context) {
        ReflectionHelpers.setField(context.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService", proxy(ISessionManager.class, null));
    }

    private static <T extends IInterface> T proxy(Class<T> type, Session session) {
        MediaSessionServiceStandIn handler = new MediaSessionServiceStandIn(session);
        T proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
        handler.binder.attachInterface(proxy, type.getName());
        return proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?> type = method.getDeclaringClass();
        if (name.equals("asBinder")) return binder;
        if (type == Object.class) return name.equals("equals") ? self == args[0] : method.invoke(this, args);
        if (name.equals("createSession")) {
            Session created = new Session();
            created.callback = (ISessionCallback) args[1];
            created.controller = proxy(ISessionController.class, created);
            created.published.put("PackageName", args[0]);
            return proxy(ISession.class, created);
        }
        if (name.equals("getController")) return session.controller;
        if (name.equals("registerCallback")) {
            session.listeners.add((ISessionControllerCallback) args[1]);
            return null;
        }
        if (name.equals("unregisterCallback")) {
            session.listeners.remove(args[0]);
            return null;
        }
        if (name.equals("getBinderForSetQueue")) {
            return new ParcelableListBinder<>(MediaSession.QueueItem.class, queue -> publish("Queue", new ParceledListSlice<>(queue)));
        }
        if (name.equals("resetQueue")) return publish("Queue", null);
        if (name.equals("destroySession")) {
            tell("onSessionDestroyed");
            session.listeners.clear();
            return null;
        }
        if (type == ISession.class && name.startsWith("set")) return publish(name.substring(3), args[0]);
        if (type == ISessionController.class && name.startsWith("get")) {
            Object value = session.published.get(name.substring(3));
            if (method.getReturnType() == long.class) return value == null ? 0L : ((Number) value).longValue();
            if (value != null || !method.getReturnType().isPrimitive()) return value;
        }
        if (type == ISessionController.class && args != null && args[0] instanceof String) {
            // A controller's request: the session's callback "on<Request>" gets the caller's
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
                    m.invoke(session.callback, passed.toArray());
                    return method.getReturnType() == boolean.class ? true : null;
                }
            }
        }
        if (method.getReturnType() == boolean.class) return false;
        return method.getReturnType() == int.class ? (Object) 0 : null;
    }

    /** Keeps a published value and tells the listeners that have a callback for it. */
    private Object publish(String what, Object value) {
        session.published.put(what, value);
        return tell("on" + what + "Changed", value);
    }

    private Object tell(String callback, Object... values) {
        for (Method m : ISessionControllerCallback.class.getMethods()) {
            if (m.getName().equals(callback)) {
                for (ISessionControllerCallback listener : session.listeners) {
                    try {
                        m.invoke(listener, values);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }
}
