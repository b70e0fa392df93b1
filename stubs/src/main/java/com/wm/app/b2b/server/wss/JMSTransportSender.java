// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import java.io.ByteArrayOutputStream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

/**
 * The host's Axis2 JMS transport sender: sends the SOAP envelope as a text message over a JMS
 * connection alias of the host. The target is {@code jms:queue:<name>?wm-wsendpointalias=<alias>}
 * (or {@code jms:topic:...}); the alias may also come from the message property "JMS_CONNECTION_ALIAS".
 */
public class JMSTransportSender extends AbstractHandler implements TransportSender {

    @Override
    public void init(ConfigurationContext configurationContext, TransportOutDescription transportOut) throws AxisFault {
    }

    @Override
    public void cleanup(MessageContext msgContext) throws AxisFault {
    }

    @Override
    public void stop() {
    }

    @Override
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        String to = msgContext.getTo() == null ? null : msgContext.getTo().getAddress();
        if (to == null || !to.startsWith("jms:")) {
            throw new AxisFault("Not a JMS address: " + to);
        }
        String target = to.substring("jms:".length());
        String aliasName = (String) msgContext.getProperty("JMS_CONNECTION_ALIAS");
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String param : target.substring(q + 1).split("&")) {
                if (param.startsWith("wm-wsendpointalias=") && aliasName == null) {
                    aliasName = param.substring("wm-wsendpointalias=".length());
                }
            }
            target = target.substring(0, q);
        }
        boolean topic = target.startsWith("topic:");
        String name = target.replaceFirst("^(queue|topic):", "");
        if (aliasName == null) {
            throw new AxisFault("No JMS connection alias for " + to);
        }
        try {
            ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            msgContext.getEnvelope().serialize(body);
            Session session = alias.createSession("JMSTransportSender", Session.AUTO_ACKNOWLEDGE);
            try {
                Destination destination = topic ? session.createTopic(name) : session.createQueue(name);
                MessageProducer producer = session.createProducer(destination);
                TextMessage message = session.createTextMessage(body.toString("UTF-8"));
                producer.send(message);
                producer.close();
            } finally {
                session.close();
            }
        } catch (JMSException | JMSSubsystemException | java.io.IOException | javax.xml.stream.XMLStreamException e) {
            throw AxisFault.makeFault(e);
        }
        return InvocationResponse.CONTINUE;
    }
}
