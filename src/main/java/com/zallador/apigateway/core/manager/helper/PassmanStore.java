/*
 * Bundles a reader, a writer and a cleaner for secrets kept under string handles in an
 * IPasswordManager. Each password-manager helper holds a Supplier instead of the manager, so with
 * the no-argument constructors the "passman" bean is looked up on every call rather than when the
 * helper is built. Two shared stores are built. maskedStore returns a fixed mask on reads but
 * still writes to and removes from the password manager, while unMaskedStore reads the real
 * secret. The writer ignores that same mask, so a masked value saved back never overwrites the
 * stored secret.
 */
package com.zallador.apigateway.core.manager.helper;

import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.LocalizedMessage;

import java.util.function.Supplier;

/**
 * Class to read/update/delete user name, 
 * password and port passwords from passman. 
 * 
 *
 */

public class PassmanStore implements SecretsStore {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PassmanStore.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	private final Reader reader;
	private final Writer writer;
	private final Cleaner cleaner;

	public PassmanStore(Reader reader, Writer writer, Cleaner cleaner) {
		this.reader = reader;
		this.writer = writer;
		this.cleaner = cleaner;
	}

	@Override
	public Reader getReader() {
		return reader;
	}

	public Writer getWriter() {
		return writer;
	}

	public Cleaner getCleaner() {
		return cleaner;
	}

	/**
	 * Helper class for reading secrets from passman
	 */
	public static class PassmanStoreReader implements Reader {

		/**
		 * Resolved on each call, so the manager behind it can change between reads.
		 */
		private final Supplier<IPasswordManager> passmanSupplier;

		public PassmanStoreReader() {
			this.passmanSupplier = getBeanPassmanSupplier();
		}

		public PassmanStoreReader(IPasswordManager passman) {
            this.passmanSupplier = getPassmanSupplierClosure(passman);
		}

        public PassmanStoreReader(Supplier<IPasswordManager> passmanSupplier) {
            this.passmanSupplier = passmanSupplier;
        }

        @Override
		public String readSecret(String handle) {
			// On any failure this logs and returns null, so PortPasswords can use its database
			// fallback for that handle.
			try {
				// Both the supplier call and retrievePassword sit inside the try, so a failed bean
				// lookup also ends in null.
				String password = passmanSupplier.get().retrievePassword(handle);
				return password;
			} catch (Exception e) {
				LOG_RES.logger().error("0300.0094", new Object[] { handle, e.getMessage() }, e);
				return null;
			}
		}
	}
	
	/**
	 * Helper class for reading masked password
	 * */
	public static class MaskedPwdReader implements Reader {

		@Override
		public String readSecret(String handle) {

			// Ignores the handle. This 32-asterisk string must stay identical to the one
			// PassmanStoreWriter treats as unchanged.
			return "********************************";
		}
	} 
	
	public static class PassmanStoreWriter implements Writer {

        private final Supplier<IPasswordManager> passmanSupplier;

        public PassmanStoreWriter() {
            this.passmanSupplier = getBeanPassmanSupplier();
        }

        public PassmanStoreWriter(IPasswordManager passman) {
            this.passmanSupplier = getPassmanSupplierClosure(passman);
        }

        public PassmanStoreWriter(Supplier<IPasswordManager> passmanSupplier) {
            this.passmanSupplier = passmanSupplier;
        }

		@Override
		public void storeSecret(String secret, String handle) throws Exception {
			// For example, a port configuration read through maskedStore comes back holding this
			// mask, and saving it again leaves the real secret in place.
			if (secret == null || "********************************".equals(secret)) {
				return;// this means nothing has changed, no need to store again.
			}
			try {
				passmanSupplier.get().storePassword(handle, secret);
			} catch (Exception ex) {
				LOG_RES.logger().error("0300.0095", new Object[] { handle, ex.getMessage() }, ex);
				// Unlike the reader and cleaner, the writer logs and then rethrows with the
				// localized text of the same message code, so callers such as
				// PortPasswords.saveSecrets stop on a store failure.
				final LocalizedMessage msg = LOG_RES.newMessage("0300.0095", new Object[] { handle, ex.getMessage() });
				throw new Exception(msg.getMessage(), ex);
			}
		}
		
	}

	public static class PassmanStoreCleaner implements Cleaner {

        private final Supplier<IPasswordManager> passmanSupplier;

        public PassmanStoreCleaner() {
			this.passmanSupplier = getBeanPassmanSupplier();
		}

        public PassmanStoreCleaner(IPasswordManager passman) {
            this.passmanSupplier = getPassmanSupplierClosure(passman);
        }

        public PassmanStoreCleaner(Supplier<IPasswordManager> passmanSupplier) {
            this.passmanSupplier = passmanSupplier;
        }

		@Override
		public void removeSecret(String handle) {
			try {
				// Any exception is logged and swallowed, so callers looping over several handles
				// keep going.
				passmanSupplier.get().removePassword(handle);
			} catch (Exception e) {
				LOG_RES.logger().error("0300.0178", new Object[] { handle, e.getMessage() }, e);
			}
		}
    }

    public static Supplier<IPasswordManager> getBeanPassmanSupplier() {
        // The cast and bean lookup run inside the lambda, so creating a helper does not touch
        // ConfigProvider until get() is called.
        return () -> (IPasswordManager) ConfigProvider.getInstance().getBeanProvider().getBean("passman");
    }

    public static Supplier<IPasswordManager> getPassmanSupplierClosure(IPasswordManager passman) {
        // Lets every constructor share the Supplier field; each get() returns the same given
        // instance.
        return () -> passman;
    }

    /**
     * Built when the class is initialized; the two stores differ only in their reader.
     */
    public static final PassmanStore maskedStore = new PassmanStore(new MaskedPwdReader(), new PassmanStoreWriter(),
			new PassmanStoreCleaner());
	
	public static final PassmanStore unMaskedStore = new PassmanStore(new PassmanStoreReader(),
			new PassmanStoreWriter(), new PassmanStoreCleaner());
	
	
}
