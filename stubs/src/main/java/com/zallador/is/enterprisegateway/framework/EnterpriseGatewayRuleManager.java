// Stand-in for the host server's enterprise gateway (not served by any registry): only the members this project calls.
package com.zallador.is.enterprisegateway.framework;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

/**
 * Keeps the enterprise gateway rules in memory: ordered rules per rule type ("deny", "alert"),
 * the DoS settings by limit type ("IP", "GLOBALIP"), the default alert option and the mobile
 * application and device type lists. A rule is an IData holding "rule" (its name) and "ruleType";
 * listed rules also carry "ruleName", "action" and "index".
 */
public final class EnterpriseGatewayRuleManager {

    private static final EnterpriseGatewayRuleManager INSTANCE = new EnterpriseGatewayRuleManager();

    private final Map<String, List<IData>> rulesByType = new LinkedHashMap<>();
    private final Map<String, IData> dosByType = new LinkedHashMap<>();
    private IData defaultAlertOption;
    private List<String> mobileApplications = new ArrayList<>();
    private List<String> mobileDeviceTypes = new ArrayList<>();

    private EnterpriseGatewayRuleManager() {
        resetEnterpriseGateway();
    }

    public static EnterpriseGatewayRuleManager getInstance() {
        return INSTANCE;
    }

    public synchronized void resetEnterpriseGateway() {
        rulesByType.clear();
        dosByType.clear();
        dosByType.put("IP", dos("IP"));
        dosByType.put("GLOBALIP", dos("GLOBALIP"));
        defaultAlertOption = IDataFactory.create();
        IDataCursor c = defaultAlertOption.getCursor();
        IDataUtil.put(c, "alertOnEvery", "false");
        IDataUtil.put(c, "alertInterval", "0");
        IDataUtil.put(c, "alertType", "None");
        c.destroy();
        mobileApplications = new ArrayList<>();
        mobileDeviceTypes = new ArrayList<>();
    }

    public synchronized void addRule(IData rule) throws ValidationException, IOException, CloneNotSupportedException {
        String type = string(rule, "ruleType");
        String name = string(rule, "rule");
        List<IData> rules = rulesByType.computeIfAbsent(type, k -> new ArrayList<>());
        int i = indexOf(rules, name);
        if (i >= 0) {
            rules.set(i, copy(rule));
        } else {
            rules.add(copy(rule));
        }
    }

    /** Replaces the rule of the same type and name, or adds it when there is none. */
    public synchronized void updateRule(IData rule) throws ValidationException, IOException, CloneNotSupportedException {
        addRule(rule);
    }

    public synchronized void deleteRule(String ruleType, String ruleName)
            throws ValidationException, IOException, CloneNotSupportedException {
        List<IData> rules = rulesByType.get(ruleType);
        if (rules != null) {
            int i = indexOf(rules, ruleName);
            if (i >= 0) {
                rules.remove(i);
            }
        }
    }

    /** A copy of the named rule (keys "rule" and "ruleType" of the query) with its "index"; empty when unknown. */
    public synchronized IData getRuleByName(IData query) throws ValidationException, CloneNotSupportedException {
        List<IData> rules = rulesByType.get(string(query, "ruleType"));
        if (rules != null) {
            int i = indexOf(rules, string(query, "rule"));
            if (i >= 0) {
                return listed(rules.get(i), i);
            }
        }
        return IDataFactory.create();
    }

    public synchronized void moveUp(String ruleType, String ruleName) {
        move(ruleType, ruleName, -1);
    }

    public synchronized void moveDown(String ruleType, String ruleName) {
        move(ruleType, ruleName, 1);
    }

