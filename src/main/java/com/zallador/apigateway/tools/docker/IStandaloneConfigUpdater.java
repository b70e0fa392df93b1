package com.zallador.apigateway.tools.docker;

/**
 * Unlike AbstractModifyProperties.process, update declares no IOException, so implementations
 * handle I/O failures themselves.
 */
public interface IStandaloneConfigUpdater {
	/*
     * Processes and modifies the relevant config files given the environment
     */
	void update();

}
