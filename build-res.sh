# Unpacks the AARs (classes onto the class path, test-scope androidx ones onto the test class path),
# runs Debian's aapt for R and target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=""; PK="com.edevelopersmartscreen"
for a in $T/aar/*.aar; do d=${a%.aar}; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a)); done
for d in $T/aar/*/; do
  case $(basename $d) in androidx.*) OUT=$T/test-aar-classes; mkdir -p $OUT;; *) OUT=$T/classes;; esac
  [ -f $d/classes.jar ] && (cd $OUT && unzip -qo ../../$d/classes.jar -x 'META-INF/*' || [ $? = 11 ])
  case $OUT in *test-aar-classes) continue;; esac
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $PK
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
