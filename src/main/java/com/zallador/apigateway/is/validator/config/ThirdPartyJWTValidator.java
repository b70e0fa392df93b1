/*
 * Checks a third-party JWT configuration taken from the pipeline and rejects it with a
 * BadRequestException if any certificate mapping is incomplete. Each mapping must name an issuer
 * and give at least one of a trust store alias, a certificate alias or a JWKS URI, and a JWKS URI
 * that is given must parse as a URL. Problems from all mappings are gathered into one message, so
 * a single call reports every failing mapping at once.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class ThirdPartyJWTValidator implements IInputValidator {

  private static final PGLoggingResources LOG_RES =
      new PGLoggingResources(ThirdPartyJWTValidator.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

  @Override
  public void validate(IDataCursor pipelineCursor) throws BadRequestException {
    StringBuilder msg = new StringBuilder();

    IData data = IDataUtil.getIData(pipelineCursor, "thirdPartyJWTConfiguration");
    // A missing configuration or a missing mappings array both lead to an empty loop, so
    // validation passes with nothing to check.
    IData[] certMappingArray = data == null ? null : IDataUtil.getIDataArray(data.getCursor(), "certificateMappings");
    for (IData cert : certMappingArray == null ? new IData[0] : certMappingArray) {
      String issuer = IDataUtil.getString(cert.getCursor(), "issuer");
      String trustStoreAlias = IDataUtil.getString(cert.getCursor(), "trustStoreAlias");
      String certificateAlias = IDataUtil.getString(cert.getCursor(), "certificateAlias");
      String jwksuri = IDataUtil.getString(cert.getCursor(), "jwksuri");

      if (StringUtils.isEmpty(issuer)) {
        msg.append(LOG_RES.newMessage("0005.0042", new Object[] {issuer}).getMessage());
      }
      // This message is added only when all three key sources are empty; any one non-empty value
      // is enough.
      if (StringUtils.isEmpty(trustStoreAlias) && StringUtils.isEmpty(certificateAlias)
          && StringUtils.isEmpty(jwksuri)) {
        msg.append(LOG_RES.newMessage("0005.0075", new Object[] {issuer}).getMessage());
      }

      if (StringUtils.isNotEmpty(jwksuri)) {
        try {
          // The URL object is built only to test that the string parses; it is thrown away and
          // nothing is fetched.
          new URL(jwksuri);
        } catch (MalformedURLException e) {
          msg.append(LOG_RES.newMessage("0005.0076", new Object[] {issuer}).getMessage());
        }
      }
    }
    // An empty builder means every mapping passed every check.
    if (msg.length() > 0) {
      throw new BadRequestException(msg.toString());
    }
  }

}
