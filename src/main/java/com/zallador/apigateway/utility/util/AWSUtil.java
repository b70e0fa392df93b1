/*
 * Builds AwsCredentials for S3 access from a key=value file, conf/gateway-s3-repo.cnf, under the
 * process's working directory, combined with the bucket and folder the caller passes.
 */
package com.zallador.apigateway.utility.util;

import com.amazonaws.regions.Regions;
import com.zallador.apigateway.cloud.Constants;
import com.zallador.apigateway.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.cloud.storage.utils.FileReader;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class AWSUtil {
    private AWSUtil() {
    }
    /*
     * Fetches necessary details to access AWS S3 for a given configuration file and directory name.
     */
    public static AwsCredentials getAWSS3Credentials(String bucket, String dirName) throws FileParsingException {
        //Resolve relative path
        Path parent = Paths.get("").toAbsolutePath();
        // The path is resolved against the current working directory, so a process started in
        // /opt/gw reads /opt/gw/conf/gateway-s3-repo.cnf.
        String s3ConfigurationFile = parent + "/conf/gateway-s3-repo.cnf";
        System.out.println("S3 repo cnf Path: " + s3ConfigurationFile);
        FileReader reader = new FileReader(s3ConfigurationFile);
        Map<String, String> configCredentials = reader.readDelimitedFile("=");
        // A non-null bucket argument overrides the file's bucket entry; null falls back to the
        // file.
        String awsBucketName = bucket != null ? bucket : configCredentials.get("bucket");
        String awsRegion = configCredentials.get("region");
        String awsAccessKey = configCredentials.get(Constants.KEYWORD_ACCESS_KEY);
        String awsSecretKey = configCredentials.get(Constants.KEYWORD_SECRET_KEY);
        // The folder name comes only from the argument, never from the file.
        String awsFolderName = dirName;
        // Regions.fromName must match a known region name, so a missing or misspelled region entry
        // fails here rather than later when S3 is used.
        return new AwsCredentials.Builder().setAwsAccessKey(awsAccessKey).setAwsBucketName(awsBucketName).setAwsSecretKey(awsSecretKey)
                .setAwsFolderName(awsFolderName).setAwsBucketRegion(Regions.fromName(awsRegion)).build();
    }
}
