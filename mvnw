#!/bin/sh -e
# Runs the build with Maven 3.10.2 (fetched once from Maven Central by the system's Maven) on Java 25.
M=$HOME/.m2/apache-maven-3.10.2
[ -d $M ] || (cd $(mktemp -d) && mvn -q dependency:unpack -DoutputDirectory=$HOME/.m2 \
  -Dartifact=org.apache.maven:apache-maven:3.10.2:tar.gz:bin)
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
exec $M/bin/mvn "$@"
