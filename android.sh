#!/bin/bash
# Run by antrun at validate: fetch the AARs (their POMs don't resolve in Maven), link resources with aapt2.
set -e
C=1.7.6 L=2.8.7 X=androidx
D=($X.compose.ui:ui{,-text,-graphics,-unit,-geometry,-util,-test,-test-junit4}-android:$C
 $X.compose.foundation:foundation{,-layout}-android:$C $X.compose.animation:animation{,-core}-android:$C
 $X.compose.runtime:runtime{,-saveable}-android:$C $X.compose.material:material-ripple-android:$C
 $X.compose.material3:material3-android:1.3.1 $X.activity:activity{,-ktx,-compose}:1.9.3 $X.core:core{,-ktx}:1.13.1
 $X.lifecycle:lifecycle-{runtime{,-ktx,-compose},viewmodel}-android:$L $X.lifecycle:lifecycle-{viewmodel-savedstate,viewmodel-ktx,livedata-core,process}:$L
 $X.savedstate:savedstate{,-ktx}:1.2.1 $X.arch.core:core-runtime:2.2.0 $X.annotation:annotation-experimental:1.4.1
 $X.emoji2:emoji2:1.3.0 $X.customview:customview-poolingcontainer:1.0.0 $X.autofill:autofill:1.0.0 $X.graphics:graphics-path:1.0.1
 $X.profileinstaller:profileinstaller:1.3.1 $X.startup:startup-runtime:1.1.1 $X.tracing:tracing:1.1.0 $X.interpolator:interpolator:1.0.0
 $X.versionedparcelable:versionedparcelable:1.1.1 $X.test:core:1.7.0 $X.test:monitor:1.8.0
 $X.test.espresso:espresso-{core,idling-resource}:3.7.0
 $X.lifecycle:lifecycle-common-jvm:$L:jar $X.arch.core:core-common:2.2.0:jar $X.annotation:annotation-jvm:1.8.1:jar
 $X.collection:collection-jvm:1.4.4:jar $X.concurrent:concurrent-futures{,-ktx}:1.2.0:jar org.hamcrest:hamcrest-library:1.3:jar
 org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.10.1:jar)
mkdir -p target/fw/values; cd target
K=aar/$(echo ${D[@]}|cksum|tr ' ' _)
if [ ! -f $K ]; then
  rm -rf aar classes
  for d in ${D[@]}; do IFS=: read g a v t <<<$d; I+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type></artifactItem>"; done
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><prependGroupId>true</prependGroupId><outputDirectory>aar</outputDirectory><artifactItems>$I</artifactItems></configuration></plugin></plugins></build></project>" >aar.xml
  mvn -B -q -f aar.xml dependency:copy
  for f in aar/*.jar; do unzip -qo $f -d classes; done
  for f in aar/*.aar; do unzip -qo $f -d ${f%.aar}; unzip -qo ${f%.aar}/classes.jar -d classes; done
  touch $K
fi
# API-29 framework-res lacks android:attr/lStar (API 31, used by androidx.core): add it from a stub "android" package
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' >fw/values/a.xml
echo '<manifest package="android"/>' >fw/m.xml
aapt2 compile -o fw fw/values/a.xml
aapt2 link -o fw.apk --manifest fw/m.xml fw/values_a.arsc.flat
R= P=
for d in aar/*/; do
  [ -d $d/res ] && { [ -f $d/r.zip ] || aapt2 compile --dir $d/res -o $d/r.zip; R+=" -R $d/r.zip"; }
  [ -s $d/R.txt ] && P+=:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
S=../src/main A=com.example.goibible
aapt2 compile --dir $S/res -o app.zip
sed -nE "/class (\w+)/h;/int \w+ *= *0x/{G;s/.*int (\w+) *= *(0x\w+).*class (\w+).*/$A:\3\/\1 = \2/;/:style/s/_/./g;p}" $S/java/${A//.//}/R.java >ids.txt
rm -rf gen
aapt2 link -o res.apk -I /usr/share/android-framework-res/framework-res.apk -I fw.apk --manifest $S/AndroidManifest.xml \
 $R -R app.zip --auto-add-overlay --stable-ids ids.txt --java gen --extra-packages ${P#:}
rm gen/${A//.//}/R.java
javac -nowarn -d classes $(find gen -name R.java)
