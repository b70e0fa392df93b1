package com.zallador.apigateway.api;

// this is just an interface to group the different supplier types together.
public interface SupplierType {

}
