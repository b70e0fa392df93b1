/*
 * Holds an S3 location (bucket, region, folder, object) and the access and secret keys used to
 * reach it. Callers fill it either through the public no-argument constructor and setters or
 * through the nested builder. The builder collects values in its own fields, and build() passes
 * itself to the private constructor, which copies each value across. Later changes to the builder
 * therefore do not affect objects already built. Nothing here checks for missing values, so every
 * field may stay null.
 */
package com.zallador.apigateway.cloud.aws.s3.model;

import com.amazonaws.regions.Regions;

public final class AwsCredentials {
    private String awsAccessKey;
    private String awsBucketName;
    private Regions awsBucketRegion;
    private String awsFolderName;
    private String awsObjectName;
    private String awsSecretKey;

    /**
     * Each setter returns the builder itself so calls can be chained, for example new
     * Builder().setAwsBucketName(b).setAwsObjectName(o).build().
     */
    public static class Builder {
        private String awsAccessKey;
        private String awsBucketName;
        private Regions awsBucketRegion;
        private String awsFolderName;
        private String awsObjectName;
        private String awsSecretKey;

        /**
         * Each call creates a fresh AwsCredentials from the values set so far, and any value never
         * set arrives as null.
         */
        public final AwsCredentials build() {
            return new AwsCredentials(this);
        }

        public final String getAwsAccessKey() {
            return this.awsAccessKey;
        }

        public final String getAwsBucketName() {
            return this.awsBucketName;
        }

        public final Regions getAwsBucketRegion() {
            return this.awsBucketRegion;
        }

        public String getAwsFolderName() {
			return awsFolderName;
		}

		public final String getAwsObjectName() {
            return this.awsObjectName;
        }

        public final String getAwsSecretKey() {
            return this.awsSecretKey;
        }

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

    @Override
	public String toString() {
		// The access and secret keys never appear in the text. A null key prints as "null" and any
		// non-null key prints as "****", so a log shows whether a key is set without revealing it.
		return "AwsCredentials [awsAccessKey=" + (awsAccessKey == null ? null : "****") + ", awsBucketName=" + awsBucketName
				+ ", awsBucketRegion=" + awsBucketRegion + ", awsFolderName=" + awsFolderName + ", awsObjectName="
				+ awsObjectName + ", awsSecretKey=" + (awsSecretKey == null ? null : "****") + "]";
	}


	/**
	 * Public so that callers such as FixManagement can fill the object step by step through the
	 * setters.
	 */
	public AwsCredentials() {
    }

    /**
     * Copies all six builder values through this class's setters. Each call sets a separate field,
     * so the order of the calls does not matter.
     */
    private AwsCredentials(Builder builder) {
    	this.setAwsAccessKey(builder.getAwsAccessKey());
        this.setAwsSecretKey(builder.getAwsSecretKey());
        this.setAwsBucketName(builder.getAwsBucketName());
        this.setAwsObjectName(builder.getAwsObjectName());
        this.setAwsBucketRegion(builder.getAwsBucketRegion());
        this.setAwsFolderName(builder.getAwsFolderName());
    }

    public String getAwsAccessKey() {
        return this.awsAccessKey;
    }

    public String getAwsBucketName() {
        return this.awsBucketName;
    }

    public Regions getAwsBucketRegion() {
        return this.awsBucketRegion;
    }

    public String getAwsFolderName() {
		return awsFolderName;
	}

	public String getAwsObjectName() {
        return this.awsObjectName;
    }

    public String getAwsSecretKey() {
        return this.awsSecretKey;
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
}
