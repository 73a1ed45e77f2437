#!/bin/sh
# Run by Maven in generate-sources: unpacks the support library's AARs (copied to target/aars), puts their
# classes on the class path (androidx.test's on the test class path) and makes R and the resource apk with aapt.
set -e
cd "$(dirname "$0")/target"
res=""
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    out=classes
    case "$aar" in aars/androidx.test.*) out=test-classes ;; esac
    mkdir -p "$dir" "$out"
    (cd "$dir" && jar xf ../../"$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf ../"$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.customview:android.support.drawerlayout:android.support.loader:android.support.graphics.drawable:android.support.asynclayoutinflater:android.support.slidingpanelayout:android.support.swiperefreshlayout:android.support.v7.viewpager
