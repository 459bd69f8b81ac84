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

import kd.bos.dataentity.entity.DynamicObject;

public final class ServiceCalls {
    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Function<Object[], Object>> ANSWERS = new HashMap<>();

    static {
        // inte: the user's formats; the date format kept on the bos_user ("dateformat"), else the default one
        ANSWERS.put("bos.IInteService.getUserFormat", args -> {
            DynamicObject user = Store.find("bos_user", args[0]);
            String dateFormat = user == null ? "" : user.getString("dateformat");
            Map<String, Object> format = new HashMap<>();
            format.put("dateFormat", dateFormat.isEmpty() ? "yyyy-MM-dd" : dateFormat);
            return format;
        });
        // hbss: the admin orgs and employee groups a user may see under a permission item; null (all) for a super user
        ANSWERS.put("hbss.IHBSSPermService.getAdminOrgSetByPermItem",
            args -> Permissions.isSuperUser((Long) args[0]) ? null : Permissions.orgs((Long) args[0]));
        ANSWERS.put("hbss.IHBSSPermService.getEmpgrpSetByPermItem",
            args -> Permissions.isSuperUser((Long) args[0]) ? null : Permissions.empGroups((Long) args[0]));
    }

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
