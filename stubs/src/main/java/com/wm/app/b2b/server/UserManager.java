// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * The host's local user and group registry, kept in memory. The host starts with its built-in
 * users (Administrator, Default, Developer) and groups (Everybody, Administrators, Developers,
 * Anonymous).
 */
public class UserManager {

    private static final Map<String, User> USERS = new ConcurrentSkipListMap<>();
    private static final Map<String, Group> GROUPS = new ConcurrentSkipListMap<>();

    static {
        for (String group : new String[] {Group.EVERYBODY, "Administrators", "Developers", "Anonymous"}) {
            GROUPS.put(group, new Group(group));
        }
        USERS.put("Administrator", new User("Administrator"));
        USERS.put("Default", new User("Default"));
        USERS.put("Developer", new User("Developer"));
        GROUPS.get("Administrators").add(USERS.get("Administrator"));
        GROUPS.get("Developers").add(USERS.get("Developer"));
    }

    /**
     * Returns the user with this login name, or null when there is none.
     */
    public static User getUser(String name) {
        return name == null ? null : USERS.get(name);
    }

    /**
     * Adds a local user of that name and returns it; returns null when the name is empty or taken.
     */
    public static User addUser(String name) {
        if (name == null || name.trim().isEmpty() || USERS.containsKey(name)) {
            return null;
        }
        User user = new User(name);
        USERS.put(name, user);
        return user;
    }

    /**
     * Deletes the user and its group memberships; false when there was no such user.
     */
    public static boolean deleteUser(String name) {
        User user = name == null ? null : USERS.remove(name);
        if (user == null) {
            return false;
        }
        for (Group group : GROUPS.values()) {
            group.remove(user);
        }
        return true;
    }

    public static Enumeration<String> listUsers() {
        return Collections.enumeration(userNames());
    }

    static List<String> userNames() {
        return new ArrayList<>(USERS.keySet());
    }

    public static Group getGroup(String name) {
        return name == null ? null : GROUPS.get(name);
    }

    /**
     * Looks the group up; the flag asks to search external directories too, of which this host has none.
     */
    public static Group getGroup(String name, boolean searchExternal) {
        return getGroup(name);
    }

    /**
     * Adds a group of that name and returns it; returns null when the name is empty or taken.
     */
    public static Group addGroup(String name) {
        if (name == null || name.trim().isEmpty() || GROUPS.containsKey(name)) {
            return null;
        }
        Group group = new Group(name);
        GROUPS.put(name, group);
        return group;
    }

    public static boolean deleteGroup(String name) {
        return name != null && !Group.EVERYBODY.equals(name) && GROUPS.remove(name) != null;
    }

    /**
     * The names of the groups the user belongs to.
     */
    static List<String> groupNamesOf(String userName) {
        List<String> names = new ArrayList<>();
        for (Group group : GROUPS.values()) {
            if (group.hasMember(userName)) {
                names.add(group.getName());
            }
        }
        return names;
    }

    /**
     * The groups of the provider whose names match the search string ("*" matches any text), each
     * as an IData with "name" and "provider". Only the "local" provider exists here.
     */
    public static Vector<IData> searchGroups(String provider, String searchString) {
        Vector<IData> found = new Vector<>();
        if (provider != null && !"local".equalsIgnoreCase(provider)) {
            return found;
        }
        String search = searchString == null || searchString.isEmpty() ? "*" : searchString;
        StringBuilder regex = new StringBuilder();
        for (String part : search.split("\\*", -1)) {
            if (regex.length() > 0 || search.startsWith("*")) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        for (String name : GROUPS.keySet()) {
            if (pattern.matcher(name).matches()) {
                found.add(IDataFactory.create(new Object[][] {{"name", name}, {"provider", "local"}}));
            }
        }
        return found;
    }

    /**
     * Commits the users and groups; they live in memory here, so this always succeeds.
     */
    public static boolean save() {
        return true;
    }
}
