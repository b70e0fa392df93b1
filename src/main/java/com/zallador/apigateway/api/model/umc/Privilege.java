/*
 * Keeps the fixed catalogue of functional privileges: two maps translate between index and display
 * name for indices 0 through 26, and three preset 64-bit sets describe administrator, provider and
 * everybody access. All of it is filled once in the static initializer when the class loads, and
 * the static getters hand out those same map and BitSet objects rather than copies. Callers turn a
 * name into a bit position with getIndexByPrivilegeName and read names back with
 * getPrivilegeIndexMap.
 */
package com.zallador.apigateway.api.model.umc;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class Privilege {
    
    /**
     * Index-to-name lookup; each entry mirrors one in privilegeNameIndexMap, so a new privilege
     * must be added to both maps under the same index.
     */
    private static HashMap<Integer, String> indexPrivilegeMap = new HashMap<>(24);
    private static HashMap<String, Integer> privilegeNameIndexMap = new HashMap<>(24);
    private static BitSet ADMIN_PRIVILEGE = new BitSet(64);
    private static BitSet PROVIDER_PRIVILEGE = new BitSet(64);
    private static BitSet EVERYBODY_PRIVILEGE = new BitSet(64);
    
    static {
        indexPrivilegeMap.put(0, "Manage APIs");
        indexPrivilegeMap.put(1, "Activate/Deactivate APIs");
        indexPrivilegeMap.put(2, "Manage Applications");
        indexPrivilegeMap.put(3, "Manage Aliases");
        indexPrivilegeMap.put(4, "Manage Global Policies");
        indexPrivilegeMap.put(5, "Activate/Deactivate Global Policies");
        indexPrivilegeMap.put(6, "Manage Policy Templates");
        indexPrivilegeMap.put(7, "Manage Threat Protection");
        indexPrivilegeMap.put(8, "Manage Packages & Plans");
        indexPrivilegeMap.put(9, "Activate/Deactivate Packages");
        indexPrivilegeMap.put(10, "Publish API to API Portal");
        indexPrivilegeMap.put(11, "Import Assets");
        indexPrivilegeMap.put(12, "Export Assets");
        indexPrivilegeMap.put(13, "View Administration Configurations");
        indexPrivilegeMap.put(14, "Manage General Administration");
        indexPrivilegeMap.put(15, "Manage Security Administration");
        indexPrivilegeMap.put(16, "Manage Destination Administration");
        indexPrivilegeMap.put(17, "Manage System Settings");
        indexPrivilegeMap.put(18, "Manage User Management");
        indexPrivilegeMap.put(19, "Purge/Restore Runtime Events");
        indexPrivilegeMap.put(20, "Manage Service Result Cache");
        indexPrivilegeMap.put(21, "Manage Promotion");
        indexPrivilegeMap.put(22, "Publish API to Service Registry");
        indexPrivilegeMap.put(23, "Manage Service Registries");
        indexPrivilegeMap.put(24, "Manage Micro Gateways");
        indexPrivilegeMap.put(25, "Change ownership");
        indexPrivilegeMap.put(26, "Manage Scope Mapping");        
        
        // Reverse of the map above, with the same 27 names spelled exactly alike; the keys equal
        // the privilege name constants in UMCConstants.
        privilegeNameIndexMap.put("Manage APIs", 0);
        privilegeNameIndexMap.put("Activate/Deactivate APIs", 1);
        privilegeNameIndexMap.put("Manage Applications", 2);
        privilegeNameIndexMap.put("Manage Aliases", 3);
        privilegeNameIndexMap.put("Manage Global Policies", 4);
        privilegeNameIndexMap.put("Activate/Deactivate Global Policies", 5);
        privilegeNameIndexMap.put("Manage Policy Templates", 6);
        privilegeNameIndexMap.put("Manage Threat Protection", 7);
        privilegeNameIndexMap.put("Manage Packages & Plans", 8);
        privilegeNameIndexMap.put("Activate/Deactivate Packages", 9);
        privilegeNameIndexMap.put("Publish API to API Portal", 10);
        privilegeNameIndexMap.put("Import Assets", 11);
        privilegeNameIndexMap.put("Export Assets", 12);
        privilegeNameIndexMap.put("View Administration Configurations", 13);
        privilegeNameIndexMap.put("Manage General Administration", 14);
        privilegeNameIndexMap.put("Manage Security Administration", 15);
        privilegeNameIndexMap.put("Manage Destination Administration", 16);
        privilegeNameIndexMap.put("Manage System Settings", 17);
        privilegeNameIndexMap.put("Manage User Management", 18);
        privilegeNameIndexMap.put("Purge/Restore Runtime Events", 19);
        privilegeNameIndexMap.put("Manage Service Result Cache", 20);
        privilegeNameIndexMap.put("Manage Promotion", 21);
        privilegeNameIndexMap.put("Publish API to Service Registry", 22);
        privilegeNameIndexMap.put("Manage Service Registries", 23);
        privilegeNameIndexMap.put("Manage Micro Gateways", 24);
        privilegeNameIndexMap.put("Change ownership", 25);
        privilegeNameIndexMap.put("Manage Scope Mapping", 26);
        
        // Sets every bit from 0 to 63, including positions 27 to 63 that have no name in either
        // map.
        ADMIN_PRIVILEGE.set(0,64,true);
        
        // Provider access is these ten indices: Manage APIs, Activate/Deactivate APIs, Manage
        // Applications, Manage Aliases, Manage Policy Templates, Manage Packages & Plans,
        // Activate/Deactivate Packages, Import Assets, Export Assets and Manage Service Result
        // Cache.
        PROVIDER_PRIVILEGE.set(0);
        PROVIDER_PRIVILEGE.set(1);
        PROVIDER_PRIVILEGE.set(2);
        PROVIDER_PRIVILEGE.set(3);
        PROVIDER_PRIVILEGE.set(6);
        PROVIDER_PRIVILEGE.set(8);
        PROVIDER_PRIVILEGE.set(9);
        PROVIDER_PRIVILEGE.set(11);
        PROVIDER_PRIVILEGE.set(12);
        PROVIDER_PRIVILEGE.set(20);
        // Clears bits 0 to 63 of a set that is already empty, so everybody access holds no
        // privilege.
        EVERYBODY_PRIVILEGE.set(0,64,false);
    }
    
    /**
     * @return the bit set having all the privileges
     */
    public static BitSet getAdminPrivilege() {
        // Returns the shared static set itself, not a copy.
        return ADMIN_PRIVILEGE;
    }
    
    /**
     * @return the bit set having the provider privileges
     */
    public static BitSet getProviderPrivilege() {
        return PROVIDER_PRIVILEGE;
    }
    
    /**
     * @return the bit set having all denied privileges
     */
    public static BitSet getEverybodyPrivilege() {
        return EVERYBODY_PRIVILEGE;
    }
    
    /**
     * @return map of privilege index and privilege name
     */
    public static Map<Integer, String> getPrivilegeIndexMap() {
        // Exposes the internal map itself, holding the 27 entries 0 to 26.
        return indexPrivilegeMap;
    }
    
    /**
     * @return index of provided privilege name, or -1 if unknown
     */
    public static Integer getIndexByPrivilegeName(String privilege) {
        // Exact, case-sensitive lookup: "Manage Aliases" gives 3, while "manage aliases", an
        // unknown name or null gives -1, since the map holds no null key.
        Integer index = privilegeNameIndexMap.get(privilege);
        if(index == null) {
            return -1;
        }
        return index;
    }
}
