package com.zallador.apigateway.is.enterprisegateway;

/**
 * Class that helps to define the Event either Create or Update
 *
 */
public enum Event
{
  CREATE, UPDATE
}
