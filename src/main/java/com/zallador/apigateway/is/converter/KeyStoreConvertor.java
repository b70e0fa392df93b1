/*
 * Builds a KeyStore from a multipart form upload, and writes a KeyStore's fields back to the
 * pipeline. convertToObject sends the raw content stream to an internal service that parses the
 * MIME data. It then fetches each part by index through a second service and hands each part to
 * processPartData, which picks the field from the part's Content-Disposition name. When a resource
 * id is present, the stored keystore is copied first, so the form only overwrites the fields it
 * sends. Base64 password decoding runs after all parts have been read.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.core.manager.KeyStoreManager;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;

import javax.mail.internet.ContentDisposition;

import org.apache.commons.io.IOUtils;

public class KeyStoreConvertor extends AbstractConverter {

    public static final String BEAN_NAME = "keyStoreConvertor";
    public static final String CONTENT_STREAM = "contentStream";
    public static final String INPUT = "input";
    /**
     * Service namespace and service names passed to ISServiceManager.doInvoke to parse the form
     * and extract each part.
     */
    public static final String APIGATEWAY_INTERNAL_ESB_SERVICES = "apigateway.internalEsbServices";
    public static final String CREATE_MIME_DATA = "createMimeData";
    public static final String MIME_DATA = "mimeData";
    public static final String NUM_PARTS = "numParts";
    public static final String INDEX = "index";
    public static final String EXTRACT_CONTENT = "extractContent";
    public static final String KEY_NAME = "keyName";
    public static final String VALUE = "value";
    public static final String HEADERS = "headers";
    public static final String CONTENT = "content";
    public static final String UTF_8 = "UTF-8";
    public static final String NAME = "name";
    public static final String FILE_NAME = "fileName";
    public static final String EMPTY_STRING = "";
    /**
     * This is instance state, not local state. It holds the stored keystore's upload file name
     * during an update and is reset to empty before convertToObject returns.
     */
    private String originalFile = EMPTY_STRING;
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KeyStoreConvertor.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * processPartData matches part names with valueOf, so a name must equal a constant exactly,
     * case included. convertToIData uses the same names as pipeline keys. keyStoreProvider has no
     * branch in the switch, so a part with that name is accepted but ignored.
     */
    private enum Variables {
        keyStoreName, keyStoreDescription, keyStorePassword, keyStoreProvider, keyStoreType, fileContent, uploadFileName, pkAliasesList, pkPasswordsList, nullPKpasswds, bitarray, isPwdBase64Encoded;
        private Variables() {
        }
    }

    /**
     * The order matters here: load the existing store, parse the form, apply the parts in
     * sequence, then decode the password. A later step can override an earlier one.
     */
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        KeyStore keyStore = null;
        // A non-null $resourceID marks an update, and the stored keystore must exist or the
        // request fails before any form parsing.
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
        // Pass the uploaded multipart form data on as mime input
        Object contentStream = IDataUtil.get(pipelineCursor, CONTENT_STREAM);
        IData mimeSrvcInput = IDataFactory.create();
        IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();

        // The unparsed stream goes into a fresh IData as "input", so the caller's pipeline is not
        // passed to the service.
        IDataUtil.put(mimeSrvcInputCursor, INPUT, contentStream);

        keyStore = new KeyStore();
        if (id != null) {
            KeyStoreManager keyStoreManager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
            KeyStore keyStoreFromES = keyStoreManager.get(id);
            if(keyStoreFromES == null){
                throw new BadRequestException("Incorrect Id");
            }
            // The setters below act on the new object, so the instance returned by the manager is
            // not modified here.
            this.cloneKeystore(keyStore, keyStoreFromES);
            keyStore.setWarning(false);
            this.originalFile = keyStoreFromES.getUploadFileName();
        }

        // convert multipart form data to MimeEntity model
        if (service == null) {
            // The service field is inherited and is looked up only on first use, then reused.
            service = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        }
        IData responseIData = service.doInvoke(APIGATEWAY_INTERNAL_ESB_SERVICES, CREATE_MIME_DATA,
                mimeSrvcInput);
        //iterating through multipart form data and add to Keystore pipeline
        IDataCursor cursor = responseIData.getCursor();
        Object mimeData = IDataUtil.get(cursor, MIME_DATA);
        // numParts defaults to -1 when the key is absent, so the loop runs zero times and the
        // keystore keeps only its cloned or default values.
        int numParts = IDataUtil.getInt(cursor, NUM_PARTS, -1);
        LOG_RES.logger().info("0001.0075", new Object[]{numParts});
        // Parts are applied in index order, so a repeated name keeps its last value. A fileContent
        // part clears the alias, bitarray and password lists, which wipes any of those parts that
        // came before it.
        for (int index = 0; index < numParts; index++) {
            IData extractContentInput = IDataFactory.create();
            IDataCursor extractContentCursor = extractContentInput.getCursor();
            IDataUtil.put(extractContentCursor, INDEX, index);
            IDataUtil.put(extractContentCursor, MIME_DATA, mimeData);
            IData extractContentOutput = service.doInvoke(APIGATEWAY_INTERNAL_ESB_SERVICES, EXTRACT_CONTENT,
                    extractContentInput);
            this.processPartData(extractContentOutput, keyStore);
        }

        // The flag is checked only after every part is read, so the isPwdBase64Encoded part may
        // appear anywhere in the form. For example, with the flag true, "YWJj" becomes "abc" in
        // the gateway charset. Input that is not valid Base64 makes the JDK decoder throw
        // IllegalArgumentException.
        if(keyStore.isPwdBase64Encoded()) {
            if (keyStore.getKeyStorePassword() == null) {
                throw new BadRequestException("Incorrect KeyStore password");
            }
            keyStore.setKeyStorePassword(new String(Base64.getDecoder().decode(keyStore.getKeyStorePassword()), RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
        }


        // The keystore name is echoed to the pipeline as "id". It is null if no keyStoreName part
        // was sent and nothing was cloned.
        IDataUtil.put(pipelineCursor, "id", keyStore.getKeyStoreName());
        this.originalFile = EMPTY_STRING;
        keyStore.setCaller(InvokeState.getCurrentUser().getName());

        return keyStore;
    }

    /**
     * Copies each listed property by reference into the target and returns the target. The caller
     * and isPwdBase64Encoded are not copied, so they come only from the current user and the form.
     */
    private KeyStore cloneKeystore(KeyStore clonedKeyStore, KeyStore toBeClonedKeyStore) {

        clonedKeyStore.setBitarray(toBeClonedKeyStore.getBitarray());
        clonedKeyStore.setErrorMsg(toBeClonedKeyStore.getErrorMsg());
        clonedKeyStore.setFileContent(toBeClonedKeyStore.getFileContent());
        clonedKeyStore.setId(toBeClonedKeyStore.getId());
        clonedKeyStore.setKeyStoreDescription(toBeClonedKeyStore.getKeyStoreDescription());
        clonedKeyStore.setKeyStoreName(toBeClonedKeyStore.getKeyStoreName());
        clonedKeyStore.setKeyStorePassword(toBeClonedKeyStore.getKeyStorePassword());
        clonedKeyStore.setKeyStorePasswordChanged(toBeClonedKeyStore.isKeyStorePasswordChanged());
        clonedKeyStore.setKeyStoreProvider(toBeClonedKeyStore.getKeyStoreProvider());
        clonedKeyStore.setKeyStoreType(toBeClonedKeyStore.getKeyStoreType());
        clonedKeyStore.setLoaded(toBeClonedKeyStore.isLoaded());
        clonedKeyStore.setNullPKpasswds(toBeClonedKeyStore.getNullPKpasswds());
        clonedKeyStore.setPkAliasesList(toBeClonedKeyStore.getPkAliasesList());
        clonedKeyStore.setPkPasswordsList(toBeClonedKeyStore.getPkPasswordsList());
        clonedKeyStore.setUploadFileName(toBeClonedKeyStore.getUploadFileName());
        clonedKeyStore.setWarning(toBeClonedKeyStore.isWarning());

        return clonedKeyStore;
    }
    /**
     * The part's "headers" string is JSON, read into ContentHeader. Its Content-Disposition "name"
     * parameter then selects the KeyStore field to set.
     */
    private void processPartData(IData idata, KeyStore keyStore) throws Exception {
        IDataCursor cur = idata.getCursor();
        String header = IDataUtil.getString(cur, HEADERS);

        // convert header to ContentHeader model
        ObjectMapper mapper = new ObjectMapper();
        ContentHeader contentHeader = mapper.readValue(header, ContentHeader.class);
        ContentDisposition contentDisposition = new ContentDisposition(contentHeader.getContentDisposition());
        // The cast requires the extract service to return the part body as a ByteArrayInputStream;
        // any other type throws ClassCastException.
        ByteArrayInputStream contentObj = (ByteArrayInputStream) IDataUtil.get(cur, CONTENT);

        Variables key = null;
        try {
            // An unknown name throws IllegalArgumentException, and a missing name makes valueOf
            // throw NullPointerException. Both are caught, logged and skipped, so that part has no
            // effect.
            key = Variables.valueOf(contentDisposition.getParameter(NAME));
        } catch (Exception e) {
            LOG_RES.logger().error("0001.0076", new Object[]{contentDisposition.getParameter(NAME)});
            return;
        }

        switch(key) {
            case keyStoreName:
                String keyStoreName = this.extractHttpStream(contentObj, EMPTY_STRING);
                // Re-encoding through UTF-8 leaves ordinary text unchanged. The bytes were already
                // decoded as UTF-8 in extractHttpStream.
                keyStoreName = new String(keyStoreName.getBytes(UTF_8), UTF_8);

                keyStore.setKeyStoreName(keyStoreName);
                // The name also becomes the id, replacing any id that was cloned during an update.
                keyStore.setId(keyStoreName);
                break;
            case keyStoreDescription:
                String keyStoreDescription = this.extractHttpStream(contentObj, EMPTY_STRING);
                keyStoreDescription = new String(keyStoreDescription.getBytes(UTF_8), UTF_8);
                keyStore.setKeyStoreDescription(keyStoreDescription);
                break;
            case keyStorePassword:
                String keyStorePassword = this.extractHttpStream(contentObj, EMPTY_STRING);
                keyStorePassword = new String(keyStorePassword.getBytes(UTF_8), UTF_8);

                keyStore.setKeyStorePassword(keyStorePassword);
                break;
            case keyStoreType:
                String keyStoreType = this.extractHttpStream(contentObj, EMPTY_STRING);
                keyStoreType = new String(keyStoreType.getBytes(UTF_8), UTF_8);
                keyStore.setKeyStoreType(keyStoreType);
                break;
            case uploadFileName:
                String uploadFileName = this.extractHttpStream(contentObj, EMPTY_STRING);
                uploadFileName = new String(uploadFileName.getBytes(UTF_8), UTF_8);
                keyStore.setUploadFileName(uploadFileName);
                break;
            case pkAliasesList:
                String aliasesList = this.extractHttpStream(contentObj, EMPTY_STRING);
                aliasesList = new String(aliasesList.getBytes(UTF_8), UTF_8);
                keyStore.setPkAliasesList(aliasesList);
                break;
            case pkPasswordsList:
                String passwordList = this.extractHttpStream(contentObj, EMPTY_STRING);
                passwordList = new String(passwordList.getBytes(UTF_8), UTF_8);
                keyStore.setPkPasswordsList(passwordList);
                break;
            case nullPKpasswds:
                String nullPasswords = this.extractHttpStream(contentObj, EMPTY_STRING);
                nullPasswords = new String(nullPasswords.getBytes(UTF_8), UTF_8);
                keyStore.setNullPKpasswds(nullPasswords);
                break;
            case bitarray:
                String bitarray = this.extractHttpStream(contentObj, EMPTY_STRING);
                bitarray = new String(bitarray.getBytes(UTF_8), UTF_8);
                keyStore.setBitarray(bitarray);
                break;
            case fileContent:
                // The body is read as raw bytes and Base64-encoded rather than read line by line,
                // so binary keystore content keeps every byte, line breaks included.
                keyStore.setFileContent(Base64.getEncoder().encodeToString(IOUtils.toByteArray(contentObj)));

                /*
                Other Fields which contain actual data from fileContent will now have to be reset from the fileContent.
                These fields will be null for a new Keystore and will contain data from a previous Keystore during updates.
                 */
                keyStore.setPkAliasesList(null);
                keyStore.setBitarray(null);
                keyStore.setPkPasswordsList(null);
                keyStore.setNullPKpasswds(null);
                break;
            case isPwdBase64Encoded:
                String isPwdBase64EncodedStr = this.extractHttpStream(contentObj, EMPTY_STRING);
                // parseBoolean gives true only for "true" in any case; "yes" or an empty part
                // gives false.
                keyStore.setPwdBase64Encoded(Boolean.parseBoolean(isPwdBase64EncodedStr));
                break;
        }
    }
    /**
     * extractHttpStream - retrieves the string content of a form part, line by line
     * @param contentObj - form part content stream
     * @param append - text appended after each line
     * @return string content of the form part
     * @throws BadRequestException
     */
    private String extractHttpStream(ByteArrayInputStream contentObj, String append) throws BadRequestException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(contentObj, "UTF-8"));
            String line;
            // readLine drops line terminators, and every caller passes "" as the append text, so
            // "a\r\nb" comes back as "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(append);
            }
        } catch (IOException e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            // The IOException is logged with its stack trace, then rethrown as a
            // BadRequestException whose message is built from the error text.
            throw new BadRequestException(LOG_RES.newMessage("0001.0026", new Object[]{e.getMessage()}).getMessage(), e);
        } finally {
            // A failure to close is only logged, so text that was already read is still returned.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LOG_RES.logger().warn("0001.0027", new Object[]{e.getMessage()});
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
    }

    /**
     * The object is cast without a null check. Every field is written, including the passwords and
     * the Base64 file content, while the warning, loaded and error fields use fixed keys outside
     * the enum.
     */
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        KeyStore keyStore = (KeyStore) object;
        IDataUtil.put(pipelineCursor, Variables.keyStoreName.toString(), keyStore.getKeyStoreName());
        IDataUtil.put(pipelineCursor, Variables.keyStoreDescription.toString(), keyStore.getKeyStoreDescription());
        IDataUtil.put(pipelineCursor, Variables.keyStoreType.toString(), keyStore.getKeyStoreType());
        IDataUtil.put(pipelineCursor, Variables.keyStoreProvider.toString(), keyStore.getKeyStoreProvider());
        IDataUtil.put(pipelineCursor, Variables.keyStorePassword.toString(), keyStore.getKeyStorePassword());
        IDataUtil.put(pipelineCursor, Variables.pkAliasesList.toString(), keyStore.getPkAliasesList());
        IDataUtil.put(pipelineCursor, Variables.pkPasswordsList.toString(), keyStore.getPkPasswordsList());
        IDataUtil.put(pipelineCursor, Variables.nullPKpasswds.toString(), keyStore.getNullPKpasswds());
        IDataUtil.put(pipelineCursor, Variables.bitarray.toString(), keyStore.getBitarray());
        IDataUtil.put(pipelineCursor, "isWarning", keyStore.isWarning());
        IDataUtil.put(pipelineCursor, "isLoaded", keyStore.isLoaded());
        IDataUtil.put(pipelineCursor, "message", keyStore.getErrorMsg());
        IDataUtil.put(pipelineCursor, Variables.fileContent.toString(), keyStore.getFileContent());
        IDataUtil.put(pipelineCursor, Variables.uploadFileName.toString(), keyStore.getUploadFileName());
    }

}
