/*
 * Maps an access profile between a webMethods IData pipeline and the AccessProfile model, in both
 * directions. convertToObject reads the flat fields and then the optional teamApprovers and
 * teamAdmin sub-documents. When "$resourceID" is absent it generates an id and writes that id back
 * to the cursor. convertToIData reverses the mapping and builds both nested documents through
 * setTeamApproversDetails. The array conversion is left empty.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class AccessProfileConverter extends AbstractConverter {

	public static final String BEAN_NAME = "accessProfileConverter";

	@Override
	public Object convertToObject(IDataCursor idc) throws BadRequestException {
		AccessProfile accessProfile = null;
		String name = IDataUtil.getString(idc, "name");
		// The id is read from "$resourceID", but a generated id is written back under "id", so
		// callers must look for it under the other key.
		String id = IDataUtil.getString(idc, "$resourceID");
		String description = IDataUtil.getString(idc, "description");
		String privilege = IDataUtil.getString(idc, "privilege");
		String groupIds[] = IDataUtil.getStringArray(idc, "groupIds");
		boolean includeTeamAdminsAsApprovers = IDataUtil.getBoolean(idc, "includeTeamAdminsAsApprovers");

		if (id == null) {
			id = PGUuidStringGenerator.generate();
			IDataUtil.put(idc, "id", id);
		}

		accessProfile = new AccessProfile();
		accessProfile.setId(id);
		accessProfile.setIncludeTeamAdminsAsApprovers(includeTeamAdminsAsApprovers);
		accessProfile.setName(name);
		accessProfile.setDescription(description);
		// The privilege text becomes a BitSet through UMCUtil, and convertToIData turns it back
		// into text with UMCUtil.getBitSetAsString.
		accessProfile.setPrivilege(UMCUtil.getStringAsBitSet(privilege));
		// An absent array becomes an empty list, so this path never stores null group ids.
		// Arrays.asList returns a fixed-size list backed by the array, so adding to it later
		// throws UnsupportedOperationException.
		if(groupIds!=null)
			accessProfile.setGroupIds(Arrays.asList(groupIds));
		else
			accessProfile.setGroupIds(new ArrayList<String>(0));

		// teamApprovers is optional and stays unset on the model when missing. Inside it, a
		// missing groupIds or userIds becomes an empty list.
		IData teamApproversIData = IDataUtil.getIData(idc, "teamApprovers");
		if (teamApproversIData != null) {
			AccessProfile.TeamApprovers teamApprovers = new AccessProfile.TeamApprovers();

			IDataCursor teamApproversCursor = teamApproversIData.getCursor();
			String teamApproversGroups[] = IDataUtil.getStringArray(teamApproversCursor, "groupIds");
			if(teamApproversGroups==null)
				teamApprovers.setGroupIds(new ArrayList<String>(0));
			else
				teamApprovers.setGroupIds(Arrays.asList(teamApproversGroups));
			
			String teamApproversUsers[] = IDataUtil.getStringArray(teamApproversCursor, "userIds");
			if(teamApproversUsers==null)
				teamApprovers.setUserIds(new ArrayList<String>(0));
			else
				teamApprovers.setUserIds(Arrays.asList(teamApproversUsers));
			
			accessProfile.setTeamApprovers(teamApprovers);
		}

		IData teamAdminIData = IDataUtil.getIData(idc, "teamAdmin");
		// Without a teamAdmin document the profile is returned as is, possibly with teamApprovers
		// filled but teamAdmin unset.
		if (teamAdminIData == null) {
			return accessProfile;
		}

		AccessProfile.TeamAdmin teamAdmin = new AccessProfile.TeamAdmin();

		IDataCursor teamAdminCursor = teamAdminIData.getCursor();
		String teamAdminGroups[] = IDataUtil.getStringArray(teamAdminCursor, "groupIds");
		if(teamAdminGroups==null)
			teamAdmin.setGroupIds(new ArrayList<String>(0));
		else
			teamAdmin.setGroupIds(Arrays.asList(teamAdminGroups));
		
		String teamAdminUsers[] = IDataUtil.getStringArray(teamAdminCursor, "userIds");
		if(teamAdminUsers==null)
			teamAdmin.setUserIds(new ArrayList<String>(0));
		else
			teamAdmin.setUserIds(Arrays.asList(teamAdminUsers));
		
		accessProfile.setTeamAdmin(teamAdmin);

		return accessProfile;
	}

	@Override
	public void convertToIData(Object object, IDataCursor idc) {
		AccessProfile accessProfile = (AccessProfile) object;

		// The id comes from getEntityId(). systemDefined is written out here, although
		// convertToObject never reads it.
		IDataUtil.put(idc, "id", accessProfile.getEntityId());
		IDataUtil.put(idc, "name", accessProfile.getName());
		IDataUtil.put(idc, "description", accessProfile.getDescription());
		IDataUtil.put(idc, "systemDefined", accessProfile.isSystemDefined());
		IDataUtil.put(idc, "includeTeamAdminsAsApprovers", accessProfile.isIncludeTeamAdminsAsApprovers());

		BitSet privilege = accessProfile.getPrivilege();
		IDataUtil.put(idc, "privilege", UMCUtil.getBitSetAsString(privilege));

		List<String> groups = accessProfile.getGroupIds();
		// A null group list leaves out the "groupIds" key entirely, whereas convertToObject
		// substitutes empty lists for missing arrays.
		if (groups != null) {
			IDataUtil.put(idc, "groupIds", groups.toArray(new String[groups.size()]));
		}

		AccessProfile.TeamApprovers teamApprovers = accessProfile.getTeamApprovers();
		if (teamApprovers != null) {
			setTeamApproversDetails(idc, teamApprovers.getGroupIds(), teamApprovers.getUserIds(), "teamApprovers");
		}

		AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();
		if (teamAdmin == null) {
			return;
		}
		// teamAdmin uses the same helper as teamApprovers, so both nested documents have the same
		// shape and differ only in their key.
		setTeamApproversDetails(idc, teamAdmin.getGroupIds(), teamAdmin.getUserIds(), "teamAdmin");
	}

	/**
	 * Builds a new IData holding groupIds and userIds as String arrays and skips any list that is
	 * null. The finished document is put on the outer cursor under the given key.
	 */
	private void setTeamApproversDetails(IDataCursor idc, List<String> teamApproversGroups, List<String> teamApproversUsers,
			String strTeamApprovers) {
		IData teamApproversIData = IDataFactory.create();
		IDataCursor teamApproversCursor = teamApproversIData.getCursor();
		if (teamApproversGroups != null) {
			IDataUtil.put(teamApproversCursor, "groupIds",
					teamApproversGroups.toArray(new String[teamApproversGroups.size()]));
		}
		if (teamApproversUsers != null) {
			IDataUtil.put(teamApproversCursor, "userIds",
					teamApproversUsers.toArray(new String[teamApproversUsers.size()]));
		}

		IDataUtil.put(idc, strTeamApprovers, teamApproversIData);
	}

	/**
	 * Empty, so a call leaves the cursor unchanged.
	 */
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor idc) throws Exception {
		// Not Needed for Access Profile
	}

}
