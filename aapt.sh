#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go into
# target/classes, their res/ beside src/main/res into one aapt run that writes R for the app and for
# every AAR with resources, and target/resources.ap_, the resource table that Robolectric reads.
set -e
cd target
mkdir -p classes gen
res=() packages=com.web2native
for aar in aar/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
# Debian's aapt knows neither the API 31 attribute android:lStar nor the <id name=".."/> shorthand
sed -i -e 's/"android:lStar"/"lStar"/' -e 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${packages#com.web2native:}" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
