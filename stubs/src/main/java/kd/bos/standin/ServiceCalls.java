// Part of the platform stand-in: the one place for calls to other applications' services (hscs, hbss, sit, ...).
// Each call is recorded with its arguments so the host can read what a job handed over; where the caller needs an
// answer to go on, ANSWERS computes it from the store.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ServiceCalls {
    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Function<Object[], Object>> ANSWERS = new HashMap<>();

    private ServiceCalls() {
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        CALLS.add(new Call(app, service, method, args));
        Function<Object[], Object> answer = ANSWERS.get(app + "." + service + "." + method);
        return answer == null ? null : answer.apply(args);
    }

    public static List<Call> calls() {
        return new ArrayList<>(CALLS);
    }

    /** The recorded calls of one method. */
    public static List<Call> calls(String method) {
        List<Call> list = new ArrayList<>();
        for (Call c : calls()) {
            if (c.method.equals(method)) {
                list.add(c);
            }
        }
        return list;
    }

    public static void clear() {
        CALLS.clear();
    }

    public static final class Call {
        public final String app;
        public final String service;
        public final String method;
        public final Object[] args;

        Call(String app, String service, String method, Object[] args) {
            this.app = app;
            this.service = service;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return app + "." + service + "." + method + java.util.Arrays.deepToString(args);
        }
    }
}
