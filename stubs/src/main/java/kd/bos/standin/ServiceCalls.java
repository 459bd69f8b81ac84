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
import kd.bos.orm.query.QFilter;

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
        // hjms: the job family schemes ("hjms_jobfamilyscm": jobscm, jobfamily, joblevelscm, jobgradescm) of job schemes
        // and job families
        ANSWERS.put("hjms.IHJMSService.getJobFamilyScmDyobjsByJobScmIdsAndJobFamilyIds",
            args -> Store.load("hjms_jobfamilyscm", null, new QFilter[] {new QFilter("jobscm.id", "in", args[0]),
                new QFilter("jobfamily.id", "in", args[1])}, null, 0).toArray(new DynamicObject[0]));
        // sitbs: the view scheme ("sitbs_combinepagecfg": country, formid) and the country application
        // ("sitbs_appcountryrel": country, app) of a tax region, audited and enabled
        ANSWERS.put("sitbs.ISITBSService.getPageCfgMapByTaxRegionId", args -> {
            DynamicObject cfg = taxRegionCfg("sitbs_combinepagecfg", args[0]);
            Map<String, Object> info = new HashMap<>();
            if (cfg != null) {
                info.put("cfgid", cfg.getPkValue());
                info.put("formid", cfg.getString("formid"));
            }
            return info;
        });
        ANSWERS.put("sitbs.ISITBSService.getAppInfoByTaxRegionId", args -> {
            DynamicObject rel = taxRegionCfg("sitbs_appcountryrel", args[0]);
            Map<String, Object> info = rel == null ? null : new HashMap<>();
            if (rel != null) {
                info.put("taxAppNumber", rel.getString("app.number"));
            }
            return info;
        });
        // the tax application of a country (any app number): tax business files are "itc_taxfile" objects
        ANSWERS.put("*.ITaxFileService.saveTaxFile", args -> saveTaxFiles((Map<?, ?>) args[0]));
        ANSWERS.put("*.ITaxFileService.queryAllTaxFileRelatedPkId", args -> {
            DynamicObject taxFile = Store.find("itc_taxfile", Convert.toLong(args[0]));
            if (taxFile == null || "E".equals(taxFile.getString("status"))) {
                return null;
            }
            Map<String, String> related = new HashMap<>();
            for (DynamicObject taxPerson : Store.load("itc_taxperson", "id",
                new QFilter[] {new QFilter("taxfile", "=", taxFile.getPkValue())}, null, 0)) {
                related.put("itc_taxperson", String.valueOf(taxPerson.getPkValue()));
            }
            return related;
        });
    }

    private static DynamicObject taxRegionCfg(String entity, Object params) {
        Object region = ((Map<?, ?>) params).get("taxregionid");
        List<DynamicObject> found = Store.load(entity, null, new QFilter[] {new QFilter("country.id", "=", region),
            new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Saves each pushed file (todoType 2 or 3; 1 only checks) unless the person already has a file of the same org,
     * tax region and tax unit not abandoned (status 400); the reply lists each file by the caller's tmpid.
     */
    private static Map<String, Object> saveTaxFiles(Map<?, ?> params) {
        boolean save = Convert.toLong(params.get("todoType")) > 1;
        boolean success = true;
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object item : (List<?>) params.get("data")) {
            Map<?, ?> file = (Map<?, ?>) item;
            Map<String, Object> res = new HashMap<>();
            res.put("tmpid", file.get("tmpid"));
            List<DynamicObject> same = Store.load("itc_taxfile", "id", new QFilter[] {
                new QFilter("person", "=", file.get("person")), new QFilter("org", "=", file.get("org")),
                new QFilter("taxregion", "=", file.get("taxregion")), new QFilter("taxunit", "=", file.get("taxunit")),
                new QFilter("status", "!=", "E")}, null, 0);
            if (!same.isEmpty()) {
                success = false;
                res.put("success", Boolean.FALSE);
                res.put("status", 400);
                res.put("message", "已存在相同个税业务档案");
            } else {
                res.put("success", Boolean.TRUE);
                if (save) {
                    DynamicObject taxFile = Store.newObject("itc_taxfile");
                    for (Map.Entry<?, ?> e : file.entrySet()) {
                        if (!"tmpid".equals(e.getKey()) && !"salaryfileid".equals(e.getKey())) {
                            taxFile.set((String) e.getKey(), e.getValue());
                        }
                    }
                    taxFile.set("status", "C");
                    res.put("id", Store.save(taxFile).getPkValue());
                }
            }
            data.add(res);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("data", data);
        return result;
    }

    private ServiceCalls() {
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        CALLS.add(new Call(app, service, method, args));
        Function<Object[], Object> answer = ANSWERS.get(app + "." + service + "." + method);
        if (answer == null) {
            // a service every application of a kind offers (a country's tax application) answers under "*"
            answer = ANSWERS.get("*." + service + "." + method);
        }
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
