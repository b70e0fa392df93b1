/*
 * Holds the microgateway assets repository and the registration-info repository, each behind a
 * plain getter and setter with no other logic. Both fields stay null until their setters are
 * called, so a getter called before wiring returns null.
 */
package com.zallador.apigateway.core.persistence.handlers.microgateway;

import com.zallador.apigateway.core.datastore.repo.MicroGatewayAssetsRepository;
import com.zallador.apigateway.core.datastore.repo.MicroGatewayRegistrationInfoRepository;

public class MicroGatewayPersistentHandler
{

	/**
	 * The getters return these stored references as they are, with no copying, checks or lazy
	 * creation.
	 */
	private MicroGatewayAssetsRepository microGatewayAssetsRepository;
	private MicroGatewayRegistrationInfoRepository microGatewayRegistrationInfoRepository;
	
	public MicroGatewayAssetsRepository getMicroGatewayAssetsRepository()
	{
		return microGatewayAssetsRepository;
	}
	
	public void setMicroGatewayAssetsRepository(
	        MicroGatewayAssetsRepository microGatewayAssetsRepository)
    {
	    this.microGatewayAssetsRepository = microGatewayAssetsRepository;
    }
	
	public MicroGatewayRegistrationInfoRepository getMicroGatewayRegistrationInfoRepository()
	{
		return microGatewayRegistrationInfoRepository;
	}
	
	public void setMicroGatewayRegistrationInfoRepository(
	        MicroGatewayRegistrationInfoRepository microGatewayRegistrationInfoRepository)
    {
	    this.microGatewayRegistrationInfoRepository = microGatewayRegistrationInfoRepository;
    }

}
