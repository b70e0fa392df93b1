package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.api.model.umc.UserConfig;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Updates users.
 *
 * <p>Checks if user already exists by its id or login id. If yes - puts the changed user, otherwise creates new
 */
public class UserUpdater extends AbstractConfigurationUpdater {

	/**
	 * Sixty retries one second apart bound each manager wait at about a minute.
	 */
	private static final int SIXTY = 60;
	private static final long ONE_SECOND = 1000;

	/**
	 * For each configured user, an existing one is matched first and updated by PUT; otherwise a
	 * new one is created by POST. The configured entry is then replaced by the user read back from
	 * the pipeline. Only existing keys are put, so the map does not change size during iteration.
	 */
	@Override
	public void update(ConfigurationContext context) throws Exception {
		Map<String, UserConfig> users = context.getApiGatewayConfig().getUsers();
		if ( users == null || users.isEmpty() ) {
			return;
		}

		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil
				.getInstance().getBean("restResourceHandlerFactory");
		IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.BUSINESS_SERVICE_USER);

		for ( Map.Entry<String, UserConfig> entry : users.entrySet() ) {
			UserConfig user = entry.getValue();
			UserConfig base = obtainUser(user);
			if ( base != null ) {
				user = UserConfig.Builder.combine(base, user);
			}

			IData pipeline = IDataFactory.create();
			IDataCursor cursor = pipeline.getCursor();
			try {
				convertUserToIData(user, cursor);
				if ( base != null ) {
					// The id comes from the stored user, so a user matched only by login id still
					// updates the right record.
					IDataUtil.put(cursor, "$resourceID", base.getId());
					resourceHandler.handlePutRequest(pipeline);
				} else {
					resourceHandler.handlePostRequest(pipeline);
				}

				// The user is read from a new cursor on the same pipeline after the handler has run.
				// The configured groups are attached again because the converted user carries ids
				// only.
				UserConfig updatedUser;
				IDataCursor resultCursor = pipeline.getCursor();
				try {
					updatedUser = convertIDataToUser(user, resultCursor);
				} finally {
					resultCursor.destroy();
				}
				users.put(entry.getKey(), updatedUser);
			} finally {
				cursor.destroy();
			}
		}
	}

	/**
	 * A convenience method to receive the {@link UserManager} from the container.
	 */
	private UserManager getUserManager() throws InterruptedException {
		UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		waitForUserManager(userManager);

		return userManager;
	}

	/**
	 * In some cases it is necessary to wait for the {@link UserManager} to load users. This method
	 * implements waiting functionality and waits up to 60 seconds.
	 */
	private void waitForUserManager(UserManager userManager) throws InterruptedException {
		// Waits until the list is non-empty or the retries run out. On timeout it returns without
		// error, so callers go on with an empty list; obtainUser then returns null and the user is
		// created by POST.
		int retry = 0;
		List<User> allUsers = userManager.getAll();

		while (allUsers.isEmpty() && retry < SIXTY) {
			Thread.sleep(ONE_SECOND);
			allUsers = userManager.getAll();
			retry++;
		}
	}

	/**
	 * A convenience method to receive the {@link GroupManager} from the container.
	 */
	private GroupManager getGroupManager() throws InterruptedException {
		GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance()
				.getBean("groupManager");
		waitForGroupManager(groupManager);

		return groupManager;
	}

	/**
	 * In some cases it is necessary to wait for the {@link GroupManager} to load groups. This method
	 * implements waiting functionality and waits up to 60 seconds.
	 */
	private void waitForGroupManager(GroupManager groupManager) throws InterruptedException {
		int retry = 0;
		List<Group> allGroups = groupManager.getAll();

		while (allGroups.isEmpty() && retry < SIXTY) {
			Thread.sleep(ONE_SECOND);
			allGroups = groupManager.getAll();
			retry++;
		}
	}

	/**
	 * Tries to obtain a user from the user manager, first by id and in case of non existing - by its login - id.
	 * returns null if cannot obtain.
	 */
	private UserConfig obtainUser(UserConfig user) throws InterruptedException {
		UserManager userManager = getUserManager();
		String id = user.getId();
		User found;
		// A null or empty id skips straight to the login-id match.
		if (StringUtils.isNotEmpty(id) && (found = userManager.get(id)) != null) {
			return new UserConfig.Builder(found).build();
		}

		List<User> users = userManager.getAll();
		for (User u : users) {
			// Login ids are compared without regard to case; the first match wins.
			if (u.getLoginId().toLowerCase().equals(user.getLoginId().toLowerCase())) {
				return new UserConfig.Builder(u).build();
			}
		}

		return null;
	}

	/**
	 * Converts user to user IData which is used by the API to create/update the user by the API.
	 */
	private void convertUserToIData(UserConfig user, IDataCursor cursor) throws Exception {
		Converter userConverter = getUserConverter();
		userConverter.convertToIData(user, cursor);

		// The converter's password entry is removed so that the password from the configuration
		// takes its place.
		IDataUtil.remove(cursor, "password");//the password is set in plain form
		IDataUtil.put(cursor, "password", user.getPassword());

		List<String> groups = user.getGroups();
		// groupIds is only set when groups are listed.
		if ( groups != null && !groups.isEmpty() ){
			List<String> groupIds = obtainGroupIds(groups);
			IDataUtil.put(cursor, "groupIds", groupIds.toArray(new String[groupIds.size()]));
		}
	}

	/**
	 * A user has to record its groups as IDs, but its convenient to add groups as names or readable ids,
	 * this method converts a list of group names or readable ids into ids
	 */
	private List<String> obtainGroupIds(List<String> groups) throws InterruptedException {
		List<String> groupIds = new ArrayList<>();
		GroupManager groupManager = getGroupManager();

		List<Group> allGroups = groupManager.getAll();
		for (String groupName : groups) {
			Group group = groupManager.get(groupName);
			if ( group != null ) {
				// A value that the manager resolves directly is kept as is.
				groupIds.add(groupName); //if found then it is an id
				continue; //so go to the next one
			}

			// Names are matched without regard to case and the first match wins. A name matching
			// no group is left out of the result without an error.
			for (Group g : allGroups) { //otherwise search by name
				if ( g.getName().toLowerCase().equals(groupName.toLowerCase()) ) {
					groupIds.add(g.getId());
					break;
				}
			}
		}

		return groupIds;
	}

	/**
	 * Converts the IData user object to {@link UserConfig}. It cannot convert it to {@link User}
	 * since {@link User} does not contain the list of group names, only ids.
	 */
	private UserConfig convertIDataToUser(UserConfig user, IDataCursor cursor) throws Exception {
		Converter userConverter = getUserConverter();

		UserConfig.Builder builder = new UserConfig.Builder((User) userConverter.convertToObject(cursor));

		List<String> groups = user.getGroups();
		if ( groups != null && !groups.isEmpty() ){
			builder.withGroups(groups);
		}

		return builder.build();
	}

	/**
	 * A convenience method to obtain the {@link Converter} responsible for converting {@link User}
	 * objects to IData objects.
	 */
	private Converter getUserConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean(
				"converterFactory");
		return convFactory.getConverter(ResourceType.USER);
	}

	/**
	 * Needs a running server because it works through the resource handler and the user and group
	 * managers.
	 */
	@Override
	public boolean isRunningServerRequired() {
		return true;
	}
}
