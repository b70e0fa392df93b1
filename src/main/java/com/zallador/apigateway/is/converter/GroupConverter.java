/*
 * Maps groups between pipeline fields and the Group model without JSON. Reading either creates a
 * group, with a generated id and the calling user as owner, or loads the group named by
 * $resourceID through the groupManager bean. In both cases it then overwrites the name,
 * description and members from the pipeline. Writing copies the group's fields to flat pipeline
 * keys, and array writing does nothing.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupConverter extends AbstractConverter {

    public static final String BEAN_NAME = "groupConverter";

    @Override
    public Object convertToObject(IDataCursor groupCursor) throws BadRequestException {
        Group group = null;
        String id;
        String name;
        String[] userIds;
        String description;
        name = IDataUtil.getString(groupCursor, "name");
        id = IDataUtil.getString(groupCursor, "$resourceID");
        description = IDataUtil.getString(groupCursor, "description");
        userIds = IDataUtil.getStringArray(groupCursor, "userIds");

        // No $resourceID means create. The generated id is also written back to the pipeline under
        // id.
        if (id == null) {
            id = PGUuidStringGenerator.generate();
            IDataUtil.put(groupCursor, "id", id);
            group = new Group();
            group.setId(id);
            User currentUser = InvokeState.getCurrentUser();
            // Without a current user, the owner stays unset.
            if (currentUser != null) {
                String owner = currentUser.getName();
                group.setOwner(owner);
            }
        } else {
            GroupManager groupManager =
                    (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
            group = groupManager.get(id);
            if (group == null) {
                // An unknown id is reported as a bad request rather than creating a new group.
                throw new BadRequestException("Incorrect group Id");

            }
        }
        // Both branches reach these setters, so an update that omits name or description sets them
        // to null.
        group.setName(name);
        group.setDescription(description);
        // A missing userIds value clears the membership rather than keeping the stored list. Both
        // cases leave the group with a mutable ArrayList.
        if (userIds != null) {
            group.setUserIds(new ArrayList<String>(Arrays.asList(userIds)));
        } else {
            group.setUserIds(new ArrayList<String>(0));
        }
        return group;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) {

        Group group = (Group) object;
        IDataUtil.put(pipelineCursor, "id", group.getId());
        IDataUtil.put(pipelineCursor, "name", group.getName());
        IDataUtil.put(pipelineCursor, "description", group.getDescription());
        IDataUtil.put(pipelineCursor, "type", group.getType());
        // The primitive flag is autoboxed to a Boolean for the pipeline.
        IDataUtil.put(pipelineCursor, "systemDefined", group.isSystemDefined());
        List<String> userIds = group.getUserIds();
        // When userIds is null the key is skipped, so the pipeline then has no userIds entry
        // rather than an empty array.
        if (userIds != null) {
            IDataUtil.put(pipelineCursor, "userIds",
                    userIds.toArray(new String[userIds.size()]));
        }
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }

}
