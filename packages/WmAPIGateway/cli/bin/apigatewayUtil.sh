#!/bin/sh
# The API Gateway utility (backup, restore and repositories of the data store), run from this folder with CURR_DIR
# set to it. Its classes and libraries are found on the class path in CLASSPATH, given as absolute paths (see the
# README's "Command-line tools"); Java is $JAVA_HOME/bin/java, or java on the PATH.
cd "$(dirname "$0")" || exit 1
CURR_DIR=$(pwd)
export CURR_DIR
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup "$@"
