#!/bin/sh
# Unpacks the aar dependencies (classes into target/classes, resources for aapt), makes R and the
# resource package with aapt, and builds the engine stand-in into target/native/libhorque.so.
set -e
java_home=$1
t=target
mkdir -p $t/classes $t/generated-sources/r $t/native
res="" pkgs=""
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && (cd $t/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' >/dev/null 2>&1)
  if [ -d "$d/res" ]; then
    # aapt reads <item type="id">, not the shorter <id> that newer tools write
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
  --extra-packages "${pkgs#:}" --custom-package com.privera.android.horque \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" stubs/engine/*.c -o $t/native/libhorque.so
