/*
 * Converts between pipeline IData documents and the gateway's API model objects, in both
 * directions. For input, convertToObject fills an ImporterContext in one of two ways: from a URL
 * or an inline definition document, or from a multipart content stream. The multipart stream is
 * split by the internal createMimeData service, each part is fetched with extractContent, and
 * setToContext routes each part by its Content-Disposition name. Zip parts are unpacked by
 * extractZipStream and other parts are read as text by extractHttpStream. For output, objects are
 * serialized with Jackson, turned into IData by the inherited jsonStringToDocument and put under a
 * fixed pipeline key.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.EnforcementInfo;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.SwaggerImporter;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.v3.parser.core.models.AuthorizationValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.ContentDisposition;

public class APIConverter extends AbstractConverter {
    /**
     * Pipeline keys under which the helper converters near the end of the class put their
     * serialized results.
     */
    private static final String GLOBAL_POLICIES = "globalPolicies";
    private static final String POLICY_ENFORCEMENTS = "policyEnforcements";
    private static final String ENFORCEMENTS = "enforcements";
    private static final String SCOPE_REFERENCES = "scopeReferences";

	/**
	 * Keys and names shared with callers: part headers and content, the system property for line
	 * breaks, and the key of the raw multipart input.
	 */
	public static final String HEADERS = "headers";
	public static final String CONTENT = "content";
	public static final String LINE_SEPARATOR = "line.separator";
	public static final String EMPTY_STRING = "";
	public static final String CONTENT_STREAM = "contentStream";

	private static final String URL = "url";

	private static final String API_DEFINITION = "apiDefinition";

	private static final String API_VERSION = "apiVersion";

	private static final String API_NAME = "apiName";

	private static final String API_DESCRIPTION = "apiDescription";

	private static final String API_GROUP_NAME = "apiGroupName";

	private static final String API_ICON = "apiIcon";

	private static final String API_RESPONSE = "apiResponse";

	private static final String TYPE = "type";

	private static final String AUTHORIZATIONVALUE = "authorizationValue";

	private static final String POLICIES = "policies";

	private static final String SCOPES = "scopes";

	private static final String API_GROUPS = "apiGroups";

	/**
	 * Service folder, service names and pipeline keys used when convertToObject calls the internal
	 * services that split a multipart stream.
	 */
	public static final String INPUT = "input";
	public static final String APIGATEWAY_INTERNAL_ESB_SERVICES = "apigateway.internalEsbServices";
	public static final String CREATE_MIME_DATA = "createMimeData";
	public static final String MIME_DATA = "mimeData";
	public static final String NUM_PARTS = "numParts";
	public static final String INDEX = "index";
	public static final String EXTRACT_CONTENT = "extractContent";
	public static final String KEY_NAME = "keyName";
	public static final String VALUE = "value";
	
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(APIConverter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	
	/**
	 * Messages sent through this logger are filed under SwaggerImporter's class, not this one.
	 */
	private static final LogUtils log = new LogUtils(SwaggerImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/*
	 * getting from mime, writing to disk and getting the path
	 */
	
	private String extractZipStream(Object contentObj) throws Exception {			
		// Unpacks every entry into a fresh temp folder and returns that folder's path. contentObj
		// must be a ByteArrayInputStream, because the cast below fails for any other type.
		String tempPath = BaseUtils.createTempFolder();
		ZipInputStream zipStream = null;
		ZipEntry zipEntry = null;
		FileOutputStream fileOutputStream = null;
		
		byte[] unzipBuffer = new byte[1024];
		
		ByteArrayInputStream streamObject = (ByteArrayInputStream)contentObj;

		try {
			//Read the maximum allowed zip size from the extended configuration
			IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance()
					.getBean("configManager");
			Configuration extendedConfigurations = configuration
					.getConfiguration("extended");
			// The default limit is 100 MiB (104,857,600 bytes). The extended configuration
			// property maxAllowedZipFileSize replaces it only when it parses as a long. A missing
			// value (null) or a non-numeric value throws inside the inner try and leaves the
			// default in place.
			long maxAllowedZipFileInBytes = 100*1024*1024;
			if (extendedConfigurations != null) {
				Map<String, Object> properties = extendedConfigurations.getProperties();
				String maxAllowedZipFileSize = (String) properties.get("maxAllowedZipFileSize");
				try{
					maxAllowedZipFileInBytes = Long.parseLong(maxAllowedZipFileSize);
				}catch(Exception e){
					// No need to capture the exception, the default value of 100MB(maxAllowedZipFileInBytes) is kept
				}
			}			
			
			zipStream = new ZipInputStream(streamObject);
			
			
			// total counts uncompressed bytes across all entries of the archive, so the limit
			// applies to the whole archive and not to each file.
			long total=0;
			while((zipEntry = zipStream.getNextEntry()) != null){				
				try {
					// creating the current File
					File currentFile = new File(tempPath + File.separator + zipEntry.getName());
					// skipping entries that would land outside the temp folder
					if (!currentFile.getCanonicalPath().startsWith(new File(tempPath).getCanonicalPath() + File.separator)) {
						log.getLogger().debugString(() -> "Skipping zip entry outside the target folder " + currentFile.getAbsolutePath());
						continue;
					}
					// creating directory if not exist
					if(!currentFile.exists() && zipEntry.isDirectory()){
						if(!currentFile.mkdirs()){
							log.getLogger().debugString(() -> "Unable to create the directory " + currentFile.getAbsolutePath());
						}
					}
					// creating the root directory and then file
					if (!currentFile.isDirectory() && !currentFile.exists()) {
						// mkdirs returns false when the parent already exists, so this debug
						// message also appears in normal runs, and the file is still created
						// afterwards.
						if(!currentFile.getParentFile().mkdirs()){
							log.getLogger().debugString(() -> "Unable to create the directory " + currentFile.getAbsolutePath());
						}
						if(!currentFile.createNewFile()){
							log.getLogger().debugString(() -> "Unable to create the new file " + currentFile.getAbsolutePath());
						}
					}
					// creating the file in file system
					if (!currentFile.isDirectory()) {
						fileOutputStream = new FileOutputStream(currentFile);
						int length = 0;
						// Reading stops as soon as one more full buffer could exceed the limit.
						// For example, with a limit of 3000 and total at 2048, 2048 + 1024 = 3072
						// > 3000, so the loop ends and the check below throws. An archive whose
						// content comes within 1024 bytes of the limit is therefore rejected.
						while(total + 1024 <= maxAllowedZipFileInBytes && (length = zipStream.read(unzipBuffer)) > 0) {
							fileOutputStream.write(unzipBuffer,0, length);
							total+=length;
						}
						if(total + 1024 > maxAllowedZipFileInBytes) {
							log.getLogger().debugString(() -> "File being unzipped is too big.");
							throw new BadRequestException(LOG_RES.newMessage("0001.0154", new Object[0]).getMessage());
						}
					}
				} finally {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					 // Each entry is closed before getNextEntry is called again. This happens for
					 // skipped, directory and failed entries as well.
					 zipStream.closeEntry();
				}
			}
		}finally{
			if(zipStream != null){
				zipStream.close();
			}
		}
		
		return tempPath;		
	}
		
	/*
	 * getting from mime, and converting to string
	 */
	
	private String extractHttpStream(ByteArrayInputStream contentObj, String append){
		// readLine strips each line terminator (\n or \r\n), and the loop appends `append` in its
		// place. With "" all lines are joined into one; with the line separator every line, the
		// last included, ends with one.
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();		
		
		try {

			br = new BufferedReader(new InputStreamReader(contentObj, StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(append);
			}
		} catch (IOException e) {
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
			throw new BadRequestException(LOG_RES.newMessage("0001.0026", new Object[] { e.getMessage() }).getMessage(), e);
		} finally {
			if (br != null) {
				try {					
					br.close();
				} catch (IOException e) {
					LOG_RES.logger().warn("0001.0027", new Object[] { e.getMessage() });
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Part names are matched against these constants with valueOf, which is case-sensitive, so a
	 * part's name must equal a constant exactly.
	 */
	private enum Variables {
		apiName, apiGroupName, apiVersion, apiDescription, nativeEndpointURL, file, rootFileName, type, policies, teams
	};

	private void setToContext(IData idata, ImporterContext importerContext) throws Exception {
		IDataCursor cur = idata.getCursor();

		// The part headers arrive as a JSON string mapped onto ContentHeader, and its
		// Content-Disposition value gives the part's name and file name.
		String header = IDataUtil.getString(cur, HEADERS);
		ObjectMapper mapper = new ObjectMapper();
		ContentHeader contentHeader = mapper.readValue(header, ContentHeader.class);
		ContentDisposition contentDisposition = new ContentDisposition(contentHeader.getContentDisposition());

		ByteArrayInputStream contentObj = (ByteArrayInputStream) IDataUtil.get(cur, CONTENT);
		String tempPath = null;
		String rootFileName = null;
		Variables key = null;
		String paramName=null;

		// An unknown name makes valueOf throw IllegalArgumentException, and a missing name makes
		// it throw NullPointerException. Either way the error is logged and the part is skipped
		// without failing the request.
		try {
			paramName=(contentDisposition.getParameter("name"));
			key = Variables.valueOf(paramName);
		} catch (Exception ignored) {
			log.getLogger().error("0001.0076", new Object[] { contentDisposition.getParameter("name") });
			return;
		}
		
		String append="";
		

		switch (key) {

		case apiName:
			
			String apiName = extractHttpStream(contentObj, append);
			apiName=new String(apiName.getBytes(StandardCharsets.UTF_8),StandardCharsets.UTF_8);
			importerContext.setApiName(apiName);
			break;
		case apiGroupName:
			String apiGroupName = extractHttpStream(contentObj, append);
			apiGroupName=new String(apiGroupName.getBytes(StandardCharsets.UTF_8),StandardCharsets.UTF_8);
			importerContext.setApiGroupName(apiGroupName);
			break;
		case apiVersion:
			String apiVersion = extractHttpStream(contentObj, append);
			importerContext.setApiVersion(apiVersion);
			break;
		case apiDescription:
			String apiDescription = extractHttpStream(contentObj,
					System.getProperty(LINE_SEPARATOR));
			apiDescription=new String(apiDescription.getBytes(StandardCharsets.UTF_8),StandardCharsets.UTF_8);
			importerContext.setApiDescription(apiDescription);
			break;
		case file:
			String fileName = contentDisposition.getParameter("fileName");			
			// The .zip test ignores case. An archive only records where it was unpacked, while any
			// other file is stored as text together with its file name, which convertToObject
			// later uses to derive the type.
			if (fileName.toLowerCase().endsWith(".zip")) {
				try {
					tempPath = extractZipStream(contentObj);
				} catch (IOException e) {
					LOG_RES.logger().errorStackTrace(e.getMessage(), e);
					throw new BadRequestException(
							LOG_RES.newMessage("0001.0025", new Object[] { e.getMessage() }).getMessage(), e);
				}
				importerContext.setExtractedFileLocation(tempPath);
			} else {
				String apiDefinition = extractHttpStream(contentObj,
						System.getProperty(LINE_SEPARATOR));
				importerContext.setApiDefinition(apiDefinition);
				importerContext.setFileName(fileName);				
			}
			break;
		case rootFileName:
			rootFileName = extractHttpStream(contentObj, append);
			rootFileName=new String(rootFileName.getBytes(StandardCharsets.UTF_8),StandardCharsets.UTF_8);
			importerContext.setRootFileName(rootFileName);			
			break;
		case type:
			String apiType = extractHttpStream(contentObj, append);
			importerContext.setType(apiType);
			break;
		case policies:
			String policies = extractHttpStream(contentObj, append);
			
			// Values are split on commas and not trimmed: "a, b" yields "a" and " b". An empty
			// part yields a list holding one empty string.
			String enforcementDetails[] = policies.split(",");

			ArrayList<String> arraylist = new ArrayList<>();
			Collections.addAll(arraylist, enforcementDetails);

			importerContext.setEnforcedBy(arraylist);
			break;
		case teams:
			String teamsStr = extractHttpStream(contentObj, append);
			// An empty teams part adds no team.
			if (CollectionUtils.eitherNullOrEmpty(teamsStr)) {
				break;
			}
			addTeamsToImporterCtx(importerContext, teamsStr);
			break;
		// Only nativeEndpointURL reaches this branch, because names outside the enum already
		// returned above.
		default:
			log.getLogger().debugString(String.format("Invalid key found: %s", paramName));
			break;
		}
	}

	private void addTeamsToImporterCtx(ImporterContext importerContext, String teamsStr) {
		// Each comma-separated token becomes a Team with only its id set, added to the context's
		// existing team list. For example, "t1,t2" adds two teams.
		String teams[] = teamsStr.split(",");
		for (String teamStr : teams) {
			Team team = new Team();
			team.setId(teamStr);
			importerContext.getTeams().add(team);
		}
	}

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
		
		LOG_RES.logger().traceString("Processing the policy create/update request for Apis.");
		ImporterContext importerContext = new ImporterContext();

		Object contentStream = IDataUtil.get(pipelineCursor, CONTENT_STREAM);
		String url = IDataUtil.getString(pipelineCursor, URL);
		IData apiDefinitionAsDocument = IDataUtil.getIData(pipelineCursor, API_DEFINITION);
		String apiVersion = IDataUtil.getString(pipelineCursor, API_VERSION);
		String apiName = IDataUtil.getString(pipelineCursor, API_NAME);
		String apiDescription = IDataUtil.getString(pipelineCursor, API_DESCRIPTION);
		String apiGroupName = IDataUtil.getString(pipelineCursor, API_GROUP_NAME);
		String apiIcon = IDataUtil.getString(pipelineCursor, API_ICON);
		String apiType = IDataUtil.getString(pipelineCursor, TYPE);
		String maturityState = IDataUtil.getString(pipelineCursor, "maturityState");
		String apiGroups[] = IDataUtil.getStringArray(pipelineCursor, API_GROUPS);
		IData authorizationValue = IDataUtil.getIData(pipelineCursor, AUTHORIZATIONVALUE);
		IData gatewayEndpointsIData = IDataUtil.getIData(pipelineCursor, "gatewayEndpoints");
		// tracingEnabled defaults to false when the pipeline has no such field.
		importerContext.setTracingEnabled(IDataUtil.getBoolean(pipelineCursor, "tracingEnabled", false));
		
		String enforcementDetails[] = IDataUtil.getStringArray(pipelineCursor, POLICIES);
		String documents[] = IDataUtil.getStringArray(pipelineCursor, "apiDocuments");
		IData teamsIdataArray[] = IDataUtil.getIDataArray(pipelineCursor, "teams");
		IData scopesIDataArray[] = IDataUtil.getIDataArray(pipelineCursor, SCOPES);
		
		// Scopes are read in every input mode. A scope without policies gets an empty list rather
		// than null.
		if (scopesIDataArray != null) {
			for (IData idata : scopesIDataArray) {
				IDataCursor cursor = idata.getCursor();
				String scopeName = IDataUtil.getString(cursor, "name");
				String oAuth2ScopeName = IDataUtil.getString(cursor, "oAuth2ScopeName");
				String description = IDataUtil.getString(cursor, "description");
				String policies[] = IDataUtil.getStringArray(cursor, POLICIES);
				Boolean mashedUpAPI = IDataUtil.getBoolean(cursor, "mashedUpAPI", false);
				Scope scope = new Scope();
				scope.setName(scopeName);
				scope.setoAuth2ScopeName(oAuth2ScopeName);
				scope.setDescription(description);
				scope.setPolicies(policies != null ? Arrays.asList(policies) : new ArrayList<String>());
				scope.setMashedUpAPI(mashedUpAPI);
				importerContext.getScopes().add(scope);
			}
		}
		
		// The mock service, type and maturity state are set before the input mode is chosen, so
		// they apply to both modes.
		setMockAttributes(pipelineCursor, importerContext);
		
		importerContext.setType(apiType);
		importerContext.setMaturityState(maturityState);
		
		if (apiGroups != null) {
			ArrayList<String> arraylist = new ArrayList<>();
			Collections.addAll(arraylist, apiGroups);
			importerContext.setApiGroups(arraylist);
		}
		if (gatewayEndpointsIData != null) {
			IDataMap gatewayEndpointsIDataMap = new IDataMap(
					gatewayEndpointsIData);
			Map<String, String> gatewayEndpoints = new HashMap<>();
			// Every endpoint value is cast to String, so a non-string value fails with
			// ClassCastException.
			for (Map.Entry<String, Object> gatewayEndpointEntry : gatewayEndpointsIDataMap
					.entrySet()) {
				gatewayEndpoints.put(gatewayEndpointEntry.getKey(),
						(String) gatewayEndpointEntry.getValue());
			}
			importerContext.setGatewayEndpoints(gatewayEndpoints);
		}

		try {

			// The multipart path runs only when neither url nor apiDefinition is given. When both
			// are given, url wins, because apiDefinition is read only when url is null.
			if ((url == null) && (apiDefinitionAsDocument == null)) {
				
				if (contentStream == null) {
					LocalizedMessage msg = new LocalizedMessage("0001.0005", LOG_RES.bundleName(),
							getClass().getClassLoader());

					LOG_RES.logger().error("0001.0005");

					throw new BadRequestException(msg.getMessage());
				}

				IData mimeSrvcInput = IDataFactory.create();
				IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();
				IDataUtil.put(mimeSrvcInputCursor, INPUT, contentStream);

				// The service manager is looked up once from the bean registry and then kept in
				// the inherited field.
				if(service == null) {
					service = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
				}
				IData responseIData = service.doInvoke(APIGATEWAY_INTERNAL_ESB_SERVICES, CREATE_MIME_DATA,
						mimeSrvcInput);
				IDataCursor cursor = responseIData.getCursor();
				Object mimeData = IDataUtil.get(cursor, MIME_DATA);
				// If numParts is missing it defaults to -1, so the loop does not run and no part
				// is applied.
				int numParts = IDataUtil.getInt(cursor, NUM_PARTS, -1);
				LOG_RES.logger().debugString(() -> "Number of parts in the received multipart request " + numParts);
				// Parts are fetched one at a time by index from the same mimeData and applied to
				// the context in index order.
				for (int index = 0; index < numParts; index++) {
					IData extractContentInput = IDataFactory.create();
					IDataCursor extractContentCursor = extractContentInput.getCursor();
					IDataUtil.put(extractContentCursor, INDEX, index);
					IDataUtil.put(extractContentCursor, MIME_DATA, mimeData);
					IData idata = service.doInvoke(APIGATEWAY_INTERNAL_ESB_SERVICES, EXTRACT_CONTENT,
							extractContentInput);
					setToContext(idata, importerContext);
				}

				// The type is derived after all parts are read. The source is the uploaded file's
				// name, or else the root file name when one is set, or else the literal ".wsdl".
				// For example, a zip upload with a rootFileName part takes its type from that root
				// file's extension.
				String fileName = "";
				if (importerContext.getFileName() != null) {
					fileName = importerContext.getFileName();
				} else {
					fileName = importerContext.isRootFileName() ? importerContext.getRootFileName() : ".wsdl";
				}
				importerContext.setType(importerContext.checkExtension(fileName, log));
			} else {
				String apiDefinition = null;
				if (url == null) {
					// An inline definition document is turned back into a JSON string before it is
					// stored as the API definition.
					apiDefinition = documentToJsonString(apiDefinitionAsDocument);
					importerContext.setApiDefinition(apiDefinition);
					LOG_RES.logger().traceString("Request from scratch: done setting contentStream");
				} else {				
					importerContext.setUrl(url);

					if (authorizationValue != null) {
						IDataCursor authorizationValueCursor = authorizationValue.getCursor();

						String keyName = IDataUtil.getString(authorizationValueCursor, KEY_NAME);
						String value = IDataUtil.getString(authorizationValueCursor, VALUE);
						String type = IDataUtil.getString(authorizationValueCursor, TYPE);

						// All three authorization fields are required. A missing one is passed to
						// logAndThrowException with the "badRequest" category.
						if (keyName == null || value == null || type == null) {
							log.logAndThrowException("0001.0021", new Object[] { "POST" }, "info", "badRequest");
						}
						// The type read from the pipeline chooses the class: "openapi" uses the
						// swagger-parser v3 AuthorizationValue, and every other type uses the
						// io.swagger.models.auth one.
						if("openapi".equals(importerContext.getType())) {
							importerContext.setAuthorizationValueOpenApi(new AuthorizationValue(keyName,value,type));
						}
						else {
							importerContext.setAuthorizationValue(new io.swagger.models.auth.AuthorizationValue(keyName, value, type));
						}
						authorizationValueCursor.destroy();
					}
					LOG_RES.logger().traceString("Request from url: done setting url");
				}
				// Policies, documents, names, icon and teams are copied from pipeline fields only
				// in the URL and document modes; in multipart mode they come from the parts.
				if (enforcementDetails != null) {
					ArrayList<String> arraylist = new ArrayList<>();
					Collections.addAll(arraylist, enforcementDetails);
					importerContext.setEnforcedBy(arraylist);
				}
				
				if (documents != null) {
					ArrayList<String> arraylist = new ArrayList<>();
					Collections.addAll(arraylist, documents);
					importerContext.setApiDocuments(arraylist);
				}
				importerContext.setApiDescription(apiDescription);
				importerContext.setApiName(apiName);
				importerContext.setApiVersion(apiVersion);
				importerContext.setApiGroupName(apiGroupName);
				importerContext.setApiIcon(apiIcon);
				// A team that fails to map is logged but does not fail the request. Teams mapped
				// before the failure stay in the context, and the teams after it are not read.
				if (teamsIdataArray != null && teamsIdataArray.length > 0) {
					try {
						for (IData teamIdata : teamsIdataArray) {
							String json = CommonUtils.documentToJsonString(teamIdata);
							ObjectMapper objectMapper = new ObjectMapper();
							Team team = objectMapper.readValue(json, Team.class);
							importerContext.getTeams().add(team);
						}
					} catch (Exception e) {
						LOG_RES.logger().errorStackTrace(e.getMessage(), e);
					}
				}
			}

		} catch (BadRequestException e) {
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
			throw new BadRequestException(e);
		} catch (Exception e) {
			LocalizedMessage msg;
			msg = LOG_RES.newMessage("0001.0002", new Object[] { e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw e;
		}
		return importerContext;
	}

	protected void setMockAttributes(IDataCursor pipelineCursor, ImporterContext importerContext) {
		// Nothing is set when the pipeline has no mockService document.
		IData mockService = IDataUtil.getIData(pipelineCursor, "mockService");
		if(mockService !=null) {
			MockService service = new MockService();
			IDataCursor mockServiceCursor = mockService.getCursor();
			String runAsUser = IDataUtil.getString(mockServiceCursor, "runAsUser");
			String esbService = IDataUtil.getString(mockServiceCursor, "service");
			boolean enableMock = IDataUtil.getBoolean(mockServiceCursor, "enableMock");
			
			service.setRunAsUser(runAsUser);
			service.setService(esbService);
			service.setEnableMock(enableMock);
			
			importerContext.setMockService( service );
		}
	}
	
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		APIResponse response = (APIResponse) object;

		ObjectMapper mapper = new ObjectMapper();

		// Null fields are left out and map entries are sorted by key, so equal responses give
		// identical JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
		String apiResponsePayload = null;
		try {
			apiResponsePayload = mapper.writeValueAsString(response);
			IData apiResponseOutput = jsonStringToDocument(apiResponsePayload);
			IData api = IDataUtil.getIData(apiResponseOutput.getCursor(), "api");
			// referencedFiles and baseWsdlUri are removed from the nested document after
			// conversion, so the serialized model keeps them.
			if (api != null) {
				// Leave "referencedFiles" and "baseWsdlUri" out of the returned API
				IDataUtil.remove(api.getCursor(), "referencedFiles");
				IData apiDefinition = IDataUtil.getIData(api.getCursor(), "apiDefinition");
				IDataUtil.remove(apiDefinition.getCursor(), "baseWsdlUri");
			}
			// The payload is put into the pipeline before the status is checked, so callers that
			// catch the exceptions below still find it there.
			IDataUtil.put(pipelineCursor, API_RESPONSE, apiResponseOutput);
			
			// NOT_FOUND maps to NotFoundException and BAD_REQUEST to BadRequestException. ERROR
			// maps to a plain Exception, or to EnforcementValidationException when a reason is
			// present, with that reason cast to List. Any other status returns normally.
			if (response.getResponseStatus() == APIResponse.ResponseStatus.NOT_FOUND) {				
				throw new NotFoundException(response.getErrorReason());
			}
			else if (response.getResponseStatus() == APIResponse.ResponseStatus.BAD_REQUEST) {				
				throw new BadRequestException(response.getErrorReason());			
			} 
			else if (response.getResponseStatus() == APIResponse.ResponseStatus.ERROR) {
				if(response.getReason() == null) {
					throw new Exception(response.getErrorReason());
				}
				else {
					throw new EnforcementValidationException(response.getErrorReason(), (List) response.getReason());
				}
			}
			else {
				return;
			}
		} catch (JsonGenerationException | JsonMappingException e) {
			LOG_RES.logger().error("0001.0002", new Object[] { e.getMessage() }, e.getCause());
			throw e;
		}
	}

	@Override
	public void convertToIDataArray(Object objects[], IDataCursor pipelineCursor) throws Exception {
		// These literals match empty collections only in Jackson's compact output and only when a
		// comma follows, so an empty field placed last in its object stays. For example,
		// {"a":1,"policies":[],"b":2} becomes {"a":1,"b":2}.
		final String POLICIES_ARRAY = "\"policies\":[],";
		final String GATEWAY_ENDPOINTS_ARRAY = "\"gatewayEndpoints\":{},";
		final String MICROGATEWAY_ENDPOINTS_ARRAY = "\"microgatewayEndpoints\":[],";
		final String APPMESH_ENDPOINTS_ARRAY = "\"appMeshEndpoints\":[],";
		final String DEPLOYMENTS_ARRAY = "\"deployments\":[],";
		// The result array has the same length and order as the input, with one document per
		// response.
		IData apiDataArr[] = new IData[objects.length];
		int i = 0;
		ObjectMapper mapper = new ObjectMapper();
		for (Object object : objects) {
			APIResponse response = (APIResponse) object;
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			String inputJsonString = mapper.writeValueAsString(response);
			inputJsonString = inputJsonString.replace(POLICIES_ARRAY, "");
			inputJsonString = inputJsonString.replace(GATEWAY_ENDPOINTS_ARRAY, "");
			inputJsonString = inputJsonString.replace(MICROGATEWAY_ENDPOINTS_ARRAY, "");
			inputJsonString = inputJsonString.replace(APPMESH_ENDPOINTS_ARRAY, "");
			inputJsonString = inputJsonString.replace(DEPLOYMENTS_ARRAY, "");
			apiDataArr[i] = jsonStringToDocument(inputJsonString);
			IData apiElement = IDataUtil.getIData(apiDataArr[i].getCursor(), "api");
			if (apiElement != null) {
				// gatewayEndpoints is removed from each api element even when it is not empty; the
				// literal removal above only handled the empty case.
				IDataUtil.remove(apiElement.getCursor(), "gatewayEndpoints");
			}
			i++;
		}
		LOG_RES.logger().traceString("Convert to IData array is done");
		IDataUtil.put(pipelineCursor, API_RESPONSE, apiDataArr);
	}
	
	/**
	 * This method and the three after it serialize their input without nulls and put the resulting
	 * document under their own key. Errors are logged and swallowed, and the key is then left
	 * unset in the pipeline.
	 */
	public void convertPolicyEnforcementsToIdata(PolicyEnforcementsWrapper wrapper, IDataCursor pipelineCursor) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String apiResponsePayload = null;
        try {
            apiResponsePayload = mapper.writeValueAsString(wrapper);
            IData apiResponseOutput = jsonStringToDocument(apiResponsePayload);
            IDataUtil.put(pipelineCursor, POLICY_ENFORCEMENTS, apiResponseOutput);
        } catch (Exception e) {
            LOG_RES.logger().error("0001.0002", new Object[] { e.getMessage() }, e.getCause());
        }
    }

    public void convertScopeResourceIndexToIdata(List<ScopeResourceIndex> scopeList, IDataCursor pipelineCursor) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String apiResponsePayload = null;
        try {
            apiResponsePayload = mapper.writeValueAsString(scopeList);
            IData apiResponseOutput = jsonStringToDocument(apiResponsePayload);
            IDataUtil.put(pipelineCursor, SCOPE_REFERENCES, apiResponseOutput);
        } catch (Exception e) {
            LOG_RES.logger().error("0001.0002", new Object[] { e.getMessage() }, e.getCause());
        }
    }

    public void convertPoliciesToIdata(Collection<String> globalPolicyIds, IDataCursor pipelineCursor) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String apiResponsePayload = null;
        try {
            apiResponsePayload = mapper.writeValueAsString(globalPolicyIds);
            IData apiResponseOutput = jsonStringToDocument(apiResponsePayload);
            IDataUtil.put(pipelineCursor, GLOBAL_POLICIES, apiResponseOutput);
        } catch (Exception e) {
            LOG_RES.logger().error("0001.0002", new Object[] { e.getMessage() }, e.getCause());
        }
    }

    public void convertPolicyEnforcementInfoToIdata(EnforcementInfo enforcementInfo, IDataCursor pipelineCursor) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String apiResponsePayload = null;
        try {
            // Only the enforcements of the info object are serialized, not the whole object.
            apiResponsePayload = mapper.writeValueAsString(enforcementInfo.getEnforcements());
            IData apiResponseOutput = jsonStringToDocument(apiResponsePayload);
            IDataUtil.put(pipelineCursor, ENFORCEMENTS, apiResponseOutput);
        } catch (Exception e) {
            LOG_RES.logger().error("0001.0002", new Object[] { e.getMessage() }, e.getCause());
        }
    }
}
