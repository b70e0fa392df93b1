/*
 * Lists local user names and group names through the server's UserManager for search requests.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.pg.common.ISearchManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ISSearchManager implements ISearchManager {

    /**
     * Ignores provider and searchString and returns every user, minus one entry named
     * GatewayInternalTechnicalUser (List.remove(Object) removes only the first match).
     */
    public List<String> listUsers(String provider, String searchString) {
        List<String> enumToList = enumToList(UserManager.listUsers());
        enumToList.remove("GatewayInternalTechnicalUser");
        return enumToList;
    }

    /**
     * Defaults to the "local" provider and the pattern "*".
     */
    public List<String> listGroups() {
        return listGroups("local", "*");
    }

    /**
     * Returns the group names in result order. Null or empty results give an empty list, and a
     * group without a name field contributes null.
     */
    public List<String> listGroups(String provider, String searchString) {
        Vector<IData> groups = UserManager.searchGroups(provider, searchString);

        if (groups == null || groups.isEmpty()) {
            return new ArrayList<>(0);
        }

        ArrayList<String> list = new ArrayList<>(groups.size());
        for (IData idata : groups) {
            IDataCursor cursor = idata.getCursor();
            String name = IDataUtil.getString(cursor, "name");
            cursor.destroy();
            list.add(name);
        }
        return list;
    }

    private List<String> enumToList(Enumeration<String> enums) {
        ArrayList<String> outList = new ArrayList<String>();
        while (enums.hasMoreElements()) {
            String aclName = enums.nextElement();
            outList.add(aclName);
        }
        return outList;
    }
}
