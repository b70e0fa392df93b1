/*
 * Builds a TrustStore from a multipart form upload, and writes a TrustStore back into a service
 * pipeline. convertToObject can first seed the result from a stored truststore. It then asks an
 * internal ESB service to split the request body into MIME parts and hands each part to
 * processPartData, which maps the part's form-field name onto one setter. Text parts are read
 * through extractHttpStream, and the keyStoreLocation part also reads the referenced file from
 * disk. The inherited service reference and the originalFile field live on the converter instance
 * and are shared by successive calls.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;

import javax.mail.internet.ContentDisposition;

import org.apache.commons.io.IOUtils;

public class TrustStoreConvertor extends AbstractConverter {

    public static final String BEAN_NAME = "trustStoreConvertor";
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(TrustStoreConvertor.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	
    /**
     * Accepted multipart field names: Variables.valueOf maps a part's Content-Disposition name
     * onto one of these, so each constant must match the form field name exactly, including case.
     */
    private enum Variables {
        keyStoreName,
        keyStoreDescription,
        keyStoreType,
        keyStoreProvider,
        keyStorePassword,
        keyStoreLocation,
        uploadFileName,
        fileContent,
        isPwdBase64Encoded
    }

    /**
     * Upload file name of the stored truststore being updated; it is set when $resourceID is
     * present and set back to empty once convertToObject completes without an exception.
     */
    private String originalFile  = "";

    public TrustStoreConvertor() {
    }

    /**
     * Returns a TrustStore built from the pipeline's contentStream and, when $resourceID is given,
     * from the stored truststore with that id, and writes the keystore name into the pipeline as
     * "id". Throws BadRequestException when the id is unknown, or when the password is flagged as
     * Base64 but none was supplied.
     */
    @Override
    public Object convertToObject(final IDataCursor pipelineCursor) throws BadRequestException, Exception {
        TrustStore trustStore = null;
        final String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        final Object contentStream = IDataUtil.get(pipelineCursor, "contentStream");
        // Input document for createMimeData: the raw request body under the key "input".
        IData mimeSrvcInput = IDataFactory.create();
        IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();
        IDataUtil.put(mimeSrvcInputCursor, "input", contentStream);
        // A new object is returned each time; a stored truststore only supplies starting values,
        // so on update any field the form does not send keeps its stored value.
        trustStore = new TrustStore();

        if (id != null) {
            TrustStoreManager trustStoreManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
            TrustStore trustStoreFromES = trustStoreManager.get(id);
            if (trustStoreFromES == null) {
                throw new BadRequestException("Incorrect TrustStore name");
            }
            // Copies the stored fields into the new object, so the form values below are applied
            // to the copy rather than to the object the manager returned.
            cloneTruststore(trustStore, trustStoreFromES);
            originalFile = trustStoreFromES.getUploadFileName();
        }

        // avoiding to re-initialize service if already initialized.
        if (service == null) {
            service = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        }
        // Call internal service to parse form data/mime data and fetch the multiparts.
        IData responseIData = service.doInvoke("apigateway.internalEsbServices", "createMimeData", mimeSrvcInput);
        IDataCursor cursor = responseIData.getCursor();
        Object mimeData = IDataUtil.get(cursor, "mimeData");
        // numParts defaults to -1 when the count is absent, so the loop below runs zero times and
        // the truststore keeps only its seeded values.
        int numParts = IDataUtil.getInt(cursor, "numParts", -1);
        LOG_RES.logger().info("0001.0075", new Object[]{numParts});

        // Parts are applied in arrival order, so when a field repeats, or when both
        // keyStoreLocation and fileContent arrive, the later part overwrites the earlier value.
        for (int index = 0; index < numParts; index++) {
            IData extractContentInput = IDataFactory.create();
            IDataCursor extractContentCursor = extractContentInput.getCursor();
            // extractContent takes a part index together with the parsed mimeData, so the same
            // mimeData object is passed on every iteration.
            IDataUtil.put(extractContentCursor, "index", index);
            IDataUtil.put(extractContentCursor, "mimeData", mimeData);
            //Fetch each part header to identify the uploaded part
            IData idata = service.doInvoke("apigateway.internalEsbServices", "extractContent", extractContentInput);
            processPartData(idata, trustStore);
        }
        // Decoding waits until all parts are read because the flag and the password may arrive in
        // either order; for example "cGFzcw==" with isPwdBase64Encoded=true becomes "pass", using
        // the gateway's configured charset.
        if (trustStore.isPwdBase64Encoded()) {
            if (trustStore.getKeyStorePassword() == null) {
                throw new BadRequestException("Incorrect TrustStore password");
            }
            trustStore.setKeyStorePassword(new String(Base64.getDecoder().decode(trustStore.getKeyStorePassword()), RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
        }
        // The pipeline id is the keystore name, not the id copied from the stored object.
        IDataUtil.put(pipelineCursor, "id", trustStore.getKeyStoreName());
        // Reset so that the next conversion on this instance starts without the previous upload
        // name.
        originalFile = "";
        // Records the invoking user; InvokeState.getCurrentUser() has to return a user here, or
        // this line fails.
        trustStore.setCaller(InvokeState.getCurrentUser().getName());
        return trustStore;
    }

    /**
     * Copies each listed property from the second argument onto the first and returns the first;
     * convertToObject ignores the return value.
     */
    private TrustStore cloneTruststore(TrustStore clonedTrustStore, TrustStore toBeClonedTrustStore) {
        clonedTrustStore.setKeyStorePasswordChanged(toBeClonedTrustStore.isKeyStorePasswordChanged());
        clonedTrustStore.setKeyStorePassword(toBeClonedTrustStore.getKeyStorePassword());
        clonedTrustStore.setCertificateAliases(toBeClonedTrustStore.getCertificateAliases());
        clonedTrustStore.setFileContent(toBeClonedTrustStore.getFileContent());
        clonedTrustStore.setId(toBeClonedTrustStore.getId());
        clonedTrustStore.setKeyStoreDescription(toBeClonedTrustStore.getKeyStoreDescription());
        clonedTrustStore.setKeyStoreLocation(toBeClonedTrustStore.getKeyStoreLocation());
        clonedTrustStore.setKeyStoreName(toBeClonedTrustStore.getKeyStoreName());
        clonedTrustStore.setKeyStoreProvider(toBeClonedTrustStore.getKeyStoreProvider());
        clonedTrustStore.setKeyStoreType(toBeClonedTrustStore.getKeyStoreType());
        clonedTrustStore.setLoaded(toBeClonedTrustStore.isLoaded());
        clonedTrustStore.setMessage(toBeClonedTrustStore.getMessage());
        clonedTrustStore.setUploadFileName(toBeClonedTrustStore.getUploadFileName());
        clonedTrustStore.setWarning(toBeClonedTrustStore.isWarning());
        return clonedTrustStore;
    }

    /**
     * Applies one extracted MIME part to trustStore: the part's JSON headers are read into
     * ContentHeader, the Content-Disposition value is parsed, and its name parameter selects which
     * field the part body sets.
     */
    private void processPartData(IData idata, TrustStore trustStore) throws Exception {

        IDataCursor cur = idata.getCursor();
        String header = IDataUtil.getString(cur, "headers");
        ObjectMapper mapper = new ObjectMapper();
        ContentHeader contentHeader = mapper.readValue(header, ContentHeader.class);
        // Parses a header such as form-data; name="keyStoreName" so that getParameter("name")
        // below yields keyStoreName.
        ContentDisposition contentDisposition = new ContentDisposition(contentHeader.getContentDisposition());
        // unknown part names are logged and skipped
        Variables key = null;
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when there is no name parameter; both are caught, so an
        // unrecognised part is logged and skipped instead of failing the upload.
        try {
            key = Variables.valueOf(contentDisposition.getParameter("name"));
        } catch (Exception ignored) {
            LOG_RES.logger().error("0001.0076", new Object[]{contentDisposition.getParameter("name")});
            return;
        }

        // The part body is cast to ByteArrayInputStream, and try-with-resources closes it once the
        // part is handled.
        try (ByteArrayInputStream contentObj = (ByteArrayInputStream) IDataUtil.get(cur, "content");) {
            switch (key) {
            case keyStoreName:
                String keyStoreName = extractHttpStream(contentObj, "");
                keyStoreName = new String(keyStoreName.getBytes("UTF-8"), "UTF-8");
                trustStore.setKeyStoreName(keyStoreName);
                // On create the id follows the name; on update the id copied from the stored
                // truststore is already non-empty and stays unchanged.
                if (trustStore.getId() == null || trustStore.getId().isEmpty()) {
                    trustStore.setId(keyStoreName);
                }
                break;
            case keyStoreDescription:
                String keyStoreDescription = extractHttpStream(contentObj, "");
                // isValidValue skips null and the literal text "null", so such a value leaves the
                // current description in place; an empty string is still applied.
                if(isValidValue(keyStoreDescription)) {
                    keyStoreDescription = new String(keyStoreDescription.getBytes("UTF-8"), "UTF-8");
                    trustStore.setKeyStoreDescription(keyStoreDescription);
                }
                break;
            case keyStoreType:
                String keyStoreType = extractHttpStream(contentObj, "");
                if(isValidValue(keyStoreType)) {
                    keyStoreType = new String(keyStoreType.getBytes("UTF-8"), "UTF-8");
                    trustStore.setKeyStoreType(keyStoreType);
                }
                break;
            case keyStorePassword:
                String keyStorePassword = extractHttpStream(contentObj, "");
                if(isValidValue(keyStorePassword)) {
                    keyStorePassword = new String(keyStorePassword.getBytes("UTF-8"), "UTF-8");
                    trustStore.setKeyStorePassword(keyStorePassword);
                }
                break;
            case keyStoreLocation:
                String keyStoreLocation = extractHttpStream(contentObj, "");
                if(isValidValue(keyStoreLocation)) {
                    keyStoreLocation = new String(keyStoreLocation.getBytes("UTF-8"), "UTF-8");
                    trustStore.setKeyStoreLocation(keyStoreLocation);
                    // Besides storing the path, this reads the file at that location and stores
                    // its bytes Base64-encoded as fileContent.
                    trustStore.setFileContent(Base64.getEncoder().encodeToString(readTrustStoreFileContent(keyStoreLocation)));
                }
                break;
            case uploadFileName:
                String uploadFileName = extractHttpStream(contentObj, "");
                if(isValidValue(uploadFileName)) {
                uploadFileName = new String(uploadFileName.getBytes("UTF-8"), "UTF-8");
                trustStore.setUploadFileName(uploadFileName);
                }
                break;
            case fileContent:
                // Binary upload: the raw bytes are Base64-encoded without passing through the line
                // reader, so line breaks inside the file are kept.
                trustStore.setFileContent(Base64.getEncoder().encodeToString(IOUtils.toByteArray(contentObj)));
                break;
            case isPwdBase64Encoded:
                String isPwdBase64EncodedStr = extractHttpStream(contentObj, "");
                // Boolean.parseBoolean yields true only for "true" in any letter case; every other
                // value, including an empty one, gives false.
                trustStore.setPwdBase64Encoded(Boolean.parseBoolean(isPwdBase64EncodedStr));
                break;
            // keyStoreProvider has a constant but no case, so a part with that name reaches here
            // and changes nothing.
            default:
                break;
            }
        } 
    }

    /**
     * True for any value except null and the four-character text "null"; the empty string counts
     * as valid.
     */
    private boolean isValidValue(String value){
        return (value != null && !("null").equals(value));
    }

    /**
     * Reads the stream as UTF-8 text line by line and adds append after every line; with the empty
     * string every caller passes, line terminators are dropped, so "a\r\nb\n" becomes "ab". A read
     * failure is logged and rethrown as BadRequestException.
     */
    private String extractHttpStream(ByteArrayInputStream contentObj, String append) throws BadRequestException {
        StringBuilder sb = new StringBuilder();
        // Closing the reader also closes contentObj, which the caller closes again; closing a
        // ByteArrayInputStream has no effect, so the second close does nothing.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(contentObj, "UTF-8"));){
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(append);
            }
        } catch (IOException e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(),e);
            throw new BadRequestException(LOG_RES.newMessage("0001.0026", new Object[]{e.getMessage()}).getMessage(), e);
        }

        return sb.toString();
    }

    /**
     * Returns the whole file as bytes; the path is first passed through
     * ConfigurationUtils.requireInCertificateStore, and only the File it returns is opened, with a
     * missing file surfacing as FileNotFoundException.
     */
    private byte[] readTrustStoreFileContent(String keyStoreLocation) throws FileNotFoundException, IOException {
        File file = ConfigurationUtils.requireInCertificateStore(new File(keyStoreLocation));

        try (FileInputStream inputStream = new FileInputStream(file);) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    /**
     * Writes each TrustStore property into the pipeline under its own key, with "id" set to the
     * keystore name to match convertToObject.
     */
    @Override
    public void convertToIData(final Object object, final IDataCursor pipelineCursor) throws Exception {
        final TrustStore trustStore = (TrustStore) object;
        IDataUtil.put(pipelineCursor, "id", trustStore.getKeyStoreName());
        IDataUtil.put(pipelineCursor, "keyStoreName", trustStore.getKeyStoreName());
        IDataUtil.put(pipelineCursor, "keyStoreDescription", trustStore.getKeyStoreDescription());
        IDataUtil.put(pipelineCursor, "keyStoreType", trustStore.getKeyStoreType());
        IDataUtil.put(pipelineCursor, "keyStoreProvider", trustStore.getKeyStoreProvider());
        IDataUtil.put(pipelineCursor, "keyStorePassword", trustStore.getKeyStorePassword());
        IDataUtil.put(pipelineCursor, "keyStoreLocation", trustStore.getKeyStoreLocation());
        IDataUtil.put(pipelineCursor, "certficateAliases", trustStore.getCertificateAliases());
        IDataUtil.put(pipelineCursor, "isLoaded", trustStore.isLoaded());
        IDataUtil.put(pipelineCursor, "fileContent", trustStore.getFileContent());
        IDataUtil.put(pipelineCursor, "uploadFileName", trustStore.getUploadFileName());
        IDataUtil.put(pipelineCursor, "isWarning", trustStore.isWarning());
        IDataUtil.put(pipelineCursor, "message", trustStore.getMessage());
    }

    /**
     * Left empty, so converting an array of truststores writes nothing to the pipeline.
     */
    @Override
    public void convertToIDataArray(final Object[] objects, final IDataCursor pipelineCursor) throws Exception {
    }
}
