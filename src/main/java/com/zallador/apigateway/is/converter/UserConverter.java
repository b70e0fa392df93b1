/*
 * Turns user-administration pipeline input into a User and writes a User back as pipeline fields.
 * convertToObject either creates a User with a newly generated id or loads the stored User for
 * $resourceID. It then copies that user through User.Builder and applies the submitted login,
 * names, password, language, flags and email addresses on top. convertToIData does the reverse for
 * one user and puts the hidden form of the password in the output.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserConverter extends AbstractConverter{

    public static final String BEAN_NAME = "userConverter";

    @Override
    public Object convertToObject(IDataCursor userCursor) throws BadRequestException{
        User user = null;

        String loginName = IDataUtil.getString(userCursor, "loginId");
        String firstName = IDataUtil.getString(userCursor, "firstName");
        String lastName = IDataUtil.getString(userCursor, "lastName");
        String id = IDataUtil.getString(userCursor, "$resourceID");
        String password = IDataUtil.getString(userCursor, "password");
        String[] emailAddresses = IDataUtil.getStringArray(userCursor, "emailAddresses");

        boolean active = IDataUtil.getBoolean(userCursor, "active");
        boolean allowDigestAuth = IDataUtil.getBoolean(userCursor, "allowDigestAuth");
        String language = IDataUtil.getString(userCursor, "language");

        // A missing $resourceID means creation: a generated UUID string becomes the id and is also
        // written back to the pipeline as "id" for later steps.
        if (id == null) {
            id = PGUuidStringGenerator.generate();
            IDataUtil.put(userCursor, "id", id);
            user = new User.Builder().withId(id).build();
        } else {
            UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
            user = userManager.get(id);
            // An id that matches no stored user is rejected as a client error instead of creating
            // a new user.
            if (user == null) {
                throw new BadRequestException("Incorrect user Id");
            }
        }
        // Values are passed to the builder exactly as read from the pipeline, including ones that
        // were absent from the input, and are applied over the copied user.
        User.Builder userBuilder = new User.Builder(user)
                .withLoginId(loginName)
                .withFirstName(firstName)
                .withLastName(lastName)
                .withPassword(password)
                .withAllowDigestAuth(allowDigestAuth)
                .withCaller(InvokeState.getCurrentUser().getName())
                .withActive(active)
                .withLanguage(language);

        // A missing list becomes an empty list, so the builder always receives a list rather than
        // null.
        if (emailAddresses != null) {
            userBuilder.withEmailAddresses(Arrays.asList(emailAddresses));
        } else {
            userBuilder.withEmailAddresses(new ArrayList<>(0));
        }
        return userBuilder.build();
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) {
        final User user = (User) object;
        IDataUtil.put(pipelineCursor, "id", user.getId());
        IDataUtil.put(pipelineCursor, "loginId", user.getLoginId());
        IDataUtil.put(pipelineCursor, "firstName", user.getFirstName());
        String lastName = user.getLastName();
        // lastName is left out of the output when it is null or empty.
        if ( lastName != null && !"".equals(lastName) )
            IDataUtil.put(pipelineCursor, "lastName", lastName);
        IDataUtil.put(pipelineCursor, "language", user.getLanguage());

        // The password key carries the value of getHiddenPassword().
        IDataUtil.put(pipelineCursor, "password", user.getHiddenPassword());
        IDataUtil.put(pipelineCursor, "type", user.getType());
        IDataUtil.put(pipelineCursor, "allowDigestAuth", user.isAllowDigestAuth());
        IDataUtil.put(pipelineCursor, "active", user.isActive());
        IDataUtil.put(pipelineCursor, "systemDefined", user.isSystemDefined());
        List<String> emailAddresses = user.getEmailAddresses();
        if (emailAddresses != null) {
            IDataUtil.put(pipelineCursor, "emailAddresses", emailAddresses.toArray(new String[emailAddresses.size()]));
        }
    }

    /**
     * Left empty, so converting an array of users writes nothing to the pipeline.
     */
    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }

}
