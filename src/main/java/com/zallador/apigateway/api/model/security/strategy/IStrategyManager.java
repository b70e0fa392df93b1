package com.zallador.apigateway.api.model.security.strategy;

public interface IStrategyManager {

	
	/**
	 * Name under which the strategy manager bean is looked up.
	 */
	String BEAN_NAME = "strategyManager";

	BaseStrategy<?, ?> getStrategy(String ID);

    BaseStrategy<?, ?> updateStrategy(BaseStrategy strategy);

    BaseStrategy<?, ?> createStrategy(BaseStrategy strategy);

    BaseStrategy<?, ?> restoreStrategy(BaseStrategy strategy);

    void deleteStrategy(BaseStrategy strategy);
}
