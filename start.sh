#!/bin/sh -e
# Starts the Eclipse IDE workbench with the plug-in and the stand-in debugger, built by
# ./mvnw package: the Platform's bundles from Maven Central in target/ide/plugins, then Equinox.
cd "$(dirname "$0")"; T=$PWD/target/ide; P=$T/plugins
rm -rf $T; ./mvnw -q -N dependency:copy-dependencies -DoutputDirectory=$P
# Batik's jars on Maven Central have no OSGi headers: one directory bundle holds them.
B=$P/org.apache.batik.css; mkdir -p $B/META-INF
for j in $P/batik-*.jar $P/xml*.jar; do unzip -qo $j -d $B; rm $j; done
cat > $B/META-INF/MANIFEST.MF <<MF
Bundle-ManifestVersion: 2
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.19
Require-Bundle: system.bundle;visibility:=reexport
Export-Package: $(cd $B; find org -name '*.class' | sed 's|/[^/]*$||' | sort -u | tr / . | sed 's/css.sac.*/&;version=1.3/' | paste -sd,)
MF
cp plugin/target/*.jar stubs/target/*.jar $P
mkdir -p $T/conf; echo "org.osgi.framework.system.capabilities.extra=osgi.extender;osgi.extender=osgi.serviceloader.processor;version:Version=1
osgi.bundles=$(ls $P | grep -v osgi-3 | sed -E 's/^(org.eclipse.(equinox.event|core.runtime)|org.apache.felix.scr)-.*/&@start/' | paste -sd,)" > $T/conf/config.ini
exec $(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)/bin/java -jar $P/org.eclipse.osgi-3*.jar \
  -configuration $T/conf -data ${WORKSPACE:-$T/workspace} -application org.eclipse.ui.ide.workbench -consoleLog
