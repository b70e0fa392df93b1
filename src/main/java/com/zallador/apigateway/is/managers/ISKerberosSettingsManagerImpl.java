/*
 * Writes Kerberos settings to Integration Server by invoking the wm.server.kerberossettings write
 * service with the realm, KDC, subject-credentials flag and config location. The call needs an
 * invoke state on the current thread: when none exists, update creates one bound to a temporary
 * privileged user for the caller and clears it afterwards, so a thread that arrives without a
 * state leaves without one.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.core.administration.ISKerberosSettingsManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import org.springframework.util.StringUtils;

public class ISKerberosSettingsManagerImpl implements ISKerberosSettingsManager {
    private static final String WRITE_KERBEROS_SETTINGS = "writeKerberosSettings";

    private static final String KERBEROS_CONFIG = "kerberosConfig";

    private static final String USE_SUBJECT_CREDS = "useSubjectCreds";

    private static final String KERBEROS_KDC = "kerberosKDC";

    private static final String KERBEROS_REALM = "kerberosRealm";

    private final static String WM_SERVER_KERBEROSSETTINGS = "wm.server.kerberossettings";

    @Override
    public void update(KerberosSettings kbs) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor idc = pipeline.getCursor();
        IDataUtil.put(idc, KERBEROS_REALM, kbs.getKerberosRealm());
        IDataUtil.put(idc, KERBEROS_KDC, kbs.getKerberosKDC());
        IDataUtil.put(idc, USE_SUBJECT_CREDS, kbs.getUseSubjectCreds());
        // An empty config file name unsets the file, so IS gets an empty string
        // instead of the full file location
        if (StringUtils.isEmpty(kbs.getKerberosConfigFileName())) {
            IDataUtil.put(idc, KERBEROS_CONFIG, "");
        } else {
            IDataUtil.put(idc, KERBEROS_CONFIG, kbs.getKerberosConfigFileFullLoc());
        }
        // Checked before initISState runs, so the finally block clears only a state this call
        // created and leaves one that was already present.
        boolean hadState = InvokeState.getCurrentState() != null;
        initISState(kbs);
        try {
            Service.doInvoke(WM_SERVER_KERBEROSSETTINGS, WRITE_KERBEROS_SETTINGS, pipeline);
        } finally {
            if (!hadState) {
                InvokeState.setCurrentState(null);
            }
        }
    }

    /**
     * Initialize IS State object
     * 
     * @throws Exception if failed to create user
     */
    private void initISState(KerberosSettings kbs) throws Exception {

        InvokeState is = InvokeState.getCurrentState();
        // An existing state is reused as it is, so in that case the caller's temporary user is not
        // created or applied.
        if (is == null) {
            User user = UMCUtil.createTemporaryPrevilegedUser(kbs.getCaller());
            is = new InvokeState();
            // Access checks are turned off for invocations made under this newly created state.
            is.setCheckAccess(false);
            InvokeState.create();
            InvokeState.setCurrentState(is);
            InvokeState.setCurrentUser(user);
        }
    }
}
