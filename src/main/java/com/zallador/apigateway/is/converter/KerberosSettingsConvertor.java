/*
 * Maps Kerberos settings between a flat pipeline and a KerberosSettings object under five fixed
 * keys. convertToObject reads all five keys and stamps the caller from the current server
 * invocation. convertToIData writes them back, and it treats the config contents as valid only
 * when a config file name is present.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.springframework.util.StringUtils;

public class KerberosSettingsConvertor extends AbstractConverter {

    private static final String KERBEROS_CONFIG_CONTENTS = "kerberosConfigContents";
    private static final String KERBEROS_CONFIG_FILE_NAME = "kerberosConfigFileName";
    private static final String USE_SUBJECT_CREDS = "useSubjectCreds";
    private static final String KERBEROS_KDC = "kerberosKDC";
    private static final String KERBEROS_REALM = "kerberosRealm";
    public static final String BEAN_NAME = "kerberosSettingsConvertor";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KerberosSettingsConvertor.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) {
        KerberosSettings kbs = new KerberosSettings();
        kbs.setKerberosRealm(IDataUtil.getString(pipelineCursor, KERBEROS_REALM));
        kbs.setKerberosKDC((IDataUtil.getString(pipelineCursor, KERBEROS_KDC)));
        kbs.setUseSubjectCreds(IDataUtil.getString(pipelineCursor, USE_SUBJECT_CREDS));
        kbs.setKerberosConfigFileName(IDataUtil.getString(pipelineCursor, KERBEROS_CONFIG_FILE_NAME));
        kbs.setKerberosConfigContents(IDataUtil.getString(pipelineCursor, KERBEROS_CONFIG_CONTENTS));
        // The caller comes from the user of the current invocation, not from the pipeline, so no
        // pipeline key can set it.
        kbs.setCaller(InvokeState.getCurrentUser().getName());
        return kbs;
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) {
        // A null object writes nothing and leaves the pipeline as it was.
        if (object == null) {
            return;
        }
        KerberosSettings kerberosSettings = (KerberosSettings) object;
        IDataUtil.put(pipelineCursor, KERBEROS_REALM, kerberosSettings.getKerberosRealm());
        IDataUtil.put(pipelineCursor, KERBEROS_KDC, kerberosSettings.getKerberosKDC());
        IDataUtil.put(pipelineCursor, USE_SUBJECT_CREDS, kerberosSettings.getUseSubjectCreds());
        // StringUtils.isEmpty is true for null or "", and in that case both keys get "" so the
        // contents never appear without a name. For example, a name of "" with contents "abc"
        // writes "" for both keys.
        if (StringUtils.isEmpty(kerberosSettings.getKerberosConfigFileName())) {
            IDataUtil.put(pipelineCursor, KERBEROS_CONFIG_FILE_NAME, "");
            IDataUtil.put(pipelineCursor, KERBEROS_CONFIG_CONTENTS, "");
        } else {
            IDataUtil.put(pipelineCursor, KERBEROS_CONFIG_FILE_NAME, kerberosSettings.getKerberosConfigFileName());
            IDataUtil.put(pipelineCursor, KERBEROS_CONFIG_CONTENTS, kerberosSettings.getKerberosConfigContents());
        }
    }

}
