#!/usr/bin/env bash
# Unpacks the AARs into target/aar and their classes into target/classes, then makes R and the resource apk with aapt.
set -e
t=${1:-target}
mkdir -p $t/classes $t/aar $t/generated-sources/r
res=''; pk=''
for f in $t/aar-files/*.aar; do
    n=$(basename $f .aar); d=$t/aar/$n
    if [ ! -d $d ]; then
        unzip -q -o $f -d $d
        [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes -x 'META-INF/*'
    fi
    if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
        res="$res -S $d/res"
        pk="$pk:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages ${pk#:}
