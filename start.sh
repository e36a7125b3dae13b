#!/bin/bash
# Builds the module, installs its settings files into the server's config dir, deploys the war
# and runs WildFly (standalone-full.xml) on 127.0.0.1 in the foreground.
set -e
cd "$(dirname "$0")"
mvn -B -DskipITs package
WILDFLY=target/wildfly-26.1.3.Final
SERVER="$PWD/target/server"
rm -rf "$SERVER"
cp -r "$WILDFLY/standalone" "$SERVER"
rm -rf "$SERVER/data" "$SERVER/tmp" "$SERVER/log"
cp target/operday.war "$SERVER/deployments/"
exec "$WILDFLY/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 \
    -Djboss.server.base.dir="$SERVER"
