#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder.
# Needs Debian's: apt-get install -y aapt android-framework-res unzip
# 1. unpacks each AAR that maven-dependency-plugin copied to target/aars/{compile,test}/
#    and unzips its classes.jar (and libs/*.jar) into target/classes or target/test-classes;
# 2. runs aapt over the app's res and every AAR's res: R.java for the app's package and for
#    each AAR package that has resources, and the resource apk target/resources.ap_;
# 3. makes the self-signed key of the blog stand-in https://blog.example (tests trust it).
set -e
command -v aapt >/dev/null && command -v unzip >/dev/null ||
  { echo "prepare-android.sh: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
T=target
S=""; P=""
for scope in compile test; do
  if [ $scope = compile ]; then C=$T/classes; else C=$T/test-classes; fi
  mkdir -p $C
  for aar in $T/aars/$scope/*.aar; do
    d=${aar%.aar}
    rm -rf $d
    unzip -qo $aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $C; fi
    done
    if [ $scope = compile ] && [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
      S="$S -S $d/res"
      P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
    fi
  done
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages ${P#:} -J $T/generated-sources/r -F $T/resources.ap_

rm -f $T/blog.p12
keytool -genkeypair -alias blog -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=blog.example -ext SAN=dns:blog.example \
  -storetype PKCS12 -keystore $T/blog.p12 -storepass changeit -keypass changeit
openssl pkcs12 -in $T/blog.p12 -passin pass:changeit -nodes -out $T/blog.pem
