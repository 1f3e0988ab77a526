#!/usr/bin/env python3
"""aar.py APP TARGET: unpacks each AAR's classes.jar and libs/*.jar from TARGET/aar/main into TARGET/classes
and from TARGET/aar/test into TARGET/test-classes; links the app's res with the main AARs' res (copied
with the two things aapt 1 rejects rewritten) by Debian's aapt into TARGET/app.ap_ and R.java files in
TARGET/gen; writes Robolectric's com/android/tools/test_config.properties into TARGET/classes."""
import io, os, re, shutil, subprocess, sys, zipfile

app, t = map(os.path.abspath, sys.argv[1:])
man, res, pkgs = f"{app}/src/main/AndroidManifest.xml", [f"{app}/src/main/res"], []
for d in "res", "gen":
    shutil.rmtree(f"{t}/{d}", True)
for kind, out in ("main", "classes"), ("test", "test-classes"):
    for a in sorted(os.listdir(f"{t}/aar/{kind}")):
        z = zipfile.ZipFile(f"{t}/aar/{kind}/{a}")
        for n in z.namelist():
            if re.fullmatch(r"classes\.jar|libs/[^/]+\.jar", n):
                j = zipfile.ZipFile(io.BytesIO(z.read(n)))
                j.extractall(f"{t}/{out}", [m for m in j.namelist() if m != "META-INF/MANIFEST.MF"])
        files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if kind == "test" or not files:
            continue
        pkgs.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1])
        res.append(f"{t}/res/{a[:-4]}")
        for n in files:
            b = z.read(n)
            if n.endswith(".xml"):
                s = re.sub(r'<id (name="[^"]*")\s*/>', r'<item type="id" \1/>', b.decode())
                s = re.sub(r'<item name="android:lStar"[^>]*>[^<]*</item>|<attr name="android:lStar"\s*/>'
                           r'|\s+android:lStar="[^"]*"', "", s)
                b = s.encode()
            p = f"{res[-1]}/{n[4:]}"
            os.makedirs(os.path.dirname(p), exist_ok=True)
            open(p, "wb").write(b)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", man, "-J", f"{t}/gen", "-F", f"{t}/app.ap_",
       "-I", "/usr/share/android-framework-res/framework-res.apk", "--extra-packages", ":".join(dict.fromkeys(pkgs))]
cmd += [x for d in res if os.path.isdir(d) for x in ("-S", d)]
cmd += ["-A", f"{app}/src/main/assets"] if os.path.isdir(f"{app}/src/main/assets") else []
os.makedirs(f"{t}/gen")
subprocess.run(cmd, check=True)
os.makedirs(f"{t}/classes/com/android/tools", exist_ok=True)
open(f"{t}/classes/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={man}\nandroid_resource_apk={t}/app.ap_\nandroid_custom_package=ua.sybetix.securechat\n")
