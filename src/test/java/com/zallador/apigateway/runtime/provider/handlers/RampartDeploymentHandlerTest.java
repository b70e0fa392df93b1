package com.zallador.apigateway.runtime.provider.handlers;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;

class RampartDeploymentHandlerTest {

    @Test
    void aRampartModuleThatRefusesTheServiceFailsItsDeployment() throws Exception {
        GatewayStart.packageState();
        AxisConfiguration axis = PolicyGateway.getPGConfiguration().getAxisConfiguration();
        AxisModule rampart = new AxisModule("rampart");
        rampart.setModule(new Module() {
            public void init(ConfigurationContext c, AxisModule m) {
            }

            public void engageNotify(AxisDescription d) throws AxisFault {
                throw new AxisFault("refused");
            }

            public boolean canSupportAssertion(Assertion a) {
                return true;
            }

            public void applyPolicy(Policy p, AxisDescription d) {
            }

            public void shutdown(ConfigurationContext c) {
            }
        });
        axis.addModule(rampart);
        try {
            PGService service = new PGService("rampartTest", new GatewayAPI());
            service.setWSSEnforced(true);
            service.setAxisService(new AxisService("rampartTest"));
            RampartDeploymentHandler handler = BeanConfigUtil.getInstance().getBean(RampartDeploymentHandler.BEAN_NAME);
            assertThrows(PGException.class, () -> handler.handleDeploy(service));
        } finally {
            axis.removeModule("rampart");
        }
    }
}
