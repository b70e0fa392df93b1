/*
 * Strategy for building the unchecked exception raised for a message code. inst returns the
 * context's "exceptionProvider" bean when it implements this interface, and DEFAULT otherwise.
 * DEFAULT formats the code and arguments through PGLogger. It returns IllegalStateException for
 * context variable errors and BasePolicyViolationException for anything else.
 */
package com.zallador.pg.exceptions;

import java.util.Properties;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.PGLogger;

/**
 * Makes the unchecked exceptions thrown for a message code. The bean "exceptionProvider" is used
 * when the context has one; otherwise {@link #DEFAULT}.
 */
public interface IExceptionProvider {

    enum ExceptionType {
        CONTEXT_VARIABLE_EXCEPTION
    }

    IExceptionProvider DEFAULT = new IExceptionProvider() {
        @Override
        public RuntimeException getException(ExceptionType type, Class<?> source, String code, Object[] args,
                Properties properties) {
            // DEFAULT uses only the code and arguments; source and properties do not change the
            // message.
            String message = PGLogger.format(code, args);
            if (type == ExceptionType.CONTEXT_VARIABLE_EXCEPTION) {
                return new IllegalStateException(message);
            }
            return new BasePolicyViolationException(message);
        }
    };

    static IExceptionProvider inst() {
        Object bean = ConfigProvider.getInstance().getBeanProvider().getBean("exceptionProvider");
        // A bean of another type, or a null result, falls back to DEFAULT.
        return bean instanceof IExceptionProvider ? (IExceptionProvider) bean : DEFAULT;
    }

    RuntimeException getException(ExceptionType type, Class<?> source, String code, Object[] args,
            Properties properties);

    default RuntimeException getException(ExceptionType type, Class<?> source, String code, Object... args) {
        // The varargs form passes a new, empty Properties to the full form.
        return getException(type, source, code, args, new Properties());
    }
}
