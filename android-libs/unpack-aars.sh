#!/bin/sh
# Unpacks each AAR that maven-dependency-plugin copied into target/aars: classes.jar and libs/*.jar
# into target/classes, res/ into target/res/<group.artifact-version>. The manifest package of each
# AAR with resources or an R.txt goes into target/res-packages.txt: aapt generates an R class for
# each of those packages, since their classes read their own R.
set -e
cd "$1"
mkdir -p classes res work
: > res-packages.txt
for a in aars/*.aar; do
    n=$(basename "$a" .aar)
    rm -rf "work/$n"
    mkdir -p "work/$n"
    unzip -q -o "$a" -d "work/$n"
    for j in "work/$n/classes.jar" work/"$n"/libs/*.jar; do
        if [ -f "$j" ]; then
            unzip -q -o "$j" -d classes -x 'META-INF/*' || [ $? -eq 11 ] || [ $? -eq 1 ]
        fi
    done
    if [ -d "work/$n/res" ] && [ -n "$(ls "work/$n/res")" ]; then
        rm -rf "res/$n"
        cp -r "work/$n/res" "res/$n"
        # aapt v1 reads no <id name=".."/> tag (aapt2's short form of <item type="id" name=".."/>)
        find "res/$n" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    fi
    if [ -d "res/$n" ] || [ -s "work/$n/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "work/$n/AndroidManifest.xml" | head -1 >> res-packages.txt
    fi
done
