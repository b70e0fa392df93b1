/*
 * Holds the gateway's Kerberos configuration as one persisted document: realm and KDC overrides, a
 * configuration file's name and text, and a subject-credentials flag, all as Strings. The id is
 * fixed, and the setters for id, directory and full path discard their input, so those values
 * always come from this class. The full file path joins a fixed relative directory with the stored
 * file name, and accept hands the object to a ModelVisitor.
 */
package com.zallador.apigateway.api.model.administration;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.annotation.Validator;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The index name keeps its {0} placeholder literally; this class does not expand it.
 */
@Document(indexName = "gateway_{0}", typeName = "kerberossettings")
public class KerberosSettings implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity {
    /**
     * Relative path ending in a slash, so the file name is appended with no extra separator.
     */
    private static final String kerberosConfigFileLoc = "packages/WmAPIGateway/config/resources/security/";

    /**
     * Set only by this initializer, so every instance reports the same entity id.
     */
    @Id
    @ApiModelProperty(hidden = true)
    private String id = "kerberosSettings";

    @ApiModelProperty(value = "The domain name of the Kerberos server. " +
                                "If kerberosRealm is set, it overrides the realm specified in the provided configuration file.")
    private String kerberosRealm;
    @ApiModelProperty(value = "The host name of the machine on which the Key Distribution Center (KDC) resides. " +
                              "If kerberosKDC is set, it overrrides the default KDC specified in the provided configuration file.")
    private String kerberosKDC;
    @ApiModelProperty(value = "The name of the Kerberos configuration file to be stored and maintained in API Gateway.")
    @Validator(type = ValidatorType.FILENAME)
    private String kerberosConfigFileName;
    @ApiModelProperty(value = "The contents of the Kerberos configuration file conforming to the specification. " +
                              "If you do not want the default KDC and realm values from this configuration file to be overridden, " +
                              "then do not set values for the kerberosRealm and kerberosKDC properties. It contains the Kerberos configuration information, " +
                              "including the Kerberos realm, locations of KDCs, defaults for the current realm and for Kerberos applications, " +
                              "and the host names, Kerberos realms mappings and encryption algorithms. " +
                              "The full specification details of the Kerberos configuration file can be found in https://linux.die.net/man/5/krb5.conf.")
    private String kerberosConfigContents;
    @ApiModelProperty(value = "Indicates whether the Kerberos v5 Generic Security Services (GSS) mechanism should be used to obtain credentials from an existing subject.")
    private String useSubjectCreds;
    
    /**
     * Excluded from JSON and Swagger, and defaults to "".
     */
    @ApiModelProperty(hidden = true)
    @com.fasterxml.jackson.annotation.JsonIgnore
    private String caller = "";

    public String getKerberosRealm() {
        return kerberosRealm;
    }

    public void setKerberosRealm(String kerberosRealm) {
        this.kerberosRealm = kerberosRealm;
    }

    public String getKerberosKDC() {
        return kerberosKDC;
    }

    public void setKerberosKDC(String kerberosKDC) {
        this.kerberosKDC = kerberosKDC;
    }

    public String getKerberosConfigFileName() {
        return kerberosConfigFileName;
    }

    public void setKerberosConfigFileName(String kerberosConfig) {
        this.kerberosConfigFileName = kerberosConfig;
    }
    

    public String getKerberosConfigContents() {
		return kerberosConfigContents;
	}

	public void setKerberosConfigContents(String kerberosConfigContents) {
		this.kerberosConfigContents = kerberosConfigContents;
	}

	public String getUseSubjectCreds() {
        return useSubjectCreds;
    }

    public void setUseSubjectCreds(String useSubjectCreds) {
        this.useSubjectCreds = useSubjectCreds;
    }

    /**
     * These getters carry the Jackson 1 (codehaus) JsonIgnore, which only a Jackson 1 mapper
     * honours, whereas the caller field uses the Jackson 2 (fasterxml) annotation.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getKerberosConfigFileLoc() {
        return kerberosConfigFileLoc;
    }
    
    /**
     * Empty body: the argument is discarded and the getter keeps returning the constant directory.
     */
    public void setKerberosConfigFileLoc(String fileLoc) {
    	
    }
    
    @JsonIgnore
    @ApiModelProperty(hidden = true)
	public String getKerberosConfigFileFullLoc() {
		// For a file name of krb5.conf this gives the directory constant followed by krb5.conf;
		// with no file name set, string concatenation appends the text "null".
		return getKerberosConfigFileLoc() + getKerberosConfigFileName();
	}
	
	@JsonIgnore
    @ApiModelProperty(hidden = true)
	public String getEntityId() {
		return id;
	}

	/**
	 * Ignores its argument, so the fixed id cannot be overwritten.
	 */
	public void setEntityId(String id) {
		
	}

	/**
	 * Ignores its argument; the full path is always recomputed from the directory and the file
	 * name.
	 */
	public void setKerberosConfigFileFullLoc(String fileFullPath) {
		
	}
	
    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    /**
     * Passes this object to the visitor's visit method; any exception it throws propagates
     * unchanged.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }
}
