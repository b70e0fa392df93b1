/*
 * Serves read-only lookups of a single group through a REST pipeline. handleGetRequest reads the
 * resource id, loads the group from the group manager bean, and writes its id, name and
 * description back into the same pipeline. It then passes the group's user ids and the open cursor
 * to setUsers. setUsers resolves each id through the user manager, skips ids that resolve to null,
 * and adds one record per user found under the "users" key. POST, PUT, DELETE and PATCH throw
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupResourceHandler implements IResourceHandler {

	/**
	 * Pipeline key under which setUsers writes the user record array, in every branch.
	 */
	private static final String STR_USERS = "users";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();

	}

	/**
	 * Handles GET of a single group by its resource id.
	 */
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		// get group by Id
		BeanConfigUtil beanConfigUtil = BeanConfigUtil.getInstance();
		GroupManager groupManager = (GroupManager) beanConfigUtil.getBean("groupManager");

		IDataCursor groupCursor = pipeline.getCursor();
		try {
			// Results are written to the same pipeline the id is read from, so "id" ends up next
			// to "$resourceID".
			String id = IDataUtil.getString(groupCursor, "$resourceID");
			Group group = groupManager.get(id);
			List<String> userIds = group.getUserIds();

			IDataUtil.put(groupCursor, "id", group.getEntityId());
			IDataUtil.put(groupCursor, "name", group.getName());
			IDataUtil.put(groupCursor, "description", group.getDescription());

			// setUsers receives this cursor, so the users array goes into the same pipeline as the
			// group fields.
			setUsers(userIds, groupCursor);
		} finally {
			// Released in finally so the cursor is freed even when the manager lookup or setUsers
			// throws.
			groupCursor.destroy();
		}
	}

	/**
	 * Utility method to get users based on userId.
	 */
	public static void setUsers(List<String> userIds, IDataCursor parentCursor) {

		BeanConfigUtil beanConfigUtil = BeanConfigUtil.getInstance();

		// A null or empty id list takes the else branch, which still writes an empty array so the
		// users key is present.
		if (null != userIds && !userIds.isEmpty()) {

			UserManager userManager = (UserManager) beanConfigUtil.getBean("userManager");

			// Capacity is an upper bound because unknown ids are skipped; for example, three ids
			// with one unknown give two records.
			ArrayList<User> existingUsers = new ArrayList<User>(userIds.size());
			User user = null;
			for (String userId : userIds) {
				user = userManager.get(userId);
				if (null != user) {
					existingUsers.add(user);
				}
			}

			// Reached when every id resolved to null; the result is an empty array, the same as
			// for an empty id list.
			if (existingUsers.isEmpty()) {
				IData[] usersIdata = new IData[0];
				IDataUtil.put(parentCursor, STR_USERS, usersIdata);
			} else {
				IData[] usersIdata = new IData[existingUsers.size()];
				int i = 0;
				for (User existingUser : existingUsers) {
					usersIdata[i] = IDataFactory.create();
					// i is read and then incremented, so each user fills the next slot and i ends
					// equal to existingUsers.size().
					IDataCursor cursor = usersIdata[i++].getCursor();

					IDataUtil.put(cursor, "id", existingUser.getId());
					IDataUtil.put(cursor, "loginId", existingUser.getLoginId());
					// The email collection is turned into an Object[] so it is stored in the
					// record as an array value.
					IDataUtil.put(cursor, "emailAddresses", existingUser.getEmailAddresses().toArray());
				}
				IDataUtil.put(parentCursor, STR_USERS, usersIdata);
			}
		} else {
			IData[] usersIdata = new IData[0];
			IDataUtil.put(parentCursor, STR_USERS, usersIdata);
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void handlePatchRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}
}
