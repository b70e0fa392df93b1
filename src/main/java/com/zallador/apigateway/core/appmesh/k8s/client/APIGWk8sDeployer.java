/*
 * Injects a microgateway container into a Kubernetes deployment and points that deployment's
 * services at it. deployMicrogatewayWithConfigMap swaps the container into the deployment held by
 * the DeploymentServiceMap, writes a credentials secret and the deployment through the client,
 * pauses, then retargets each service through updateServiceNodePort and createUpdateService.
 * createUpdateService first calls removeServicePorts, so a target port recorded in a service
 * annotation by an earlier deploy is restored before being recorded again. undeploy reverses these
 * steps on the same deployment and services. Service failures are gathered per service and thrown
 * as one AppMeshException once every service has been tried.
 */
package com.zallador.apigateway.core.appmesh.k8s.client;

import com.zallador.apigateway.api.model.appmesh.ConfigMapData;
import com.zallador.apigateway.api.model.appmesh.DeploymentData;
import com.zallador.apigateway.core.appmesh.AppMeshException;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.appmesh.k8s.client.service.DeploymentServiceMap;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ContainerPort;
import io.fabric8.kubernetes.api.model.ContainerPortBuilder;
import io.fabric8.kubernetes.api.model.EnvFromSource;
import io.fabric8.kubernetes.api.model.EnvFromSourceBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.SecretEnvSourceBuilder;
import io.fabric8.kubernetes.api.model.SecretFluent;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentSpec;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class APIGWk8sDeployer {
	
	/**
	 * Deploy writes the current time under this key on the pod template and undeploy removes it.
	 */
	private static String timeStampAnnotation = "appmesh.last.deployment.time";
    /**
     * Second resolution and no zone field, so the value is in the JVM default time zone; it is
     * formatted with Locale.US so the digits do not depend on the host locale.
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(APIGWk8sDeployer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger();
    /**
     * Message key for failed secret or deployment writes; failures on services use "0300.309"
     * instead.
     */
    private static final String LOG_ERROR = "0300.310";
 
    /**
     * Supplies the deployment and its services to both deploy and undeploy; the objects it returns
     * are changed in place and then written back through the client.
     */
    DeploymentServiceMap deploymentMatch;

    KubernetesClient client;

    public APIGWk8sDeployer(DeploymentServiceMap serviceDeploymentMatch, KubernetesClient client) {
    	deploymentMatch = serviceDeploymentMatch;
        this.client = client;
    }
    
    /**
     * The secret is written before the deployment because the new container reads its environment
     * from the secret of the same name. If the map holds no deployment, only the service ports are
     * updated.
     */
    public void deployMicrogatewayWithConfigMap(DeploymentData deploymentData) {
    	
    	deploymentData.validate();
    	
    	ConfigMapData configMapData = deploymentData.getConfigMapData();

    	String namespace = deploymentData.getNamespace();
    	String deploymentName = deploymentData.getDeploymentName();

    	// For example, deployment "orders" gives "sag-orders", which also names the secret below,
    	// so the envFrom reference and the secret line up.
    	String containerName = getMicrogatewayContainerName(deploymentName);
    	log("deployMicrogatewayWithConfigMap: " + deploymentName + ", namespace: " + namespace);
		
    	// The gateway user and password keys are left out here and reach the container only
    	// through the secret.
    	List<EnvVar> envVars = getConfigMapEnvironments(configMapData);
    	
        // The same port is later used as the target port of every service of the deployment.
        ContainerPort containerPort = new ContainerPortBuilder().withContainerPort(configMapData.getPort()).build();
        
        // References the secret built further down by the container's name, so all its data keys
        // become environment variables in the container.
        EnvFromSource secretSource = new EnvFromSourceBuilder().withSecretRef(new SecretEnvSourceBuilder().withName(containerName).build()).build();
        Container container = new ContainerBuilder()
                .withName(containerName)
                .withImage(deploymentData.getDockerImage())
                .withPorts(containerPort)
                .withEnv(envVars)
                .withEnvFrom(secretSource)
                .build();
   
        // This is the object held by the map, not a fresh read from the cluster, so the edits
        // below go into that shared object.
        Deployment deployment = deploymentMatch.getDeployment();
        
        log("Created Deployment: " + deployment);

        // With no deployment, neither the secret nor the deployment is written, but the service
        // update after the pause still runs.
        if (deployment != null) {
        	DeploymentSpec deploymentSpec = deployment.getSpec();
        	// Removing any existing container of the same name first means a repeated deploy
        	// replaces the microgateway container instead of adding a second one.
        	List<Container> existingContainers = deploymentSpec.getTemplate().getSpec().getContainers();
        	// Remove the container if it already exists
        	removeMicrogatewayContainer(deployment);
        	// Add the container for the deployment
        	existingContainers.add(container);
        	
        	ObjectMeta metadata = deployment.getMetadata();
            Map<String, String> annotations = metadata.getAnnotations();
            // A new map is only attached to the deployment at the setAnnotations call further
            // down.
            if (annotations == null) {
                annotations = new HashMap<>();
            }
			// This timestamp annotation will force the deployment to update
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            ObjectMeta templateMeta = deploymentSpec.getTemplate().getMetadata();
            Map<String , String> podTemplateAnnotations = templateMeta.getAnnotations();
    		// Both branches store the date; a freshly created map is attached by the
    		// setAnnotations call below.
    		if (podTemplateAnnotations != null) {
    			podTemplateAnnotations.put(timeStampAnnotation,date);
    		} else {
    			podTemplateAnnotations = new HashMap<>(); 
    			podTemplateAnnotations.put(timeStampAnnotation,date);
    		}
    		templateMeta.setAnnotations(podTemplateAnnotations);
    		// putIfAbsent keeps any value already present; undeploy removes this key again.
    		annotations.putIfAbsent(AppMeshConstants.APP_MESH_MICROGATEWAY_DEPLOYED, "true");
    		metadata.setAnnotations(annotations);
    		
            try  {
            	// Kubernetes secret data must be base64, which encode provides; the two keys match
            	// the ones excluded from the plain environment variables.
            	Secret secret = new SecretBuilder().
            			withApiVersion("v1").
            			withType("namespacedSecret").
            			withNewMetadata().
            			withNamespace(namespace). 
            			withName(containerName).
            			endMetadata().
            			addToData("mcgw_api_gateway_user", encode(configMapData.getGatewayUser())).
            			addToData("mcgw_api_gateway_password", encode(configMapData.getGatewayPassword())).
            			build();
            	// Only the secret name is traced, never its encoded data.
            	logger.traceString(()-> "secret: \n" + secret.getMetadata().getName());
   			    // createOrReplace overwrites a secret left by an earlier deploy of the same
   			    // deployment.
   			    client.secrets().inNamespace(namespace).createOrReplace(secret);
            }
            
            catch (Exception e) {
                // Any failure here, including a null or unencodable credential, ends the deploy
                // before the deployment is written.
                logger.debugString(() -> "Exception occured when storing secret during the deploy action." +
                        "Reason:" + e.getMessage()); 
                // The error carries the API names from the config map data, not the deployment
                // name.
                throw new AppMeshException(APIGWk8sDeployer.class, LOG_ERROR, configMapData.getApiNames(), e.getMessage());
            }
            // Reached only after the secret was stored.
            try {
                // create deployment or update
                client.apps().deployments().inNamespace(namespace).createOrReplace(deployment);
                
            } catch (Exception e) {
                logger.debugString(() -> "Exception occured when updating deployment during the deploy action." +
                        "Reason:" + e.getMessage());
                throw new AppMeshException(APIGWk8sDeployer.class, LOG_ERROR, configMapData.getApiNames(), e.getMessage());
            }

        }
        // update the service port
        try {
            // Waits three seconds before touching services; an interrupt restores the thread's
            // interrupt flag, and the deploy still goes on to the service update.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        	log(e.getMessage());
        	Thread.currentThread().interrupt();
        }
        
        // Keyed by service name; an empty map means every service was updated or needed no change.
        Map<String, Exception> exceptionMap = updateServiceNodePort(configMapData);
        if(!exceptionMap.isEmpty()){
            // For example, one failed service "orders" with message "timeout" gives
            // "\nServiceName: ordersReason: timeout\n".
            StringBuilder exceptionMessage = new StringBuilder("\n");
            for(Map.Entry<String, Exception> entry: exceptionMap.entrySet()){
                String serviceName = entry.getKey();
                Exception value = entry.getValue();
                exceptionMessage.append("ServiceName: ").append(serviceName).append("Reason: ")
                        .append(value.getMessage()).append("\n");
            }
            logger.debugString(() -> "Exception occured when updating deployment during the deploy action." +
                    "Reason:" + exceptionMessage);

            throw new AppMeshException(APIGWk8sDeployer.class, "0300.309", configMapData.getApiNames(),
                    exceptionMessage.toString());
        }
       
    }

	/**
	 * This method encodes the username/password with the charset encoding.
	 * Kubernetes secret expects base64 encoding of username and password.
	 * @param value
	 * @return encoded value
	 * @throws UnsupportedEncodingException
	 */
    private String encode(String value) throws UnsupportedEncodingException {
		// The byte encoding comes from the gateway's charset setting; for example, "admin" as
		// UTF-8 bytes encodes to "YWRtaW4=". A null value throws NullPointerException, which the
		// caller's catch turns into an AppMeshException.
		String charsetEncoding = Utils.getAPIGatewayCharsetEncoding();
		return Base64.getEncoder().encodeToString(value.getBytes(charsetEncoding));
    }
  
    /**
     * Removes the Microgateway container, the deployment markers and the secret,
     * and resets the service ports of the deployment.
     */
    
    public void undeploy() {
       
    	// There is no null check, so undeploy requires the map to hold a deployment.
    	Deployment deployment = deploymentMatch.getDeployment();
    	
        ObjectMeta metadata = deployment.getMetadata();
       
        // Remove the Microgateway container from the deployment
        removeMicrogatewayContainer(deployment);
        
        // remove the microgateway deployed flag
		Map<String, String> annotations = metadata.getAnnotations();
		// With no annotations there is no deployed flag to clear.
		if (annotations != null) {
			annotations.remove(AppMeshConstants.APP_MESH_MICROGATEWAY_DEPLOYED);
		}
        // remove the time stampe annotation
		Map<String, String> podTemplateAnnotations = deployment.getSpec().getTemplate().getMetadata().getAnnotations();
		if (podTemplateAnnotations != null) {
			podTemplateAnnotations.remove(APIGWk8sDeployer.timeStampAnnotation);
		} 
      
		// A failure here throws before the secret is deleted and before any service is restored.
		try {
            // Create or update deployment
			client.apps().deployments().inNamespace(metadata.getNamespace()).createOrReplace(deployment);
        } catch (Exception e) {
            logger.debugString(() -> "Exception occured when updating deployment during the undeploy action." +
                    "Reason:" + e.getMessage());
            throw new AppMeshException(APIGWk8sDeployer.class, LOG_ERROR, metadata.getName(), e.getMessage());
        }
		
		// The secret is identified by name alone; a failed delete is only logged, so the service
		// restore below still runs.
		try {
			//delete Microgateway Secret
			Secret secret =  new SecretBuilder()
        			.withNewMetadata()
        			.withName(getMicrogatewayContainerName(deployment.getMetadata().getName()))
        			.endMetadata()
        			.build();
			client.secrets().inNamespace(metadata.getNamespace()).delete(secret);
		} catch (Exception e) {
			logger.debugStackTrace(()->"Ignoring exception when deleting secret during the undeploy action",e);
		}
		
		// Every service is tried even after a failure, and all failure reasons are collected into
		// one message.
		List<Service> servicesForDeployment = deploymentMatch.getServiceList();
		if(CollectionUtils.neitherNullNorEmpty(servicesForDeployment)) {
			StringBuilder builder = new StringBuilder("");
			for (Service service : servicesForDeployment) {
				try {
					removeServicePorts(service);
			
				} catch (Exception e) {
					logger.debugString(() -> "Exception occured when updating Service during the undeploy action." +
							"Reason:" + e.getMessage());
					builder.append("ServiceName: ").append(service.getMetadata().getName()).append(".")
					.append("Reason: ").append(e.getMessage()).append("\n");
				}
		
			}
			String exception= builder.toString();
            if (!exception.isEmpty()) {
            	// Uses the service-failure key and the deployment name.
            	throw new AppMeshException(APIGWk8sDeployer.class, "0300.309", metadata.getName(), builder);
            }
		}
		
    }
  
   
	/**
	 * Remove the container (if it exists) from the deployment.
	 *
	 * @param deployment - the deployment to be modified
	 */
	private void removeMicrogatewayContainer(Deployment deployment) {
		// Matching ignores case, and only the first matching container is removed.
		ObjectMeta metadata = deployment.getMetadata();
		String deploymentName = metadata.getName();
		String containerName = getMicrogatewayContainerName(deploymentName);
		List<Container> existingContainers = deployment.getSpec().getTemplate().getSpec().getContainers();
		Optional<Container> first = existingContainers.stream()
				.filter(x -> containerName.equalsIgnoreCase(x.getName()))
				.findFirst();
		if (first.isPresent()) {
			logger.debugString(() -> "Removing the Microgateway container that is already present.");
			existingContainers.remove(first.get());
		}
	}
    
    /**
     * Restores the original target ports stored in the service annotations.
     */
    private void removeServicePorts(Service service) {

    	// Restores ports recorded by createUpdateService under "appmesh.serviceport." plus the
    	// port name. For example, port "http" with the annotation
    	// "appmesh.serviceport.http"="8080" gets target port 8080, and the annotation is dropped.
    	// A port without a name looks up the key "appmesh.serviceport.null". A non-numeric stored
    	// value throws NumberFormatException to the caller.
    	List<ServicePort> ports = service.getSpec().getPorts();
    	boolean isModified = false;

    	ObjectMeta serviceMetadata = service.getMetadata();
    	
    	// iterate through the service ports and look for the microgateway annotated ports
    	for(ServicePort port : ports) {
    		// Reads the same annotation map on each pass, so removals from earlier ports are
    		// already visible.
    		Map<String, String> annotations = serviceMetadata.getAnnotations();
    		
    		if (annotations != null) {
    			// Remove the annotation from the Service if it was there

    			// get the service port from the annotation	
    			String annotation_key = AppMeshConstants.APP_MESH_MICROSERVICE_PORT + "." + port.getName();
    			String targetPort = annotations.get(annotation_key);
    			if (targetPort != null) {
    				port.setTargetPort(new IntOrString(Integer.parseInt(targetPort)));
    				annotations.remove(annotation_key);
    				isModified = true;
    			}
    		}
    	}
    	// The service is written only if at least one port was restored, so services without these
    	// annotations cause no write.
    	if(isModified) {
    		// persist the change
    		Service updatedService = client.services().inNamespace(serviceMetadata.getNamespace())
    				.createOrReplace(service);

    		logger.info(AppMeshConstants.LOG_KEY, updatedService);
    	}


    }
    
  
    /**
     * Shared by deploy, undeploy and container removal, so all three agree on the container name
     * and the secret name.
     */
    private String getMicrogatewayContainerName(String deploymentName) {
		return "sag-" + deploymentName;
	} 
    
    /* Look for the services that are associated with the deployment.
     * If a service target port differs from the microgateway port, then change it.
     * Otherwise there is nothing to do
     * 
     */
	private Map<String, Exception> updateServiceNodePort(ConfigMapData configMapData) {
		// Keyed by service name, so two failing services with the same name keep only the last
		// exception.
		Map<String, Exception> exceptions =new HashMap<>();
		List<Service> servicesForDeployment = deploymentMatch.getServiceList();
		if(CollectionUtils.neitherNullNorEmpty(servicesForDeployment)) {
			for (Service service : servicesForDeployment) {
				try {
					createUpdateService(service,configMapData);
				} catch (Exception e) {
					logger.debugString(() -> "Exception occured when updating service during the deploy action." +
							"Reason:" + e);
					exceptions.put(service.getMetadata().getName(), e);
				}
			}
		}
		return exceptions;
	}
    /**
     * Restoring first makes the recorded port the service's original target, not a microgateway
     * port left by an earlier deploy. Each port whose target differs from the microgateway port is
     * moved to it, and the old value is stored. For example, target 8080 with microgateway port
     * 7071 becomes 7071 with "appmesh.serviceport.http"="8080". A port that already targets the
     * microgateway port gets no annotation, so undeploy leaves it unchanged. The service may be
     * written twice: once by the restore and once here.
     */
    private void createUpdateService(Service service, ConfigMapData configMapData) {
    	// Remove the microgateway marked ports (clean up)
    	removeServicePorts(service);
    	
    	// Reset it to the correct service port
    	List<ServicePort> ports = service.getSpec().getPorts();
		ObjectMeta metadata = service.getMetadata();
		boolean isModified = false;
    	for(ServicePort port : ports) {

			int targetPortInDefintion = 0;
			int microgatewayPort = configMapData.getPort();
			IntOrString targetPortAsString = port.getTargetPort();
			// Kind 1 is a named port, which has no number of its own.
			if(targetPortAsString.getKind()==1){//if anything but int
				// Resolves the port name against the container ports of the deployment held by the
				// map.
				targetPortInDefintion = AppMeshUtils.getContainerPortFromDeployment(deploymentMatch.getDeployment(), targetPortAsString.getStrVal());
			}else{
				targetPortInDefintion =targetPortAsString.getIntVal();
			}
			
			//The annotation is needed so when removing, the target port can be reset to the previous one
			if(targetPortInDefintion != microgatewayPort) {
				// change the target port of the service port to the microgateway port
				port.setTargetPort(new IntOrString(microgatewayPort));
				// The annotation map may already have been set on the metadata by an earlier port
				// in this loop.
				Map<String, String> annotations = metadata.getAnnotations();
	            if (annotations == null) {
	                annotations = new HashMap<>();
	            }
	            String port_name = port.getName();
	            annotations.put(AppMeshConstants.APP_MESH_MICROSERVICE_PORT + "." + port_name, String.valueOf(targetPortInDefintion));
	            metadata.setAnnotations(annotations);
	            isModified = true;
	    	}
        }

		// All changed ports are persisted in one write per service.
		if(isModified) {
			// persist the change to the service			

			Service updatedService = client.services().inNamespace(metadata.getNamespace())
					.createOrReplace(service);

			logger.info(AppMeshConstants.LOG_KEY, updatedService);
		}
	}

	/**
     * Builds the container environment from the microgateway properties,
     * leaving out the gateway credentials which are passed via the secret.
     */
    public static List<EnvVar> getConfigMapEnvironments(ConfigMapData configMapData) {
    	// Entries go in the map's iteration order; every key except the two credential keys
    	// becomes a plain environment variable.
    	List<EnvVar> envVars = new ArrayList<>();
        configMapData.getMicrogatewayProperties().entrySet().forEach(e->{
        	String key = e.getKey();
        	if(!"mcgw_api_gateway_user".equals(key) && !"mcgw_api_gateway_password".equals(key)) {
            	EnvVar env = new EnvVarBuilder()
                        .withName(key)
                        .withValue(e.getValue())
                        .build();
            	envVars.add(env);
        	}
        });

        // Each variable's name and value is written at debug level.
        logEnv(envVars);
        return envVars;
	}

    //  Log the environment variables
	private static void logEnv(List<EnvVar> envVars) {
		for (EnvVar env : envVars) {
			log("config map environment: " + env.getName() + " = " + env.getValue());
		}
	}
	
	private static void log(String txt) {
		// Guards calls made while the static fields are still being initialised.
		if (logger != null) {
			logger.debug(AppMeshConstants.LOG_KEY, txt);
		}
	}
	

	}
