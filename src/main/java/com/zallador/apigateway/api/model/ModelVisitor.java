/*
 * Declares the visitor side of a double-dispatch scheme over the gateway model. It has one visit
 * overload for each model class it covers, including APIs, policies, applications, users,
 * administration settings, JMS aliases, packages, plans, rules and access control lists.
 * Implementations hold the logic for each type, while the static type at the call site picks which
 * overload runs. The interface also inherits whatever ModelVisitorBase declares, so
 * implementations owe those members as well.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.api.model.websocket.WebsocketAPI;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.apigateway.portalgateway.model.PortalGateway;

/**
 * <p>
 * The interface <code>ModelVisitor</code> defines a <code>visit</code> method for each of the gateway model types.
 */
public interface ModelVisitor extends ModelVisitorBase {
    /**
     * There is one overload per model type. The overload is picked at compile time from the
     * argument's static type, so each accepting class calls visit(this) to reach its own overload.
     * Every method throws Exception, so callers must handle any checked exception. Adding an
     * overload here obliges every implementation to add it too.
     */
    void visit( GatewayAPI obj ) throws Exception;

    /**
     * When an argument's static type fits more than one overload, as a subclass fits both its own
     * type and its parent's, Java picks the most specific one. An ambiguous tie fails to compile.
     */
    void visit( RestAPI obj ) throws Exception;

    void visit( SOAPAPI obj ) throws Exception;

    void visit( ODataAPI obj ) throws Exception;

    void visit( WebsocketAPI obj ) throws Exception;

    void visit( Policy obj ) throws Exception;

    void visit( PolicyAction obj ) throws Exception;

    void visit( Alias obj ) throws Exception;

    void visit( Application obj ) throws Exception;
    
   /**
    * The parameter name differs from the others, but only the parameter type takes part in
    * choosing the overload.
    */
   void visit( ScopeData scopeData ) throws Exception;
    
    void visit( Subscriptions obj ) throws Exception;

    void visit( Configuration obj ) throws Exception;

    void visit( PortalGateway obj ) throws Exception;

    /**
     * Fully qualified because a bare Package would resolve to java.lang.Package.
     */
    void visit( com.zallador.apigateway.packages.Package obj ) throws Exception;

    /**
     * Plan and Subscriptions come from the packages tree rather than api.model, so the imports
     * decide which class each of these overloads binds to.
     */
    void visit( Plan obj ) throws Exception;

    void visit( AssertionConfiguration obj ) throws Exception;

    void visit( User obj ) throws Exception;
    
    void visit( URLAliasSettings obj ) throws Exception;

    void visit( KeyStore obj ) throws Exception;
    
    void visit(TrustStore obj) throws Exception;

    void visit( Group obj ) throws Exception;

    void visit( AccessProfile obj ) throws Exception;
    
    void visit( PassmanData obj ) throws Exception;

    void visit( ISPackages obj ) throws Exception;
    
    /**
     * APIDocument needs no import because it sits in this interface's own package.
     */
    void visit(APIDocument apiDocument) throws Exception;

    void visit( GatewayScope obj ) throws Exception;
     
    /**
     * A call whose argument's static type is BaseStrategy lands here, whatever concrete strategy
     * the object is at run time, because the runtime class plays no part in choosing the overload.
     */
    void visit(BaseStrategy baseStrategy) throws Exception;

    void visit( RegisteredApplication obj ) throws Exception;

    void visit( ProxyBypass obj ) throws Exception;

    /**
     * ApprovalConfiguration is the only type here taken from the approval model package.
     */
    void visit( ApprovalConfiguration obj ) throws Exception;

    void visit( OutboundProxySettings obj ) throws Exception;

    void visit( JNDIProviderAlias obj ) throws Exception;

    void visit( JMSConnectionAlias obj ) throws Exception;

    void visit( JMSTrigger obj ) throws Exception;

    void visit( WebserviceEndpointAlias obj ) throws Exception;

    void visit( KerberosSettings obj ) throws Exception;

    void visit( Rule obj ) throws Exception;

    /**
     * Removing any overload makes the calls that used it either bind to a less specific remaining
     * overload or stop compiling, so check the callers before deleting one.
     */
    void visit( AccessControlList obj ) throws Exception;
}
