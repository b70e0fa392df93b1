package com.zallador.apigateway.deployer.abe;

import com.zallador.apigateway.deployer.abe.logger.GatewayABELogger;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Logger;

/**
 * Coder for the archive call: sends the "data" string as the request body and treats the response
 * as a zip to extract into destDir.
 */
public class ArchiveServiceEncoder extends Coder {

	private static Logger logger = GatewayABELogger.getGatewayLogger(ArchiveServiceEncoder.class).getLogger();
	private String destDir = null;

	public ArchiveServiceEncoder(String destDir) {
		this.destDir = destDir;
	}

	@Override
	public String getContentType() {
		// The body is a JSON string, so the JSON content type is used.
		return new JSONCoder().getContentType();
	}

	/**
	 * Method to encode the IData passed to the remote server. Writes the string in
	 * the field called data as is, or encodes the whole IData in binary form when
	 * that field is missing
	 */
	@Override
	public void encode(OutputStream os, Values data) throws IOException, InvalidDatatypeException {
		String jsonData = IDataUtil.getString(data.getCursor(), "data");
		if (jsonData != null) {
			// The bytes use the platform default charset.
			os.write(jsonData.getBytes(Charset.defaultCharset()));
		} else {
			RPCBinCoder2 coder = new RPCBinCoder2();
			coder.encode(os, Values.use(data));

		}
	}

	/**
	 * Method that unzips the inputStream to the destination folder and return empty
	 * IData
	 */
	@Override
	public Values decode(InputStream is) throws IOException, InvalidDatatypeException {

		try {
			// Extraction must come first, because the report and ACDL checks below read the
			// extracted files.
			FileUtils.unzip(is, destDir);
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw e;
		}
		
		/**
		 * Log the export report generated 
		 */
		if(logger.isDebugEnabled()) {
			// Only when debug is on; a missing report then throws FileNotFoundException.
			File reportFile = new File(destDir + "/ExportReport.json");
			String fileContent = FileUtils.getFileContent(new FileInputStream(reportFile));
			logger.debug("Result of export \n" +fileContent);
		}

		// Without the ACDL the call fails even though the files were extracted, and those files
		// stay in place.
		File file = new File(destDir + "/APIGatewayAssets.acdl");
		if (!file.exists()) {
			logger.error("ACDL file not found.");
			throw new RuntimeException("The archive from the target API Gateway does not contain the ACDL");
		}

		// The result is an empty IData; the output is the extracted files.
		return Values.use(IDataFactory.create());
	}
}