    /** Fills "denyRuleList", "alertRuleList" and "dosRuleList" of the given document. */
    public synchronized void getRules(IData out) {
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "denyRuleList", listOf("deny"));
        IDataUtil.put(c, "alertRuleList", listOf("alert"));
        IDataUtil.put(c, "dosRuleList", dosByType.values().stream().map(this::copy).toArray(IData[]::new));
        c.destroy();
    }

    /** Stores DoS settings under their "limitBy" value ("IP" or "GLOBALIP"). */
    public synchronized void saveDOS(IData dos) throws ValidationException, IOException {
        String limitBy = string(dos, "limitBy");
        dosByType.put(limitBy == null ? "IP" : limitBy, copy(dos));
    }

    public synchronized IData getDOS(String limitBy) {
        IData d = dosByType.get(limitBy);
        return d == null ? dos(limitBy) : copy(d);
    }

    /** Stores the default alert option, or the alert option of the rule named by "rule"/"ruleType". */
    public synchronized void addAlertOption(IData option) throws ValidationException, IOException, CloneNotSupportedException {
        String name = string(option, "rule");
        List<IData> rules = name == null ? null : rulesByType.get(string(option, "ruleType"));
        int i = rules == null ? -1 : indexOf(rules, name);
        if (i >= 0) {
            IDataCursor c = rules.get(i).getCursor();
            IDataUtil.put(c, "alertOption", copy(option));
            c.destroy();
        } else {
            defaultAlertOption = copy(option);
        }
    }

    public synchronized IData getDefaultAlertOption() {
        return copy(defaultAlertOption);
    }

    /** "mobileApplications": the names, one a line. */
    public synchronized void updateMobileApplications(IData data) {
        mobileApplications = lines(string(data, "mobileApplications"));
    }

    /** "mobileDeviceTypes": the names, one a line. */
    public synchronized void updateMobileDeviceTypes(IData data) {
        mobileDeviceTypes = lines(string(data, "mobileDeviceTypes"));
    }

    public synchronized List<String> listMobileApplications() {
        return new ArrayList<>(mobileApplications);
    }

    public synchronized List<String> listMobileDeviceTypes() {
        return new ArrayList<>(mobileDeviceTypes);
    }

    private void move(String ruleType, String ruleName, int step) {
        List<IData> rules = rulesByType.get(ruleType);
        int i = rules == null ? -1 : indexOf(rules, ruleName);
        int j = i + step;
        if (i >= 0 && j >= 0 && j < rules.size()) {
            IData r = rules.remove(i);
            rules.add(j, r);
        }
    }

    private IData[] listOf(String type) {
        List<IData> rules = rulesByType.getOrDefault(type, new ArrayList<>());
        IData[] out = new IData[rules.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = listed(rules.get(i), i);
        }
        return out;
    }

    private IData listed(IData rule, int index) {
        IData out = copy(rule);
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "ruleName", IDataUtil.getString(c, "rule"));
        IDataUtil.put(c, "action", IDataUtil.getString(c, "ruleType"));
        IDataUtil.put(c, "index", Integer.toString(index));
        c.destroy();
        return out;
    }

    private static IData dos(String limitBy) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "filterName", "DOS");
        IDataUtil.put(c, "limitBy", limitBy);
        IDataUtil.put(c, "isDOSEnabled", "false");
        c.destroy();
        return d;
    }

    private static int indexOf(List<IData> rules, String name) {
        for (int i = 0; i < rules.size(); i++) {
            if (name != null && name.equals(string(rules.get(i), "rule"))) {
                return i;
            }
        }
        return -1;
    }

    private static String string(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            return IDataUtil.getString(c, key);
        } finally {
            c.destroy();
        }
    }

    private IData copy(IData data) {
        IData out = IDataFactory.create();
        if (data != null) {
            IDataCursor in = data.getCursor();
            IDataCursor oc = out.getCursor();
            for (boolean more = in.first(); more; more = in.next()) {
                Object v = in.getValue();
                oc.insertAfter(in.getKey(), v instanceof IData ? copy((IData) v) : v);
            }
            in.destroy();
            oc.destroy();
        }
        return out;
    }

    private static List<String> lines(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String l : Arrays.asList(s.split("\\r?\\n"))) {
                if (!l.trim().isEmpty()) {
                    out.add(l.trim());
                }
            }
        }
        return out;
    }
}
