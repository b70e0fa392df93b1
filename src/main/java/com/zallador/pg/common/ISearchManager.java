/*
 * Declares lookups of user names and group names, optionally narrowed by a provider and a search
 * string.
 */
package com.zallador.pg.common;

import java.util.List;

/**
 * Implemented by ISSearchManager.
 */
public interface ISearchManager {

    List<String> listUsers(String provider, String searchString);

    List<String> listGroups();

    List<String> listGroups(String provider, String searchString);
}
