/*
 * Holds the settings for one S3 operation: the access and secret keys, the bucket name and region,
 * a folder inside the bucket and an object name. Instances come either from the public no-argument
 * constructor, which leaves every field null, or from the nested Builder, whose build copies its
 * current six values into a new object. The object stays mutable, so callers adjust fields after
 * building, as the backup and restore manager does with the folder and the object name.
 */
package com.zallador.apigateway.utility.cloud.aws.s3.model;

import com.amazonaws.regions.Regions;

/**
 * This class is used to hold the AWS S3 credentials
 */
public final class AwsCredentials {
    private String awsAccessKey;
    private String awsBucketName;
    /**
     * An AWS SDK Regions constant rather than a raw string; the manager converts the configured
     * name with Regions.fromName.
     */
    private Regions awsBucketRegion;
    /**
     * Folder within the bucket, taken from the configuration according to the request type; null
     * when the type is unknown.
     */
    private String awsFolderName;
    /**
     * Set after building by restore, from the request's source.
     */
    private String awsObjectName;
    private String awsSecretKey;

    /**
     * Empty Constructor for AWSCredentials with a builder pattern.
     */
    public AwsCredentials() {

    }

    /**
     * Constructor to support Builder pattern.
     * 
     * @param builder
     */
    private AwsCredentials(Builder builder) {
        // Copies each builder field through the setters; later builder changes do not affect this
        // instance, since the copied values are strings and an enum constant.
        this.setAwsAccessKey(builder.getAwsAccessKey());
        this.setAwsSecretKey(builder.getAwsSecretKey());
        this.setAwsBucketName(builder.getAwsBucketName());
        this.setAwsObjectName(builder.getAwsObjectName());
        this.setAwsBucketRegion(builder.getAwsBucketRegion());
        this.setAwsFolderName(builder.getAwsFolderName());
    }

    /**
     * Getters and Setters.
     * 
     * @return
     */
    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public String getAwsBucketName() {
        return awsBucketName;
    }

    public Regions getAwsBucketRegion() {
        return awsBucketRegion;
    }

    public String getAwsFolderName() {
        return awsFolderName;
    }

    public String getAwsObjectName() {
        return awsObjectName;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    public void setAwsBucketName(String awsBucketName) {
        this.awsBucketName = awsBucketName;
    }

    public void setAwsBucketRegion(Regions awsBucketRegion) {
        this.awsBucketRegion = awsBucketRegion;
    }

    public void setAwsFolderName(String awsFolderName) {
        this.awsFolderName = awsFolderName;
    }

    public void setAwsObjectName(String awsObjectName) {
        this.awsObjectName = awsObjectName;
    }

    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
    }

    /**
     * This class is used as a builder to support the Builder pattern.
     */
    public static class Builder {

        private String awsAccessKey;
        private String awsBucketName;
        private Regions awsBucketRegion;
        private String awsFolderName;
        private String awsObjectName;
        private String awsSecretKey;

        /**
         * This method is used to build the builder object.
         * 
         * @return
         */
        public final AwsCredentials build() {
            // Each call returns a fresh instance with the builder's current values, so one builder
            // can produce several differing credential objects.
            return new AwsCredentials(this);
        }

        /**
         * Getters and Setters to support the builder pattern.
         */
        public final String getAwsAccessKey() {
            return awsAccessKey;
        }

        public final String getAwsBucketName() {
            return awsBucketName;
        }

        public final Regions getAwsBucketRegion() {
            return awsBucketRegion;
        }

        public String getAwsFolderName() {
            return awsFolderName;
        }

        public final String getAwsObjectName() {
            return awsObjectName;
        }

        public final String getAwsSecretKey() {
            return awsSecretKey;
        }

        /**
         * Each setter stores its value and returns this builder so calls chain; any field never
         * set stays null in the built object.
         */
        public final Builder setAwsAccessKey(String awsAccessKey) {
            this.awsAccessKey = awsAccessKey;
            return this;
        }

        public final Builder setAwsBucketName(String awsBucketName) {
            this.awsBucketName = awsBucketName;
            return this;
        }

        public final Builder setAwsBucketRegion(Regions awsBucketRegion) {
            this.awsBucketRegion = awsBucketRegion;
            return this;
        }

        public final Builder setAwsFolderName(String awsFolderName) {
            this.awsFolderName = awsFolderName;
            return this;
        }

        public final Builder setAwsObjectName(String awsObjectName) {
            this.awsObjectName = awsObjectName;
            return this;
        }

        public final Builder setAwsSecretKey(String awsSecretKey) {
            this.awsSecretKey = awsSecretKey;
            return this;
        }
    }

}
