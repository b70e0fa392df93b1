/*
 * Reads, writes and checks the existence of a single blob in Azure Blob Storage, with the account,
 * key, container and blob name all taken from an AzureCredentials object. Each public method first
 * calls getBlobClient, which builds a new service client from a shared-key credential and the
 * account endpoint, so no connection state is kept between calls. Downloads are buffered fully in
 * memory, and uploads go through a temporary file written by FileUtils.
 */
package com.zallador.apigateway.cloud.azure.blob.utils;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.zallador.apigateway.cloud.azure.blob.model.AzureCredentials;
import com.zallador.apigateway.cloud.fixmanagement.FixManagementConstants;
import com.zallador.apigateway.cloud.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class AzureBlobClient {

	private static final String BLOB_ENDPOINT = "https://%s.blob.core.windows.net";
	private static final Logger LOGGER = Logger.getLogger(AzureBlobClient.class.getName());

	public OutputStream downloadSanityReport(AzureCredentials azureCredentials) {
		BlobClient blobClient = getBlobClient(azureCredentials);

		// The blob's reported size pre-sizes the buffer so it need not grow while the stream is
		// copied in; the long size is cast to int first.
		int dataSize = (int) blobClient.getProperties().getBlobSize();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(dataSize);

		blobClient.downloadStream(outputStream);
		try {
			// Closing a ByteArrayOutputStream has no effect on its contents, so the returned
			// stream still holds every downloaded byte.
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputStream;
	}

	public boolean uploadSanityReport(AzureCredentials azureCredentials, String sanityData) {
		BlobClient blobClient = getBlobClient(azureCredentials);

		// The report text is first written to a file under the sanity temporary folder because the
		// upload call reads from a file path.
		String filePath = FileUtils.saveInTemporaryLocation(sanityData, FixManagementConstants.SANITY_MANAGEMENT_TEMPORARY_LOCATION);
		try {
			// The argument true overwrites any existing blob with the same name instead of
			// failing.
			blobClient.uploadFromFile(filePath, true);

		} catch (final UncheckedIOException uncheckedIOException) {
			LOGGER.info("Unchecked I/O Exception while uploading sanity report to azure blob: " + uncheckedIOException.getMessage());
			return false;
		} catch (final RuntimeException runtimeException) {
			LOGGER.info("Error while uploading sanity report to azure blob: " + runtimeException.getMessage());

			return false;
		}

		return true;
	}

	public boolean isBlobExists(AzureCredentials azureCredentials) {
		BlobClient blobClient = getBlobClient(azureCredentials);
		return blobClient.exists();

	}

	/**
	 * Builds the credential, endpoint, service client and container client anew on every call,
	 * then returns a client for the blob named by getFileName.
	 */
	private BlobClient getBlobClient(AzureCredentials azureCredentials) {
		StorageSharedKeyCredential credential = new StorageSharedKeyCredential(azureCredentials.getAccountName(),
				azureCredentials.getAccountKey());
		String endpoint = String.format(Locale.ROOT, BLOB_ENDPOINT, azureCredentials.getAccountName());
		BlobServiceClient storageClient = new BlobServiceClientBuilder().endpoint(endpoint).credential(credential)
				.buildClient();

		BlobContainerClient blobContainerClient = storageClient
				.getBlobContainerClient(azureCredentials.getContainerName());
		return blobContainerClient.getBlobClient(azureCredentials.getFileName());
	}

}
