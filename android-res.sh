# Run by the pom: the AARs' classes, resources and R classes into target/.
o=target/classes g=target/gen a=target/aar
rm -rf $a $g && mkdir -p $o $g $a
for f; do
  d=$a/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
  # aapt 1 takes no <id name=…/> and knows no android:lStar
  [ -d $d/res ] && res="$res -S $d/res" && find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m -J $g --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -S src/main/res $res --extra-packages ${pkgs#:} && javac -nowarn -d $o $(find $g -name R.java ! -path '*/uk/*')
