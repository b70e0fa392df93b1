package com.zallador.pg.dispatch;

/**
 * Finds the GraphQL API a request URL addresses: /gql/[endpoint prefix/]API name[/version].
 */
public class GraphQLServiceFinder extends RestServiceFinder {

    public GraphQLServiceFinder() {
        super("gql");
    }
}
